package com.fenvelix.projectbox.android.pocketbooth.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;

/**
 * An ImageView that places a booth image through a PBDisplayFitter matrix, rebuilt on every
 * measure pass from the size the parent offers.
 */
public class ScaledImageView extends ImageView {


	/**
	 * Helper interface to notify listeners of when this image view has been laid out.
	 *
	 */
	public interface OnLayoutChangedListener {
		public void onLayoutChanged(ScaledImageView v, 
				int left, int top, int right, int bottom);
	}
	
    protected Bitmap mDisplayBmp = null;
    protected double mConsoleWidthRatio;
    protected double mConsoleHeightRatio;
    public int mGravity = Gravity.CENTER;
    private String mLogTag="PocketBooth";
    public PBDisplayFitter mFitter = null;
    protected OnLayoutChangedListener mLayoutChangedListener = null;
    /**
     * Public constructor.
     * @param ctx Execution context of parent.
     * @param attrs XML attributes.
     * @param defStyle Default style.
     */
    public ScaledImageView(Context ctx, AttributeSet attrs, int defStyle) {
        super (ctx, attrs, defStyle);
    }
    
    /**
     * Public constructor.
     * @param ctx Execution context of parent.
     * @param attrs XML attributes.
     */
    public ScaledImageView(Context ctx, AttributeSet attrs) {
        super (ctx, attrs);
    }

    /**
     * Constructor
     * @param context
     */
    public ScaledImageView(Context context) {
        super (context);    
    }    

    /**
     * Clear the image being displayed. The old image is returned.
     * @return The previously displayed image.
     */
    public Bitmap clearImage() {
    	Bitmap returnValue = mDisplayBmp;
    	// A 1x1 placeholder keeps mDisplayBmp non-null so later measure passes still have a size
    	// to fit, while the view itself shows nothing.
    	mDisplayBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
    	this.setImageBitmap(null);
    	return returnValue;
    }
    
    /**
     * Set a new image to be displayed and request a new layout.
     * @param bmp The booth image to render. This must be non-null.
     * @param consoleWidthRatio Ratio of the booth console width to the source image width.
     * @param consoleHeightRatio Ratio of the booth console height to the source image height.
     */
    public void setImage(Bitmap bmp, double consoleWidthRatio, double consoleHeightRatio) {
    	Log.d(mLogTag, "Image set...");
        mDisplayBmp = bmp;
        mConsoleWidthRatio = consoleWidthRatio;
        mConsoleHeightRatio = consoleHeightRatio;
        // The fitter is only rebuilt in onMeasure, so a new layout pass is needed before the new
        // image and ratios take effect.
        requestLayout();
    }
    
    /**
     * Set the {@code Gravity} defaults for this scaled image view.
     * @param gravity One of the {@code Gravity.*} flags to align image from the default {@code Gravity.CENTER}.
     */
    public void setGravity(int gravity) {
    	// Not applied until the next measure pass, since the fitter is only built there.
    	mGravity = gravity;
    }
    
    /**
     * Set the listener who will be notified when this view {@code onLayout} is called. 
     * @param listener The listener to use or {@code null}. 
     */
    public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
    	mLayoutChangedListener = listener;
    }
    
    /**
     * Obtain a fitter for this scaled image view.
     * @param width The width dimension to aim to fit the image in.
     * @param height The height dimension to aim to fit the image in.
     * @return A fitter placing the current image inside the given size.
     */
    public PBDisplayFitter getFitterFor(int width, int height) {
    	// Always fits inside, so the whole console stays visible. An image must have been set
    	// first.
    	return new PBDisplayFitter(mDisplayBmp.getWidth(), mDisplayBmp.getHeight(), mConsoleWidthRatio, mConsoleHeightRatio, width, height, true, mGravity);
    }

    int mMeasureNum = 0;
    @Override
    public void onMeasure(int widthMeasureSpec,
                          int heightMeasureSpec) {
    	Log.d(mLogTag, "onMeasure [" + mMeasureNum++ + "]");
    	Log.d(mLogTag, "Width is " + MeasureSpec.getMode(widthMeasureSpec) + ":" + MeasureSpec.getSize(widthMeasureSpec)
    			+ "x" + MeasureSpec.getMode(heightMeasureSpec) + ":" + MeasureSpec.getSize(heightMeasureSpec));
    	// Only a warning: the code below still dereferences mDisplayBmp, so setImage must come
    	// before the first measure.
    	if (null == mDisplayBmp) {
            Log.w(mLogTag, "ScaledImageView.onMeasure called before setImage, expect crash");    		
    	}
    	
    	int width;
    	int height;
    	
    	// With no size offered, the view asks for the console size in source pixels; otherwise it
    	// takes the offered size, even an AT_MOST upper bound.
    	if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
    		width = (int)(mDisplayBmp.getWidth() * mConsoleWidthRatio);
    	} else {
    		width = MeasureSpec.getSize(widthMeasureSpec);
    	}
    	if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
    		height = (int)(mDisplayBmp.getHeight() * mConsoleHeightRatio);
    	} else {
    		height = MeasureSpec.getSize(heightMeasureSpec);
    	}
    	Log.d(mLogTag, "My layout size is " + width + "x" + height);
    	mFitter = this.getFitterFor(width, height);
    	Log.d(mLogTag, "Fitter thinks mOffsX = " + mFitter.mOffsX + ", mOffsY = " + mFitter.mOffsY);
    	Log.d(mLogTag, "Fitter thinks mConsoleWidth = " + mFitter.mConsoleWidth + ", mConsoleHeight = " + mFitter.mConsoleHeight);
    	Log.d(mLogTag, "Fitter thinks mConsoleX = " + mFitter.mConsoleX + ", mConsoleY = " + mFitter.mConsoleY);
    	// The MATRIX scale type is needed for the image matrix to be used instead of the view's
    	// own scaling.
    	this.setScaleType(ScaleType.MATRIX);    	
    	this.setImageMatrix(mFitter.mTransform);
    	this.setImageBitmap(mDisplayBmp);
        setMeasuredDimension(width,
        		height);
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout (changed, left, top, right, bottom);
    	Log.d(mLogTag, "onLayout");

        // Fires only when the bounds changed and an image exists, so the listener can rely on
        // mFitter from the latest measure.
        if (changed && (mDisplayBmp != null) && (mLayoutChangedListener != null)) {
        	mLayoutChangedListener.onLayoutChanged(this, left, top, right, bottom);
        }
    }
}
