package com.fenvelix.projectbox.android.pocketbooth.widgets;

import android.graphics.Matrix;
import android.util.Log;
import android.view.Gravity;

/**
 * A helper class whose instances represent an ideal placement of a photo booth
 * image within an android {@code ImageView}.
 * 
 */
public class PBDisplayFitter {

	/**
	 * Constructor for convenience.
	 * 
	 * <p>
	 * Equivalent to {@link #PBDisplayFitter(int, int, double, double, int, int, boolean, int)} with
	 * {@code Gravity.CENTER} given as {@code gravity}.
	 * </p>
	 * 
	 * @param sourceWidth
	 *            Width in pixels of the source image.
	 * @param sourceHeight
	 *            Height in pixels of the source image.
	 * @param consoleWidthRatio
	 *            Ratio or desired width of booth console to source.
	 * @param consoleHeightRatio
	 *            Ratio or desired height of booth console to source.
	 * @param targetWidth
	 *            Desired pixel width within the destination image view.
	 * @param targetHeight
	 *            Desired pixel height within the desintation image view.
	 * @param fitInside
	 *            If {@code true}, then the image will fit within the image view without
	 *            cropping. Otherwise, the image will occupy the same (or more) pixels
	 *            as the image view.
	 */
	public PBDisplayFitter(int sourceWidth, int sourceHeight,
			double consoleWidthRatio, double consoleHeightRatio,
			int targetWidth, int targetHeight, boolean fitInside) {
		this (sourceWidth, sourceHeight, consoleWidthRatio, consoleHeightRatio, targetWidth, targetHeight, fitInside, Gravity.CENTER);
	}

	/**
	 * Constructor.
	 * 
	 * @param sourceWidth
	 *            Width in pixels of the source image.
	 * @param sourceHeight
	 *            Height in pixels of the source image.
	 * @param consoleWidthRatio
	 *            Ratio or desired width of booth console to source.
	 * @param consoleHeightRatio
	 *            Ratio or desired height of booth console to source.
	 * @param targetWidth
	 *            Desired pixel width within the destination image view.
	 * @param targetHeight
	 *            Desired pixel height within the desintation image view.
	 * @param fitInside
	 *            If {@code true}, then the image will fit within the image view without
	 *            cropping. Otherwise, the image will occupy the same (or more) pixels
	 *            as the image view.
	 *@param gravity
	 *              One of the {@code Gravity} flags.
	 */
	public PBDisplayFitter(int sourceWidth, int sourceHeight,
			double consoleWidthRatio, double consoleHeightRatio,
			int targetWidth, int targetHeight, 
			boolean fitInside, int gravity) {
		mGravity = gravity;
		mViewWidth = targetWidth;
		mViewHeight = targetHeight;

		mConsoleWidthRatio = consoleWidthRatio;
		mConsoleHeightRatio = consoleHeightRatio;
		mSourceWidth = sourceWidth;
		mSourceHeight = sourceHeight;
		mFitInside = fitInside;
		// Start by matching the console width to the target width. For example, source 400 wide,
		// ratio 0.5 and target 100 give a scale of 100 / 200 = 0.5. A zero source size or ratio
		// gives an infinite scale rather than an exception, since the division is done in double.
		mScale = targetWidth / ((double) sourceWidth * consoleWidthRatio);
		
		// When fitting inside, a console that would be taller than the target makes height the
		// limit. When covering, a console that falls short makes height scale it up so no gap
		// remains.
		if (fitInside && sourceHeight * consoleHeightRatio * mScale > targetHeight) {
			mScale = targetHeight / ((double) sourceHeight * consoleHeightRatio);
		} else if (!fitInside && sourceHeight * consoleHeightRatio * mScale < targetHeight) {
			mScale = targetHeight / ((double) sourceHeight * consoleHeightRatio);
		}
		// The small bias stops a product such as 99.99999 from truncating to 99 after
		// floating-point rounding.
		mConsoleWidth = (int)(sourceWidth * consoleWidthRatio * mScale + 0.0001);
		mConsoleHeight = (int)(sourceHeight * consoleHeightRatio * mScale + 0.0001);
		
		// LEFT and RIGHT share their axis-specified bit with CENTER_HORIZONTAL, so the test needs
		// all of the constant's bits; plain CENTER falls through to the else branch.
		if (Gravity.LEFT == (gravity & Gravity.LEFT)) {
			mOffsX = 0;
		} else if (Gravity.RIGHT == (gravity & Gravity.RIGHT)) {
			// Offsets are measured against the whole scaled source, not the console region; a
			// positive value shifts the image left so its right edge meets the view's.
			mOffsX = (float)(sourceWidth * mScale - targetWidth);
		} else {
			Log.d("PocketBooth", "sourceWidth " + sourceWidth + " mSCale " + mScale + " viewWidth " + targetWidth);
			// Half the overflow goes to each side. For example, 400 px scaled by 0.5 is 200 px; in
			// a 100 px view the offset is 50.
			mOffsX = (float)((sourceWidth * mScale - targetWidth) / 2.0);
		}
		if (Gravity.TOP == (gravity & Gravity.TOP)) {
			mOffsY = 0;
		} else if (Gravity.BOTTOM == (gravity & Gravity.BOTTOM)) {
			mOffsY = (float)(sourceHeight * mScale - targetHeight);
		} else {
			mOffsY = (float)((sourceHeight * mScale - targetHeight) / 2.0);
		}
		
		// Scaling first and translating second keeps the offsets in scaled pixels, as computed
		// above; the reverse order would scale them again.
		mTransform = new Matrix();
		mTransform.postScale((float)mScale, (float)mScale);
		mTransform.postTranslate(-mOffsX, -mOffsY);
		// The console is always centered whatever the gravity; integer division drops an odd
		// leftover pixel.
		mConsoleX = (targetWidth - mConsoleWidth)/2;
		mConsoleY = (targetHeight - mConsoleHeight)/2;
	}

	
	public int mGravity;
	/**
	 * Width in pixels of the original source image.
	 */
	public int mSourceWidth;

	/**
	 * Height in pixels of the original source image.
	 */
	public int mSourceHeight;

	/**
	 * If {@code true}, then this fitter only targets zooming out in global
	 * coordinates, such that the image fits within the view region of the image
	 * view. Otherwise, the fitter zooms in or out as necessary such that the
	 * image covers the whole view region.
	 */
	public boolean mFitInside;

	/**
	 * The ratio of desired console width to source image width. The width in
	 * pixels of the console region is determined by this ratio and
	 * {@code mScale}.
	 */
	public double mConsoleWidthRatio;

	/**
	 * The ratio of desired console height to source image height. The height in
	 * pixels of the console region is determined by this ratio and
	 * {@code mScale}.
	 */
	public double mConsoleHeightRatio;

	public int mViewWidth;
	public int mViewHeight;

	/**
	 * Global pixel width of the virtual console area once the image has been
	 * transformed by this fitter.
	 */
	public int mConsoleWidth;

	/**
	 * Global pixel height of the virtual console area once the image has been
	 * transformed by this fitter.
	 */
	public int mConsoleHeight;

	public int mConsoleX;
	public int mConsoleY;

	/**
	 * Global scale factor from source image pixels to the transformed image's
	 * global pixel representation.
	 */
	public double mScale;

	/**
	 * Global X offset from the origin of the original source image to the
	 * coordinate of the origin of the transformed image.
	 */
	public float mOffsX;

	/**
	 * Global Y offset from the origin of the original source image to the
	 * coordinate of the origin of the transformed image.
	 */
	public float mOffsY;

	/**
	 * Matrix representation of this transform when used in Android
	 * {@code ImageView}s and {@code Canvas}es.
	 */
	public Matrix mTransform;
}
