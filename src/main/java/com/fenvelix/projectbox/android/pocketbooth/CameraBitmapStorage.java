/*
 * Wraps an already decoded Bitmap behind the PhotoStorage interface, handing the same object back
 * from every getBitmap call until recycle frees its pixel memory.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.content.Context;
import android.graphics.Bitmap;

public class CameraBitmapStorage implements PhotoStorage {
	private Bitmap mBmp = null;
	public final String mLogTag = "PocketBooth";
	
	public CameraBitmapStorage(Context ctx, Bitmap bmp){
		super();
		
		setBitmap(bmp);
	}

	public void setBitmap(Bitmap bmp) {
		mBmp = bmp;
	}
	
	/* (non-Javadoc)
	 * @see com.fenvelix.projectbox.android.pocketbooth.PhotoStorage#getBitmap(android.graphics.Bitmap.Config)
	 */
	@Override
	public Bitmap getBitmap(Bitmap.Config cfg) {
		// The requested config is not applied; callers get the bitmap in whatever config it
		// already has.
		return mBmp;
	}

	/* (non-Javadoc)
	 * @see com.fenvelix.projectbox.android.pocketbooth.PhotoStorage#getBitmap(android.graphics.Bitmap.Config, int, int)
	 */
	@Override
	public Bitmap getBitmap(Bitmap.Config cfg,
			int suggestedMinimumWidth, int suggestedMinimumHeight) {
		// No scaling is done; the size hints are ignored and the full bitmap is returned.
		return mBmp;
	}
	
	/* (non-Javadoc)
	 * @see com.fenvelix.projectbox.android.pocketbooth.PhotoStorage#recycle()
	 */
	@Override
	public void recycle() {
		// A null bitmap, as passed to the constructor or setBitmap, makes recycle a no-op.
		if (mBmp != null) {
			mBmp.recycle();
		}
	}

}
