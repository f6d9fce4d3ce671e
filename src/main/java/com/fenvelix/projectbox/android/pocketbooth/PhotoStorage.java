/*
 * A stored photo that yields bitmaps in a requested config, optionally sized, and can release
 * them.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.graphics.Bitmap;

public interface PhotoStorage {
	public Bitmap getBitmap (Bitmap.Config config);
	public Bitmap getBitmap (Bitmap.Config config, int w, int h);
	public void recycle ();
}
