/*
 * Reads only a strip image's pixel size and, from its width-to-height ratio, classifies it as a
 * three- or four-pose strip with a matching print size in inches.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

public class StripProperties {
	private int imageWidthPixels;
	private int imageHeightPixels;
	private float printWidthInches;
	private float printHeightInches;
	private StripType stripType;
	private static final String TAG = "STRIPPROPS";

	public StripProperties(File stripImage) {
		String strip_path = stripImage.getPath();
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();

		// First decode with inJustDecodeBounds=true to check dimensions
		bmOptions.inJustDecodeBounds = true;
		// In bounds-only mode the pixels are not decoded; only outWidth and outHeight are filled
		// in.
		BitmapFactory.decodeFile(strip_path, bmOptions);
		imageHeightPixels = bmOptions.outHeight;
		imageWidthPixels = bmOptions.outWidth;
		
		float ratio = (float)imageWidthPixels / (float)imageHeightPixels;
		
		// For example, 600x3200 gives 0.1875 and becomes FourPose at 1.5x8 inches, while 600x1800
		// gives about 0.33 and becomes ThreePose; a zero height makes the ratio NaN or infinite,
		// and both also fall to ThreePose.
		if (ratio < 0.2f) {
			//4pose
			stripType = StripType.FourPose;
			printHeightInches = 8.0f;
			printWidthInches = 1.5f;
		} else {
			stripType = StripType.ThreePose;
			printHeightInches = 6.0f;
			printWidthInches = 2.0f;
		}
		
		Log.d(TAG, "type: " + stripType + " height: " + printHeightInches + " width :" + printWidthInches);
	}

	public int getImageWidthPixels() {
		return imageWidthPixels;
	}

	public int getImageHeightPixels() {
		return imageHeightPixels;
	}

	public float getPrintWidthInches() {
		return printWidthInches;
	}

	public StripType getStripType() {
		return stripType;
	}

	public float getPrintHeightInches() {
		return printHeightInches;
	}
}
