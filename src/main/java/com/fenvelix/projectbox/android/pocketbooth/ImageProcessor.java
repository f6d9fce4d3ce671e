/*
 * Builds one photo-strip bitmap from queued camera captures and writes it to a file on a
 * background thread. Callers queue images with addImage and then call processImagesBackground. The
 * ProcessImageTask calls processImages, which empties mImageQueue from last to first. Each capture
 * is oriented from its EXIF data plus the camera and activity rotation, cropped to its slot's
 * aspect ratio and drawn into that slot. The strip then gets tone filters, frame slices and an
 * optional matte texture. Cancellation is cooperative: stopExecution sets a volatile flag that
 * processing checks between steps, recycling bitmaps and returning null.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.flurry.android.FlurryAgent;
import com.fenvelix.projectbox.android.pocketbooth.Filters.ARGBPixelAntiqueFilter;
import com.fenvelix.projectbox.android.pocketbooth.Filters.ARGBPixelOldFilter;
import com.fenvelix.projectbox.android.pocketbooth.Filters.ContrastFilter;
import com.fenvelix.projectbox.android.pocketbooth.Filters.Filter;
import com.fenvelix.projectbox.android.pocketbooth.Filters.HighContrastGrayscaleFilter;
import com.fenvelix.projectbox.android.pocketbooth.Filters.MatteFilter;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraConfiguration;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraFacing;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImageProcessor {
	protected String mLogTag = "PocketBooth";
	/**
	 * Pairs one capture with the camera configuration and activity orientation needed to orient
	 * it. The of factories wrap raw JPEG bytes or a decoded Bitmap in a PhotoStorage bound to the
	 * application context. Only JPEG-backed images get EXIF-based rotation.
	 */
	public static class ProcessableImage {
		public ProcessableImage(PhotoStorage imageData,
				CameraConfiguration cameraConfig,
				int activityOrientation) {
			this.imageData = imageData;
			this.cameraConfig = cameraConfig;
			this.activityOrientation = activityOrientation;
		}

		public static ProcessableImage of(Context ctx, byte[] jpegData,
				CameraConfiguration cameraConfig,
				int activityOrientation) {
			return new ProcessableImage(
					new CameraJpegStorage(ctx.getApplicationContext(),
							jpegData),
							cameraConfig,
							activityOrientation);
		}

		public static ProcessableImage of(Context ctx, Bitmap bmpImage,
				CameraConfiguration cameraConfig,
				int activityOrientation) {
			return new ProcessableImage(
					new CameraBitmapStorage(ctx.getApplicationContext(),
							bmpImage),
							cameraConfig,
							activityOrientation);
		}

		public final PhotoStorage imageData;
		public final CameraConfiguration cameraConfig;
		public final int activityOrientation;
	}

	/**
	 * Inner class, so it reads the enclosing mApp and mPrefs. Each preference falls back to the
	 * first entry value of its resource array. Format and border color together pick the frame
	 * drawable, and the switch on that id fills the sizes and frame count from integer resources.
	 * Image width equals strip width, so each photo spans the full strip. If no format/color pair
	 * matches, the id and all size fields keep their default 0.
	 */
	public class StripConfig {
		public StripConfig() {
			Resources res = mApp.getResources();

			PB_FRAME_FORMAT = mPrefs.getString(
					"PB_FRAME_FORMAT",
					res.getStringArray(R.array.pref_entryvalues_PB_FRAME_FORMAT)[0]);

			PB_FILM_BORDER_COLOR = mPrefs.getString(
					"PB_FILM_BORDER_COLOR",
					res.getStringArray(R.array.pref_entryvalues_PB_FILM_BORDER_COLOR)[0]);

			PB_PHOTO_TONE = mPrefs.getString(
					"PB_PHOTO_TONE",
					res.getStringArray(R.array.pref_entryvalues_PB_PHOTO_TONE)[0]);

			PB_FILM_STOCK = mPrefs.getString(
					"PB_FILM_STOCK",
					res.getStringArray(R.array.pref_entryvalues_PB_FILM_STOCK)[0]);

			if (PB_FRAME_FORMAT.equals("PhotoStripSize1x3")) {
				if (PB_FILM_BORDER_COLOR.equals("FilmBorderColorBlack")) {
					photoFrameDrawableId = R.drawable.frame_1x3_black;
					Log.d(mLogTag, "Using frame_1x3_black");
				} else if (PB_FILM_BORDER_COLOR.equals("FilmBorderColorWhite")) {
					photoFrameDrawableId = R.drawable.frame_1x3_white;
					Log.d(mLogTag, "Using frame_1x3_white");
				}
			} else if (PB_FRAME_FORMAT.equals("PhotoStripSize1x4")) {
				if (PB_FILM_BORDER_COLOR.equals("FilmBorderColorBlack")) {
					photoFrameDrawableId = R.drawable.frame_1x4_black;
					Log.d(mLogTag, "Using frame_1x4_black");
				} else if (PB_FILM_BORDER_COLOR.equals("FilmBorderColorWhite")) {
					photoFrameDrawableId = R.drawable.frame_1x4_white;
					Log.d(mLogTag, "Using frame_1x4_white");
				}
			}
			switch (photoFrameDrawableId) {
			case R.drawable.frame_1x3_black:
			case R.drawable.frame_1x3_white:
				stripWidth = res.getInteger(R.integer.stripwidth_1x3);
				stripHeight = res.getInteger(R.integer.stripheight_1x3);
				imageWidth = stripWidth;
				imageHeight = res.getInteger(R.integer.imageheight_1x3);
				numFrames = 3;
				break;
			case R.drawable.frame_1x4_black:
			case R.drawable.frame_1x4_white:
				stripWidth = res.getInteger(R.integer.stripwidth_1x4);
				stripHeight = res.getInteger(R.integer.stripheight_1x4);
				imageWidth = stripWidth;
				imageHeight = res.getInteger(R.integer.imageheight_1x4);
				numFrames = 4;
				break;
			}
		}

		public String PB_FRAME_FORMAT;
		public String PB_FILM_BORDER_COLOR;
		public String PB_PHOTO_TONE;
		public String PB_FILM_STOCK;
		public int photoFrameDrawableId;
		public int stripWidth;
		public int stripHeight;
		public int imageWidth;
		public int imageHeight;
		public int numFrames;
	}

	/**
	 * Reset at the start of every doProcessImages run and possibly lowered to RGB_565 after an
	 * OutOfMemoryError. The strip and every per-photo bitmap requested from PhotoStorage in that
	 * run use it.
	 */
	public Bitmap.Config mBitmapFormat = Bitmap.Config.ARGB_8888;

	/**
	 * Emptied by doProcessImages. An image's index in this list becomes its slot index in the
	 * strip.
	 */
	ArrayList<ProcessableImage> mImageQueue = new ArrayList<ProcessableImage>();
	protected PBApplication mApp;
	protected SharedPreferences mPrefs;
	public StripConfig mStripCfg;
	
	public ImageProcessor(PBApplication app) {
		mApp = app;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
		// Must come after mApp and mPrefs are assigned, because the StripConfig constructor reads
		// both.
		mStripCfg = new StripConfig();
	}

	public void addImage(ProcessableImage image) {
		mImageQueue.add(image);
	}
	
	/**
	 * Returns a new array on each call because rotationForImage overwrites element 0 in place.
	 */
	private static float[] newEmptyExifRotation() {
		// basic rotation (degrees), horizontal flip (x), vertical flip (y)
		return new float[]{0, 1, 1};
	}
	
	/**
	 * Maps the EXIF IFD0 orientation tag (1..8) to {degrees, flipx, flipy}. Out-of-range values
	 * count as 1, and any exception while reading or parsing yields the identity. For example, tag
	 * 5 gives flipx -1 with 270 degrees, and tag 7 gives flipx -1 with 90.
	 */
	private static float[] exifRotationForImage(CameraJpegStorage jpegStorage) {
		try {
			byte[] pictureData = jpegStorage.getJpeg();
			Metadata md = ImageMetadataReader.readMetadata(
					new BufferedInputStream(
							new ByteArrayInputStream(pictureData)));
			ExifIFD0Directory directory =
					md.getFirstDirectoryOfType(ExifIFD0Directory.class);
			if (directory == null) {
				return newEmptyExifRotation();
			} else {
				int exifOrientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
				// defaults
				if (exifOrientation < 1 || exifOrientation > 8) {
					exifOrientation = 1;
				}
				// basic rotation (degrees), horizontal flip (x), vertical flip (y)
				int exifRotationDegrees = 0;
				float flipx = 1;  // -1 mirrors along this axis
				float flipy = 1;
				switch (exifOrientation) {
				case 1:
				default:
					break;
				case 6:
					exifRotationDegrees = 90;
					break;
				case 3:
					exifRotationDegrees = 180;
					break;
				case 8:
					exifRotationDegrees = 270;
					break;
				case 2:
					flipx = -1;
					break;
				case 4:
					flipy = -1;
					break;
				case 5:
					flipx = -1;
					exifRotationDegrees = 270;
					break;
				case 7:
					flipx = -1;
					exifRotationDegrees = 90;
					break;
				}
				return new float[] {exifRotationDegrees, flipx, flipy};
			}
		} catch (Exception e) {
			e.printStackTrace();
			return newEmptyExifRotation();
		}
	}

	/**
	 * Adds the configuration rotation to the EXIF rotation and normalizes the sum to 0..359,
	 * leaving the flips unchanged. Example: EXIF 90 plus configuration 270 gives (90+270+360)%360
	 * = 0.
	 */
	private static float[] rotationForImage(ProcessableImage img) {
		// basic rotation (degrees), horizontal flip (x), vertical flip (y)
		float[] rotationParams = {0, 1, 1};
		if (img.imageData instanceof CameraJpegStorage) {
			CameraJpegStorage jpegStorage = (CameraJpegStorage)img.imageData;
			rotationParams = exifRotationForImage(jpegStorage);
		}
		int finalRotation = rotationFromCameraConfiguration(img);
		rotationParams[0] = ((int)rotationParams[0] + finalRotation + 360) % 360; 
		return rotationParams;
	}

	/**
	 * Front-facing cameras add the activity orientation and the others subtract it. Example: back
	 * camera at 90 with activity 270 gives (90-270+360)%360 = 180. Front camera at 270 with
	 * activity 90 gives 360%360 = 0.
	 */
	private static int rotationFromCameraConfiguration(ProcessableImage img) {
		int cameraOrientation = img.cameraConfig.getPictureOrientationDegrees();
		int displayRotation = img.activityOrientation;
		int result;
		if (img.cameraConfig.getFacing() == CameraFacing.CameraFacingFront) {
			// CCW positive, mirror
			result = (cameraOrientation + displayRotation) % 360;
		} else {
			result = (cameraOrientation - displayRotation + 360) % 360;
		}
		// Normalize to 0..359
		return (result + 360) % 360;
	}

	/**
	 * Times the run for analytics. An Error or RuntimeException is reported to Flurry and
	 * rethrown. The finally block ends the timed event whether processing returns, is cancelled or
	 * throws, and the end runnable may be null.
	 */
	public Bitmap processImages(ProcessImageTask parentTask) {
        Runnable runnableFlurryEndTimed =
                PBApplication.getSharedApplication().getFlurryManager().logStartImageProcessing(mStripCfg);
        try {
        	return doProcessImages(parentTask);
        } catch (Error e) {
            FlurryAgent.onError("processImages", e.getMessage(), ImageProcessor.class.getName());
        	throw e;
        } catch (RuntimeException e) {
            FlurryAgent.onError("processImages", e.getMessage(), ImageProcessor.class.getName());
            throw e;
        } finally {
            if (runnableFlurryEndTimed != null) runnableFlurryEndTimed.run();
        }
	}
	
	/**
	 * Returns the finished strip, or null if the task's stop flag is seen at any checkpoint.
	 */
	private Bitmap doProcessImages(ProcessImageTask parentTask) {
		// frame size of a single photo in the strip
		int photoFrameSizeHeight = mStripCfg.imageHeight;
		int photoFrameSizeWidth = mStripCfg.imageWidth;

		// A memory class above 20 picks 4-byte ARGB_8888 pixels; 20 or below halves memory with
		// RGB_565.
		int memoryClass = MemoryClassAdapter.createMemoryClassAdapter(mApp.getApplicationContext()).getMemoryClass();
		if (memoryClass > 20) {
			mBitmapFormat = Bitmap.Config.ARGB_8888;
		} else {
			mBitmapFormat = Bitmap.Config.RGB_565;
		}

		///// Process and stitch images together
		Log.d(mLogTag, "Start processing");
		PBApplication.logMemoryStatusStatic();
		// an empty bitmap, to hold the photo strip
		Bitmap bmpPhotoStrip;
		try {
			bmpPhotoStrip = Bitmap.createBitmap(mStripCfg.stripWidth, mStripCfg.stripHeight, mBitmapFormat);
		} catch (OutOfMemoryError e) {
			Log.w(mLogTag, "Not enough memory for ARGB_8888 Bitmaps; trying RGB_565");
			mBitmapFormat = Bitmap.Config.RGB_565;
			bmpPhotoStrip = Bitmap.createBitmap(mStripCfg.stripWidth, mStripCfg.stripHeight, mBitmapFormat);
		}
		// canvas for the photo strip
		Canvas cvPhotoStrip = new Canvas(bmpPhotoStrip);
		// paint for rendering the base image
		Paint bitmapPainter = new Paint(Paint.FILTER_BITMAP_FLAG);
		// images are drawn from the last slot upward
		int i = mImageQueue.size();
		// distribute and process images
		while (!mImageQueue.isEmpty()) {
			// i starts at the queue size and drops before use, so the last image queued fills slot
			// size-1 and the first fills slot 0.
			i--; // Images processed from the end to the beginning
			ProcessableImage processableImage = mImageQueue.remove(mImageQueue.size() - 1);
			PhotoStorage photoStorage = processableImage.imageData;
			// On cancellation the loop keeps draining, so every queued storage is recycled and the
			// queue ends empty.
			if (parentTask.isExecutionStopped()) {
				Log.d(mLogTag, "cancelled at 1");
				photoStorage.recycle();
				System.gc();
				continue;
			}
			Log.d(mLogTag, "Processing image " + i);
			Log.d(mLogTag, "Starting image process " + i);
			PBApplication.logMemoryStatusStatic();

			// basic rotation (degrees), horizontal flip (x), vertical flip (y)
			float[] rotationParams = rotationForImage(processableImage);
			int rotation = (int)rotationParams[0];
			float flipx = rotationParams[1];
			float flipy = rotationParams[2];

			Matrix rotationMatrix = new Matrix();
			rotationMatrix.postScale(flipx, flipy);
			rotationMatrix.postRotate(rotation);

			// rotate the target frame size back into the source image's orientation,
			// so the bitmap is requested at a suitable size
			Matrix sourceImageRotation = new Matrix();
			// Only the configuration rotation shapes the requested size; EXIF rotation does not.
			// Rotating (w,h) by 270 gives (h,-w), and abs gives h×w, so the bitmap is asked for in
			// the sensor's own orientation.
			int rotationFromConfiguration = rotationFromCameraConfiguration(processableImage);
			sourceImageRotation.postRotate(360 - rotationFromConfiguration);
			float[] scalingImagePoint = {mStripCfg.imageWidth, mStripCfg.imageHeight};
			float[] imagePoint = new float[2];
			// we map strip points to normal image points so that we get a scale
			sourceImageRotation.mapPoints(imagePoint, scalingImagePoint);
			Bitmap bmpWorking = photoStorage.getBitmap(mBitmapFormat, (int)Math.abs(imagePoint[0]), (int)Math.abs(imagePoint[1]));
			System.gc();
			// A photo whose data is lost leaves its slot empty.
			if (bmpWorking == null)
				continue;

			if (parentTask.isExecutionStopped()) {
				Log.d(mLogTag, "cancelled at 2");
				bmpWorking.recycle();
				System.gc();
				continue;	
			}
			// Load image
			Log.d(mLogTag, String.format("Image seems to be %dx%d", bmpWorking.getWidth(), bmpWorking.getHeight()));
			float[] imgRect = new float[2];
			imgRect[0] = bmpWorking.getWidth();
			imgRect[1] = bmpWorking.getHeight();
			float[] rotatedImgRect = new float[imgRect.length];
			// Mapping the (width,height) corner through the rotation and flip and taking absolute
			// values gives the oriented size. Example: 640x480 rotated 90 maps to (-480,640),
			// which becomes 480x640; a flip only changes signs, which abs removes.
			rotationMatrix.mapPoints(rotatedImgRect, imgRect);
			for (int j = 0; j < rotatedImgRect.length; j++) {
				rotatedImgRect[j] = Math.abs(rotatedImgRect[j]);
			}

			// create a matrix to transform the final image so that it fits into our photo strip properly
			Matrix imageMatrix = new Matrix();
			// move the image center to the origin, rotate/flip it, then move it back into positive bounds
			imageMatrix.postTranslate(-imgRect[0] / 2, -imgRect[1] / 2);
			// Rotating about the image center and then shifting by half the rotated size keeps the
			// result in positive coordinates starting at the origin.
			imageMatrix.postConcat(rotationMatrix);
			imageMatrix.postTranslate(rotatedImgRect[0] / 2, rotatedImgRect[1] / 2);

			float prescaleWidth;
			float prescaleHeight;

			// Now crop the rotated image so that the final preview image is centered
			float aspectBefore = rotatedImgRect[0] / rotatedImgRect[1];
			float aspectAfter = (float) photoFrameSizeWidth / photoFrameSizeHeight;
			if (aspectAfter > aspectBefore ) {
				// The preview is wider than the image, so the crop margins are top/bottom
				prescaleWidth = rotatedImgRect[0];
				prescaleHeight = (int) (prescaleWidth / aspectAfter);
			} else {
				// The preview is taller than the image, so the crop margins are left/right
				prescaleHeight = rotatedImgRect[1];
				prescaleWidth = (int) (prescaleHeight * aspectAfter);
			}

			Log.d(mLogTag, String.format("Cropping to %fx%f", prescaleWidth, prescaleHeight));
			// center the image and apply the crop
			imageMatrix.postTranslate(-(rotatedImgRect[0] - prescaleWidth) / 2,
					-(rotatedImgRect[1] - prescaleHeight) / 2);
			// Scaling by width alone is enough because the crop already has the slot's aspect,
			// apart from int truncation; the clip below trims any overshoot.
			float uniformScale = photoFrameSizeWidth / prescaleWidth;
			imageMatrix.postScale(uniformScale, uniformScale);

			// Move the sliced image matrix into the appropriate coordinates
			imageMatrix.postTranslate(0f,
					photoFrameSizeHeight * i);

			// REPLACE clipping to slot i keeps the drawing out of neighbouring slots. setMatrix
			// replaces the canvas matrix outright, and restore resets clip and matrix before the
			// next image.
			cvPhotoStrip.save();
			cvPhotoStrip.clipRect(
					0, photoFrameSizeHeight * i,
					photoFrameSizeWidth, photoFrameSizeHeight * i + photoFrameSizeHeight,
					Region.Op.REPLACE);
			cvPhotoStrip.setMatrix(imageMatrix);
			cvPhotoStrip.drawBitmap(bmpWorking, 0f, 0f, bitmapPainter);
			cvPhotoStrip.restore();

			// Get rid of the images and cropped images
			bmpWorking.recycle();
			System.gc();
			Log.d(mLogTag, "Recycled image");
			PBApplication.logMemoryStatusStatic();
		}
		Log.d(mLogTag, "Cleared images");
		System.gc();
		PBApplication.logMemoryStatusStatic();

		if (parentTask.isExecutionStopped()) {
			Log.d(mLogTag, "cancelled at 3");
			bmpPhotoStrip.recycle();
			bmpPhotoStrip = null;
			System.gc();
			return null;	
		}

		// Tone filters run before the frame overlays, so the frame artwork keeps its own colors;
		// the matte below covers both.
		applyEffects(bmpPhotoStrip, parentTask);
		if (parentTask.isExecutionStopped()) {
			Log.d(mLogTag, "cancelled at 4");
			bmpPhotoStrip.recycle();
			bmpPhotoStrip = null;
			System.gc();
			return null;	
		}

		PBApplication.logMemoryStatusStatic();


		// draw the slices of the current photo frame over the strip
		Log.d(mLogTag, "Overlay a strip");
		// The frame is stored as stripslice_count slices named after the frame resource plus
		// "_00", "_01" and so on, decoded one at a time so only one slice bitmap is held.
		BitmapFactory.Options bmpoptsFrame = new BitmapFactory.Options();
		bmpoptsFrame.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Resources res = mApp.getResources();
		String frameResName = res.getResourceName(mStripCfg.photoFrameDrawableId);
		int offs = 0;

		Matrix mtxFlip = new Matrix();
		int numImageSlicePieces = res.getInteger(R.integer.stripslice_count);
		for (i = 0; i < numImageSlicePieces; i++) {
			String frameSliceName = frameResName + "_" + String.format("%02d", i);
			Log.d(mLogTag, "Loading slice " + frameSliceName);
			if (parentTask.isExecutionStopped()) {
				Log.d(mLogTag, "cancelled at 5");
				System.gc();
				continue;
			}
			// getResourceName returns a fully qualified name, so getIdentifier needs no separate
			// type or package.
			int stripSliceId = res.getIdentifier(frameSliceName, null, null);
			Bitmap bmpFrame = BitmapFactory.decodeResource(
					mApp.getResources(), stripSliceId, bmpoptsFrame);
			if (parentTask.isExecutionStopped()) {
				bmpFrame.recycle();
				System.gc();
				continue;
			}
			Log.d(mLogTag, "Loaded a bitmap");
			PBApplication.logMemoryStatusStatic();
			mtxFlip.reset();
			mtxFlip.postTranslate(0, offs);
			cvPhotoStrip.drawBitmap(bmpFrame, mtxFlip, null);
			// Mirror the slice about the strip center to draw the opposite end
			mtxFlip.postScale(1, -1, mStripCfg.stripWidth/2, mStripCfg.stripHeight/2);
			cvPhotoStrip.drawBitmap(bmpFrame, mtxFlip, null);
			// Accumulates the slice heights so the next slice starts where this one ends.
			offs += bmpFrame.getHeight();
			
			bmpFrame.recycle();
			System.gc();
		}

		if (parentTask.isExecutionStopped()) {
			Log.d(mLogTag, "cancelled at 6");
			bmpPhotoStrip.recycle();
			bmpPhotoStrip = null;
			System.gc();
			return null;
		}

		PBApplication.logMemoryStatusStatic();

		// Apply the matte surface
		if (mStripCfg.PB_FILM_STOCK.equals("FilmStockMatte")) {
			Log.d(mLogTag, "Apply Matte Filter");

			Filter mfilter;
			BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
			bmpOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap matteOverlay = BitmapFactory.decodeResource(
					mApp.getResources(), R.drawable.matte_texture, bmpOpts);
			mfilter = new MatteFilter(matteOverlay);
			mfilter.applyFilter(bmpPhotoStrip);
			matteOverlay.recycle();
		}


		// return the bitmap we've completed
		System.gc();
		Log.d(mLogTag, "Done!");
		return bmpPhotoStrip;
	}

	/**
	 * Chooses the filter chain by tone. Black and white gets high-contrast grayscale at 1.15.
	 * Sepia gets contrast 1.15 followed by the antique pixel filter. Old gets the old pixel
	 * filter, and any other value leaves the strip unchanged.
	 */
	private void applyEffects(Bitmap bmpPhotoStrip, AsyncTask<?,?,?> parentTask) {
		Log.d(mLogTag, "Prepared argbPixels");
		PBApplication.logMemoryStatusStatic();
		System.gc();
		Filter cfilter;
		Log.d(mLogTag, "Apply contrast filter");

		if (mStripCfg.PB_PHOTO_TONE.equals("PhotoToneBandW")) {
			cfilter = new HighContrastGrayscaleFilter(1.15f);
			cfilter.applyFilter(bmpPhotoStrip);
		} else if (mStripCfg.PB_PHOTO_TONE.equals("PhotoToneSepia")) {
			cfilter = new ContrastFilter(1.15f);
			cfilter.applyFilter(bmpPhotoStrip);
			Filter sepiaFilter = new ARGBPixelAntiqueFilter();
			sepiaFilter.applyFilter(bmpPhotoStrip);
		} else if (mStripCfg.PB_PHOTO_TONE.equals("PhotoToneOld")) {
			Filter oldFilter = new ARGBPixelOldFilter();
			oldFilter.applyFilter(bmpPhotoStrip);
		}

		PBApplication.logMemoryStatusStatic();
	}

	/**
	 * Starts a new task on every call and stores it in mImgProcTask, which onPostExecute or
	 * onExecutionStopped later clears. Callbacks set on the returned task are read only when it
	 * finishes.
	 */
	public ProcessImageTask processImagesBackground() {
		mImgProcTask = new ProcessImageTask(this);
		mImgProcTask.execute();
		return mImgProcTask;
	}
	
	public static interface onProcessCompleteCallback
	{
		void onProcessComplete(File result);
	}

	public static interface onProcessCancelledCallback
	{
		void onProcessCancelled();
	}

	protected ProcessImageTask mImgProcTask = null;
	public ProcessImageTask getProcessImageTask() {
		return mImgProcTask;
	}

	public class ProcessImageTask extends AsyncTask<Void, Void, File> {
		protected ImageProcessor mImgProc;
		/**
		 * Written by stopExecution from the caller's thread and read on the worker thread, so it
		 * is volatile to make the write visible.
		 */
		protected volatile boolean mStopExecution = false;

		onProcessCompleteCallback completionCallback = null;
		onProcessCancelledCallback cancelCallback = null;

		public ProcessImageTask(ImageProcessor imgProc) {
			super();
			mImgProc = imgProc;
		}
		
		protected void onPreExecute() {
		}

		public void stopExecution() {
			this.mStopExecution = true;
		}

		public boolean isExecutionStopped() {
			return this.mStopExecution;
		}

		@Override
		protected File doInBackground(Void... params) {
			// Process the images
			Bitmap result = mImgProc.processImages(this);
			// processImages returns null whenever it sees the flag, so the flag is checked before
			// result is used.
			if (isExecutionStopped()) {
				Log.d(mLogTag, "cancelled at 7");
				System.gc();
				return null;
			}

			// forget all the buffers and stuff
			System.gc();
			// get a reusable strip file manager
			StripFileManager sfManager = StripFileManager.getSharedManager(mApp.getApplicationContext());

			// get and write a file
			try {
				// The written file becomes the task result passed to the completion callback.
				// After an IOException the method falls through to return null, so the callback
				// receives null.
				return sfManager.writeBitmap(result);
			} catch (IOException e) {
				// Uh-oh, error saving file
				Log.d(mLogTag, "File not saved!");
			} finally {
				// Runs whether or not the write succeeded. On an IOException the task yields a
				// null file.
				result.recycle();
				System.gc();
			}
			return null;
		}

		@Override
		protected void onPostExecute(File result)
		{
			// Checked again on the UI thread: a stop requested after the file was written still
			// goes to the cancel callback instead of the completion callback.
			if (isExecutionStopped()) {
				onExecutionStopped();
				return;
			}
			Log.d(mLogTag, "onPostExecute");
			// Clearing the reference makes getProcessImageTask return null once the task is done.
			mImgProc.mImgProcTask = null;
			if (completionCallback != null)
				completionCallback.onProcessComplete(result);
		}

		protected void onExecutionStopped()
		{
			Log.d(mLogTag, "onExecutionStopped");
			mImgProc.mImgProcTask = null;
			if (cancelCallback != null)
				cancelCallback.onProcessCancelled();
		}
		
		public void setCancelledCallback(onProcessCancelledCallback targetCb) {
			cancelCallback = targetCb;
		}

		public void setCompletionCallback(onProcessCompleteCallback targetCb) {
			completionCallback = targetCb;
		}
	}
	
}
