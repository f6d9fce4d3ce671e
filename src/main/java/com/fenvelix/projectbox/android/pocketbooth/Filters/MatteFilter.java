package com.fenvelix.projectbox.android.pocketbooth.Filters;

import android.graphics.Bitmap;

public class MatteFilter extends Filter {
	
	/**
	 * Tag for logging.
	 */
	private String mLogTag = "PocketBooth";
	
	/**
	 * The overlay to apply to each processed bitmap.
	 */
	private Bitmap overlay;
	
	/**
	 * Filter using overlay as an overlay.
	 * @param overlay the image to apply to other bitmaps.
	 */
	public MatteFilter(Bitmap overlay) {
		this.overlay = overlay;
	}
	
	@Override
	public void applyFilter(Bitmap bmp) {
		// Cache the width and height of the overlay image.
		int ov_width  = overlay.getWidth(),
			ov_height = overlay.getHeight();
		
		// Create and fill the array of overlay pixels.
		int ov_pixels[] = new int[ov_width * ov_height];
		// The overlay pixels are read once per call. An empty overlay makes the modulo below
		// divide by zero.
		overlay.getPixels(ov_pixels, 0, ov_width, 0, 0, ov_width, ov_height);
		
		// Cache the width and height, and allocate space for the row.
		int width  = bmp.getWidth(),
			height = bmp.getHeight();
		// One row buffer is reused for every line of bmp.
		int row[] = new int[width];
		
		for (int y = 0; y < height; y++) {
			// Get this row of pixels out of the bitmap.
			bmp.getPixels(row, 0, width, 0, y, width, 1);
			
			for (int x = 0; x < width; x++) {
				int src  = row[x];
				// The overlay tiles: with a 100 px wide overlay, x = 230 reads column 30.
				int ovrl = ov_pixels[(x % ov_width) + (y % ov_height) * ov_width];
				
				// Only the overlay's red byte is read, and it is used as the overlay brightness.
				int a = (ovrl >> 16) & 0xff;
				float srcLum = FilterLuminosity(src) / 255.0f; // range of [0,1]
				float overLum = a / 255.0f;
				// Darker source pixels take more overlay: blend is 0.1 for white, 0.25 for black
				// and 0.1375 at srcLum 0.5.
				float flux = ((1 - srcLum) * (1 - srcLum));
				float blend = 0.1f + (0.15f * flux);
				
				// Keep the alpha and blend each color channel with the overlay.
				row[x] = src & 0xff000000;
				for (int shift = 16; shift >= 0; shift -= 8) {
					int color = (src >> shift) & 0xff;
					row[x] |= FilterClamp((int) (color * (1 - blend)
							+ overLum * blend * 255.0f), 0, 255) << shift;
				}
			}
			
			// Write the processed row back into the bitmap.
			bmp.setPixels(row, 0, width, 0, y, width, 1);
		}
		
	}
}
