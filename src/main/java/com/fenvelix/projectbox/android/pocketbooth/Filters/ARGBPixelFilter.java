package com.fenvelix.projectbox.android.pocketbooth.Filters;

import android.graphics.Bitmap;

/**
 * A filter that maps each ARGB pixel on its own through {@link #applyPixelFilter(int)}, writing
 * the result back into the bitmap a row at a time.
 */
public abstract class ARGBPixelFilter extends Filter {

	abstract int applyPixelFilter(int color);

	@Override
	public void applyFilter(Bitmap bmp) {
		int width = bmp.getWidth(),
			height = bmp.getHeight();
		int row[] = new int[width];

		for (int y = 0; y < height; y++) {
			bmp.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				row[x] = applyPixelFilter(row[x]);
			}
			bmp.setPixels(row, 0, width, 0, y, width, 1);
		}
	}
}
