/*
 * Manages where photostrip JPEGs are saved and how they reach the shared pictures folder. A
 * StorageDirectoryAdapter, chosen once in the constructor by API level, supplies the directories
 * and creates them on each call. writeBitmap saves a bitmap under a timestamp name in the private
 * folder. copyStripToSharedDir copies such a file into the shared folder with a "Pocketbooth_"
 * prefix, then passes the copy to the media scanner through ClientProxy, which scans its paths one
 * at a time and disconnects after the last. getSharedManager gives one process-wide instance built
 * from the application context.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StripFileManager {

	/**
	 * Created lazily, and only inside the synchronized getSharedManager, so concurrent first calls
	 * cannot build two instances.
	 */
	private static StripFileManager sharedManager;
	/**
	 * Android-version specific code for accessing directories.
	 */
	public static abstract class StorageDirectoryAdapter {
		Context context;
		public Context getContext() {
			return context;
		}
		private StorageDirectoryAdapter(Context context) {
			this.context = context;
		}
		/**
		 * Obtains the appropriate adapter based on the current API Level.
		 */
		public static StorageDirectoryAdapter getAdapter(Context context) {
			// Parses the string SDK field: level 8 and up gets the adapter that uses
			// getExternalStoragePublicDirectory, a call that exists only from that level, and
			// older levels fall back to a fixed "Pictures/" folder under the external storage
			// root.
			return (Integer.parseInt(android.os.Build.VERSION.SDK) >= 8) ? 
					new Android22StorageDirectoryAdapter(context): 
						new Android21StorageDirectoryAdapter(context);
		}

		public abstract File getPrivateImageStorageDirectory();
		public abstract File getSharedImageStorageDirectory();
		public abstract File getExternalStorageDirectory();
	}

	private static class Android21StorageDirectoryAdapter extends StorageDirectoryAdapter {
		private Android21StorageDirectoryAdapter(Context context) {
			super(context);
		}
		@Override
		public File getPrivateImageStorageDirectory() {
			// The private folder name comes from a string resource and sits directly under the
			// external storage root; the mkdirs result is ignored, so a path that could not be
			// created is still returned.
			final File path = new File(getExternalStorageDirectory(), getContext().getString(R.string.photostrip_save_dir));
			path.mkdirs();
			return path;
		}
		@Override
		public File getSharedImageStorageDirectory() {
			final File path = new File(Environment.getExternalStorageDirectory(), "Pictures/");
			path.mkdirs();
			return path;
		}

		@Override
		public File getExternalStorageDirectory() {
			return android.os.Environment.getExternalStorageDirectory();
		}	}

	/**
	 * getAdapter builds this class only on level 8 or higher, which matches the API level declared
	 * here.
	 */
	@TargetApi(8)
	private static class Android22StorageDirectoryAdapter extends StorageDirectoryAdapter {
		private Android22StorageDirectoryAdapter(Context context) {
			super(context);
		}
		@Override
		public File getPrivateImageStorageDirectory() {
			final File path = new File(getExternalStorageDirectory(), getContext().getString(R.string.photostrip_save_dir));
			path.mkdirs();
			return path;
		}
		@Override
		public File getSharedImageStorageDirectory() {
			final File path = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
			path.mkdirs();
			return path;
		}

		@Override
		public File getExternalStorageDirectory() {
			return Environment.getExternalStorageDirectory();
		}	}

	/**
	 * StorageDirectoryAdapter of the current Android API level.
	 */
	private StorageDirectoryAdapter storageAdapter;

	/**
	 * Context object.
	 */
	Context context;
	
	public static synchronized StripFileManager getSharedManager(Context context) {
		if (StripFileManager.sharedManager == null) {
			// Only the first call's context is used, and only as its application context, so the
			// static instance holds no Activity; later calls ignore their argument.
			StripFileManager.sharedManager = new StripFileManager(context.getApplicationContext());
		}
		return StripFileManager.sharedManager;
	}

	public StripFileManager(Context context) {
		this.context = context;
		this.storageAdapter = StorageDirectoryAdapter.getAdapter(context);	
	}
	
	public StorageDirectoryAdapter getStorageAdapter() {
		return this.storageAdapter;
	}

	/**
	 * Returns a list of photostrip files in the private folder.
	 */
	public String[] listPhotostrips() {
		File photostripFolder = this.storageAdapter.getPrivateImageStorageDirectory();
		// Returns bare file names, not paths, and File.list gives null rather than an empty array
		// if the folder cannot be read.
		return photostripFolder.list();
	}

	/**
	 * Creates and copies a Pocketbooth_-prepended file to the public folder, from a private [file].
	 * @return true on success.
	 */
	public boolean copyStripToSharedDir(java.io.File file) {
			file = file.getAbsoluteFile();
			// For example, a source named "a.jpg" becomes "Pocketbooth_a.jpg" in the shared
			// folder, so copying the same strip twice overwrites the earlier copy.
			File targetFile = new File(storageAdapter.getSharedImageStorageDirectory(), String.format("Pocketbooth_%s", file.getName())).getAbsoluteFile();
			try {
				// If the file already exists, createNewFile returns false and the FileOutputStream
				// below truncates it, so both cases end with a fresh copy.
				targetFile.createNewFile();
				try (FileChannel inChannel = new FileInputStream(file).getChannel();
						FileChannel outChannel = new FileOutputStream(targetFile).getChannel()) {
					outChannel.transferFrom(inChannel, 0, inChannel.size());
				}
				// Runs after the channels close, so no later write changes the copied modification
				// time.
				targetFile.setLastModified(file.lastModified());
				// With null MIME types, ClientProxy passes null for each path and the scanner
				// infers the type from the file extension.
				scanFile(context, new String[] { targetFile.toString() }, null);
				return true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) { }
			// Any I/O failure, including a missing source, ends here as false instead of an
			// exception.
			return false;
	}

	public String generateFilename() {
		// Produces a 14-digit local-time stamp to the second, so two strips written in the same
		// second get the same name.
		final DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		return String.format("%s.jpg",df.format(new Date()));
	}

	public String generateSharedFilename() {
		final DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		// Same stamp as generateFilename, with the prefix that copyStripToSharedDir also uses for
		// shared copies.
		return String.format("Pocketbooth_%s.jpg",df.format(new Date()));
	}

	/**
	 * Writes [input] to jpg in strip storage dir and return the existing file.
	 * @param input: Bitmap
	 * @return : file
	 * @throws IOException
	 */
	public File writeBitmap(Bitmap input) throws IOException {
		final String fileName = generateFilename();
		// getStripStorageDir creates the private folder if needed, so the stream below can open
		// the file.
		final File fileSpec = new File(getStripStorageDir(), fileName);
		// Quality 100 is the maximum. Append false truncates a file of the same name, so a
		// same-second write replaces the earlier strip. The file is closed once written.
		try (FileOutputStream out = new FileOutputStream(fileSpec, false)) {
			input.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return fileSpec;
	}

	public File getStripStorageDir()
	{
		return getStorageAdapter().getPrivateImageStorageDirectory();
	}
	
	public static void scanFile(Context context, String[] paths, String[] mimeTypes) {
		ClientProxy client = new ClientProxy(paths, mimeTypes);

		MediaScannerConnection connection = new MediaScannerConnection(context, client);
		// Must be set before connect, because the connection callbacks call scanFile and
		// disconnect through this field.
		client.mConnection = connection;

		connection.connect();
	}

	static class ClientProxy implements MediaScannerConnection.MediaScannerConnectionClient {
		final String[] mPaths;
		final String[] mMimeTypes;

		MediaScannerConnection mConnection;
		/**
		 * Index of the next path to scan; it starts at 0 and advances once per callback.
		 */
		int mNextPath;

		ClientProxy(String[] paths, String[] mimeTypes) {
			mPaths = paths;
			mMimeTypes = mimeTypes;
		}

		@Override
		public void onMediaScannerConnected() {
			scanNextPath();
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			scanNextPath();
		}

		/**
		 * Runs once on connect and again after each completed scan, so paths are scanned in order,
		 * one at a time, and the connection closes after the last one finishes.
		 */
		void scanNextPath() {
			if (mNextPath >= mPaths.length) {
				mConnection.disconnect();
				return;
			}

			// A non-null mMimeTypes array must be at least as long as mPaths.
			String mimeType = mMimeTypes != null ? mMimeTypes[mNextPath] : null;
			mConnection.scanFile(mPaths[mNextPath], mimeType);
			mNextPath++;
		}
	};
}
