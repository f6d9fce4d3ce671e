package com.fenvelix.projectbox.android.pocketbooth.Filters;

/**
 * A filter that mimics an old photo. See {@link #applyPixelFilter(int)} for
 * details.
 * 
 */
public class ARGBPixelOldFilter extends ARGBPixelFilter {

	/*
	 * Saturation reduction ratio.
	 */
	private static final float SATURATION_PERCENT = 0.1f;

	/**
	 * This filter is non-linear; it works in HSL color space and reduces the
	 * saturation.
	 * 
	 */
	@Override
	int applyPixelFilter(int color) {
		// Channels are normalized to 0..1 for the HSL math.
		float r = ((color >> 16 ) & 0xff) / 255.f;
		float g = ((color >> 8) & 0xff) / 255.f;
		float b = ((color) & 0xff) / 255.f;

		/*
		 * Convert RGB to HSL.
		 */

		float maxval = Math.max(r, Math.max(g, b));
		float minval = Math.min(r, Math.min(g, b));

		float c = maxval - minval;

		float l = 0.5f * (maxval + minval);

		// For gray pixels c is 0, so the float divisions below give NaN rather than throwing. h is
		// then never used, because s stays 0.
		float hp;
		float h;
		if (maxval == r) {
			// Java's % keeps the dividend's sign, so when g < b this is negative, e.g. -0.5. The
			// wrap below corrects it.
			hp = ((g - b) / c) % 6;
		} else if (maxval == g) {
			hp = (b - r) / c + 2;
		} else {
			hp = (r - g) / c + 4;
		}

		h = 60 * hp;
		// e.g. hp = -0.5 gives h = -30, stored as 330.
		if (h < 0) {
			h += 360;
		}

		float s = 0;
		if (c > 0) {
			if (l <= 0.5) {
				s = c / (2 * l);
			} else {
				s = c / (2 - 2 * l);
			}
		}

		// Keeps a tenth of the saturation: 0.8 becomes 0.08.
		s *= SATURATION_PERCENT;

		if (s == 0) {
			// No saturation left: every channel gets the maximum value.
			r = maxval;
			g = maxval;
			b = maxval;
		} else {
			// Convert HSL back to RGB.
			if (l <= 0.5f) {
				c = 2 * l * s;
			} else {
				c = (2 - 2 * l) * s;
			}

			float hp2 = h / 60;
			// h lies in [0, 360), so hpi is 0 to 5; sector 5 is handled by the default case.
			int hpi = (int) Math.floor(hp2);

			float c2 = (float) (l - 0.5 * c);

			float x = (float) (c * (1 - Math.abs((hp2 % 2) - 1)) + c2);

			switch (hpi) {
			case 0:
				r = (float) (c + c2);
				g = x;
				b = c2;
				break;

			case 1:
				r = x;
				g = (float) (c + c2);
				b = c2;
				break;

			case 2:
				r = c2;
				g = (float) (c + c2);
				b = x;
				break;

			case 3:
				r = c2;
				g = x;
				b = (float) (c + c2);
				break;

			case 4:
				r = x;
				g = c2;
				b = (float) (c + c2);
				break;

			default:
				r = (float) (c + c2);
				g = c2;
				b = x;
				break;
			}
		}

		// The casts truncate, e.g. 0.999*255 = 254.7 becomes 254; alpha is kept.
		return (color & 0xff000000) 
				| ((int)(255 * r) << 16)
				| ((int)(255 * g) << 8)
				| ((int)(255 * b));
	}
}
