package com.fenvelix.projectbox.android.pocketbooth.Filters;

/**
 * A filter that makes the pixel colors look like a faded old postcard. See
 * {@link #applyPixelFilter(int)} for details.
 * 
 */
public class ARGBPixelAntiqueFilter extends ARGBPixelFilter {

	/**
	 * This filter is non-linear; it mixes the red, green and blue components
	 * together.
	 * 
	 * Based on these formulas: outputRed = (descaledRed * 0.496) +
	 * (descaledGreen * 0.769) + (descaledBlue * 0.189); outputGreen =
	 * (descaledRed * 0.349) + (descaledGreen * 0.686) + (descaledBlue * 0.168);
	 * outputBlue = (descaledRed * 0.272) + (descaledGreen * 0.534) +
	 * (descaledBlue * 0.131);
	 * 
	 */
	@Override
	int applyPixelFilter(int color) {
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = (color) & 0xff;

		// The weights are the documented factors scaled by 256 and truncated (0.496*256 ≈ 127,
		// 0.769*256 ≈ 196). The shift applies to the whole sum, because >> binds looser than +,
		// and it divides by 256 again.
		int sepiaR = r * 127 + g * 196 + b * 48 >> 8;
		// White reaches 255*371 >> 8 = 369 here, so the clamp is needed.
		sepiaR = Filter.FilterClamp(sepiaR, 0, 255);

		// Same scaling as red; white reaches 255*307 >> 8 = 305.
		int sepiaG = r * 89 + g * 175 + b * 43 >> 8;
		sepiaG = Filter.FilterClamp(sepiaG, 0, 255);

		int sepiaB = r * 69 + g * 136 + b * 33 >> 8;

		sepiaB = Filter.FilterClamp(sepiaB, 0, 255);

		// Alpha is copied through untouched.
		return (color & 0xff000000) | (sepiaR << 16) | (sepiaG << 8) | (sepiaB);
	}

}
