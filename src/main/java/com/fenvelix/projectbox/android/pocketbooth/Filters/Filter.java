/*
 * Defines the bitmap filter contract and two shared integer helpers: a weighted luminosity used by
 * the grayscale filters and a clamp used by the antique filter.
 */
package com.fenvelix.projectbox.android.pocketbooth.Filters;

import android.graphics.Bitmap;

/**
 * A filter that operates on bitmaps.
 * 
 * 
 */
public abstract class Filter {
	public abstract void applyFilter(Bitmap bmp);

	public static int FilterLuminosity(int color) {
		int r = (color >> 16) & 0xff;
		int g = (color >> 8 ) & 0xff;
		int b = (color) & 0xff;
		
		// The weights sum to 255 out of 256, so white gives 65025 >> 8 = 254.
		return (((r * 54) + (g * 182) + (b * 19)) >> 8) & 0xff;
	}
	
	public static int FilterClamp(int a, int min, int max) {
		return (a > max) ? max : ((a < min) ? min : a);
	}
}
