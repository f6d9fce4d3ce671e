/*
 * Names the two strip layouts that StripProperties chooses between by aspect ratio.
 */
package com.fenvelix.projectbox.android.pocketbooth;

public enum StripType {
	ThreePose,
	FourPose
}
