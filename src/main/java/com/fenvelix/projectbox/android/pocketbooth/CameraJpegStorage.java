package com.fenvelix.projectbox.android.pocketbooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps a captured JPEG in a temporary cache file, or in memory if the file cannot be written, and
 * decodes it on demand.
 */
public class CameraJpegStorage implements PhotoStorage {
	private File mJpegLocation = null;
	private byte[] mJpegData = null;
	private Context mCtx;
	public final String mLogTag = "PocketBooth";
	
	public CameraJpegStorage(Context ctx, byte[] jpegData){
		super();
		
		mCtx = ctx;
		setJpeg(jpegData);
	}

	/**
	 * Stores the raw JPEG data in a file in the cache directory. If that
	 * fails, it is stored in memory.
	 * @param jpeg
	 */
	private void setJpeg(byte[] jpeg) {
		try {
			// Store the JPEG data in a temporary file in the cache directory.
			mJpegLocation = File.createTempFile("photo", ".jpg", mCtx.getCacheDir());
			Log.i(mLogTag, "Storing cached image at " + mJpegLocation.toString());
			OutputStream os = new FileOutputStream(mJpegLocation);
			try {
				os.write(jpeg);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			// Couldn't write to the cache, let's store the data in memory instead
			Log.w(mLogTag, "Couldn't write jpeg to cache... storing it in memory!");
			mJpegData = jpeg;
		}
	}
	
	public byte[] getJpeg() {
		byte[] ans = null;
		// Data held in memory takes precedence over the file.
		if (mJpegData != null)
			// Jpeg is stored here
			return mJpegData;
		
		try {
			ans = new byte[(int) mJpegLocation.length()];
			
			// Log the EXIF orientation of the stored image.
			ExifInterface exif = new ExifInterface(mJpegLocation.getAbsolutePath());
			// The orientation is only logged and is not applied to the decoded image. -1 means the
			// tag is absent.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			Log.d(mLogTag, String.format("Orientation of this jpeg appears to be %d", orientation));
			
			InputStream is = new FileInputStream(mJpegLocation);
			try {
				is.read(ans, 0, ans.length);
			} finally {
				is.close();
			}
		} catch (IOException e) { 
			// Make sure we EVENTUALLY find out if the stored JPEG data was lost...
			Log.e(mLogTag, "Couldn't reload jpeg from cache! Located at " + mJpegLocation.toString());
			ans = null;
		} 
		
		return ans;
	}

	
	
	/* (non-Javadoc)
	 * @see com.fenvelix.projectbox.android.pocketbooth.PhotoStorage#getBitmap(android.graphics.Bitmap.Config)
	 */
	@Override
	public Bitmap getBitmap(Bitmap.Config cfg) {
		byte[] jpeg = getJpeg();
		// A cached file that can no longer be read gives no bitmap.
		if (jpeg == null)
			return null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = cfg;
		// decodeByteArray returns null if the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
	}

	/* (non-Javadoc)
	 * @see com.fenvelix.projectbox.android.pocketbooth.PhotoStorage#getBitmap(android.graphics.Bitmap.Config, int, int)
	 */
	@Override
	public Bitmap getBitmap(Bitmap.Config cfg,
	        int suggestedMinimumWidth, int suggestedMinimumHeight) {
	    // TODO the suggested minimum width and height doesn't precisely line up with the power of two sizes we should 
	    // scale down to in order to save memory and life.
	    byte[] jpegData;
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    
        // Query the image size to pick a sample size that avoids
        // wasting precious memory
        jpegData = getJpeg();
        if (jpegData == null)
            return null;
        // With inJustDecodeBounds the decoder only fills in outWidth and outHeight. It allocates
        // no pixels and returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        float xScale = (float)options.outWidth/(float)suggestedMinimumWidth;
        float yScale = (float)options.outHeight/(float)suggestedMinimumHeight;
        // The smaller ratio is used so that neither side drops below the target. Example:
        // 3264x2448 with a target of 800x400 gives ratios 4.08 and 6.12, so the sample size is 4
        // and the result is 816x612. Ratios below 1 truncate to 0, which the decoder treats as 1.
        float fscale = xScale < yScale ? xScale : yScale;
        int scale = (int) fscale;
        Log.d(mLogTag, "Image is " + options.outWidth + "x" + options.outHeight + "; target " + suggestedMinimumWidth + "x" + suggestedMinimumHeight + "; Sample size will be " + scale);
        
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = cfg;
        decodeOptions.inSampleSize = scale;
        return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, decodeOptions);
	}

	/* (non-Javadoc)
	 * @see com.fenvelix.projectbox.android.pocketbooth.PhotoStorage#recycle()
	 */
	@Override
	public void recycle() {
		// Decoded bitmaps are owned by the caller, so there is nothing to release here.
		; // NO-OP, the cached file is removed in finalize()
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			if (mJpegLocation != null) {
				// Remove temporary storage space for image.
				mJpegLocation.delete();
			}
		} finally {
			super.finalize();
		}
	}

}
