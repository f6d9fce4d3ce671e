/*
 * Replaces each pixel's red, green and blue with its luminosity, keeping alpha unchanged.
 */
package com.fenvelix.projectbox.android.pocketbooth.Filters;

public class ARGBPixelGrayscaleFilter extends ARGBPixelFilter {
	@Override
	int applyPixelFilter(int color) {
		int l = FilterLuminosity(color);
		return (color & 0xff000000) | (l << 16) | (l << 8) | l;
	}
}
