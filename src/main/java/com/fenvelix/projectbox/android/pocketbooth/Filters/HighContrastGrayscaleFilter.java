/*
 * Turns a bitmap grayscale in place, then hands that same bitmap to a ContrastFilter built from
 * the stored contrast value.
 */
package com.fenvelix.projectbox.android.pocketbooth.Filters;

import android.graphics.Bitmap;

/**
 * @see com.fenvelix.projectbox.android.pocketbooth.Filters.ARGBPixelGrayscaleFilter
 */
public class HighContrastGrayscaleFilter extends Filter {
	protected float mContrast;

	public HighContrastGrayscaleFilter(float contrast) {
		mContrast = contrast;
	}

	@Override
	public void applyFilter(Bitmap bmp) {
		Filter superFilter = new ARGBPixelGrayscaleFilter();
		superFilter.applyFilter(bmp);

		// This runs second, so the contrast pass sees the already-grayscale pixels.
		superFilter = new ContrastFilter(mContrast);
		superFilter.applyFilter(bmp);
	}
}
