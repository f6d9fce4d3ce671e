package com.fenvelix.projectbox.android.pocketbooth.Filters;

/**
 * Moves each colour channel away from mid-grey by the contrast factor; alpha is kept.
 */
public class ContrastFilter extends ARGBPixelFilter {
	protected float mContrast;

	public ContrastFilter(float contrast) {
		mContrast = contrast;
	}

	@Override
	int applyPixelFilter(int color) {
		int result = color & 0xff000000;
		for (int shift = 16; shift >= 0; shift -= 8) {
			int c = (color >> shift) & 0xff;
			result |= FilterClamp((int) ((c - 128) * mContrast + 128), 0, 255) << shift;
		}
		return result;
	}
}
