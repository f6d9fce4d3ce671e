/*
 * Gallery subclass that swallows every touch event before the Gallery's own handling sees it.
 */
package com.fenvelix.projectbox.android.pocketbooth.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A simple gallery that doesn't react to touch events. 
 */
public class MotionlessGallery extends Gallery {

	public MotionlessGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MotionlessGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MotionlessGallery(Context context) {
		super(context);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Returning true without calling super marks the event as consumed, so touch never drives
    	// Gallery's built-in scrolling or flinging.
    	return true;
    }
	

}
