/*
 * Keeps the app's booth settings in the default shared preferences and exposes them as typed enum
 * values through one process-wide instance. Each getter reads a stored string and maps it to an
 * enum, falling back to a fixed value when the key is absent or the value unknown. Each setter
 * writes the string with a synchronous commit and then, if the value changed, tells registered
 * java.util.Observer instances which setting changed by passing a Change constant. The supported
 * flash mode list is held only in memory and is never written to preferences.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenvelix.projectbox.android.pocketbooth.camera.CameraFacing;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class BoothSetup extends Observable {
	/**
	 * Created lazily by getInstance and shared by every caller afterwards.
	 */
	private static BoothSetup mInstance;
	
	enum PhotoStripSize {
		PhotoStripSize1x3,
		PhotoStripSize1x4
	}

	enum PhotoTone {
		PhotoToneColor,
		PhotoToneBandW,
		PhotoToneSepia,
		PhotoToneOld
	}

	enum FilmStock {
		FilmStockMatte,
		FilmStockGlossy
	}

	enum FilmBorderColor {
		FilmBorderColorBlack,
		FilmBorderColorWhite
	}
	
	enum ShotDelay {
		OneSecond,
		TwoSeconds,
		ThreeSeconds,
		FourSeconds,
		FiveSeconds
	}
	
	/**
	 * Passed as the argument to Observer.update so a listener can tell which setting changed
	 * without re-reading all of them.
	 */
	enum Change {
		ImageCaptureDevicePosition,
		FlashMode,
		StripSize,
		FilmStock,
		FilmBorderColor,
		ShotDelay,
		PhotoTone,
		NumCameras
	}
	
	SharedPreferences mPrefs;
	
	Context mContext;
	/**
	 * Starts empty until setSupportedFlashModes supplies a list.
	 */
	public List<CameraFlashAdapter.FlashMode> mSupportedFlashModes = new LinkedList<CameraFlashAdapter.FlashMode>();
	
	/**
	 * Private so instances come only from getInstance; setDefaultValues is called with readAgain
	 * false, so later constructions do not overwrite values the user already chose.
	 */
	private BoothSetup(Context ctx) {
		super();
		
		mContext = ctx;
		
		// Load settings values that are still default.
		PreferenceManager.setDefaultValues(ctx, R.xml.preferences, false);
		
		// Create the preference fetcher
		mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	/**
	 * The context argument matters only on the first call; later calls return the existing
	 * instance whatever context they pass. The application context is stored rather than ctx, so
	 * the long-lived instance does not keep the caller, such as an Activity, alive.
	 */
	public static BoothSetup getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new BoothSetup(ctx.getApplicationContext());
		}
		
		return mInstance;
	}
	
	public CameraFacing getImageCaptureDevicePosition() {
		String val = mPrefs.getString("PB_IMAGE_CAPTURE_DEVICE_POSITION", "ImageCaptureDeviceBack");
		// Only the exact string "ImageCaptureDeviceFront" selects the front camera; a missing key
		// or any other value gives the back camera.
		return val.equals("ImageCaptureDeviceFront") ? CameraFacing.CameraFacingFront : CameraFacing.CameraFacingBack;
	}
	
	public void setImageCaptureDevicePosition(CameraFacing val) {
		String oldVal = mPrefs.getString("PB_IMAGE_CAPTURE_DEVICE_POSITION", "ImageCaptureDeviceBack");
		SharedPreferences.Editor prefsEdit = mPrefs.edit();
		String settingValue = val == CameraFacing.CameraFacingFront ? "ImageCaptureDeviceFront" : "ImageCaptureDeviceBack";
		// Compares stored strings rather than enums, so setting the current position again neither
		// writes nor notifies.
		if (!settingValue.equals(oldVal)) {
			prefsEdit.putString("PB_IMAGE_CAPTURE_DEVICE_POSITION", settingValue);
			prefsEdit.commit();
			// Observable.notifyObservers does nothing unless setChanged was called first, so this
			// order is required here and in every setter below.
			setChanged();
			notifyObservers(Change.ImageCaptureDevicePosition);
		}
	}
	
        public CameraFlashAdapter.FlashMode getFlashMode() {
                // A null default lets a missing key be told apart from a stored value.
                String val = mPrefs.getString("PB_FLASH_CONFIGURATION", null);
                CameraFlashAdapter.FlashMode returnFlashMode = CameraFlashAdapter.FlashMode.FLASH_MODE_AUTO;   // default auto, if no detection of any form ever happens
                
                if (val != null) {
                        // search the map for the stored flash mode
                        for (Map.Entry<CameraFlashAdapter.FlashMode, String> curValue : CameraFlashAdapter.mCameraFlashPreferenceMap.entrySet()) {
                                // Looks the stored string up by value in the shared map, e.g.
                                // "CameraFlashOff" yields FLASH_MODE_OFF; a string not in the map
                                // keeps the AUTO default.
                                if (curValue.getValue().equals(val)) {
                                        // match
                                        returnFlashMode = curValue.getKey();
                                        break;
                                }
                        }
                }
                
                return returnFlashMode;
        }

	/**
	 * Sets the current global flash mode.
	 * @param mode
	 */
        public void setFlashMode(CameraFlashAdapter.FlashMode mode) {
                // Read before the write so the comparison below sees the previous value; the new
                // value is committed even when unchanged, but observers hear only of real changes.
                CameraFlashAdapter.FlashMode oldValue = getFlashMode();
        	SharedPreferences.Editor prefsEditor = mPrefs.edit();
        	
        	prefsEditor.putString("PB_FLASH_CONFIGURATION", CameraFlashAdapter.mCameraFlashPreferenceMap.get(mode));
        	prefsEditor.commit();
        	if (oldValue != mode) {
        		setChanged();
        		notifyObservers(Change.FlashMode);
        	}
        }
	
	public PhotoStripSize getPhotoStripSize() {
		// The default is the first entry of the strip format entry-values array; any value other
		// than "PhotoStripSize1x3" reads as 1x4.
		String val = mPrefs.getString("PB_FRAME_FORMAT", mContext.getResources().getStringArray(R.array.pref_entryvalues_PB_FRAME_FORMAT)[0]);
		return val.equals("PhotoStripSize1x3") ? PhotoStripSize.PhotoStripSize1x3 : PhotoStripSize.PhotoStripSize1x4;
	}
	
	public void setPhotoStripSize(PhotoStripSize val) {
		PhotoStripSize oldValue = getPhotoStripSize();
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		
		switch (val) {
		case PhotoStripSize1x3:
			prefsEditor.putString("PB_FRAME_FORMAT", "PhotoStripSize1x3");
			break;
		case PhotoStripSize1x4:
			prefsEditor.putString("PB_FRAME_FORMAT", "PhotoStripSize1x4");
			break;
		}
		
		prefsEditor.commit();
		if (oldValue != val) {
			setChanged();
			notifyObservers(Change.StripSize);
		}
	}
	
	public PhotoTone getPhotoTone() {
		String val = mPrefs.getString("PB_PHOTO_TONE", mContext.getResources().getStringArray(R.array.pref_entryvalues_PB_PHOTO_TONE)[0]);
		PhotoTone ans;
		try {
		    // Stored strings are enum constant names written with name(), so renaming a constant
		    // makes old stored values fail here and fall back to black and white.
		    ans = PhotoTone.valueOf(val);
		} catch (IllegalArgumentException ex) {
		    ans = PhotoTone.PhotoToneBandW;
		}
		return ans;
	}
	
	public void setPhotoTone(PhotoTone val) {
		PhotoTone oldValue = getPhotoTone();
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		
		prefsEditor.putString("PB_PHOTO_TONE", val.name());
		
		prefsEditor.commit();
		if (oldValue != val) {
			setChanged();
			notifyObservers(Change.PhotoTone);
		}
	}
	
	public FilmStock getFilmStock() {
		String val = mPrefs.getString("PB_FILM_STOCK", mContext.getResources().getStringArray(R.array.pref_entryvalues_PB_FILM_STOCK)[0]);
		FilmStock ans;
		try {
		    // Any stored name that is not a FilmStock constant reads as glossy.
		    ans = FilmStock.valueOf(val);
		} catch (IllegalArgumentException ex) {
		    ans = FilmStock.FilmStockGlossy;
		}
		return ans;
	}
	
	public void setFilmStock(FilmStock val) {
		FilmStock oldValue = getFilmStock();
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		
		prefsEditor.putString("PB_FILM_STOCK", val.name());
		
		prefsEditor.commit();
		if (oldValue != val) {
			setChanged();
			notifyObservers(Change.FilmStock);
		}
	}

	public FilmBorderColor getFilmBorderColor() {
		String val = mPrefs.getString("PB_FILM_BORDER_COLOR", mContext.getResources().getStringArray(R.array.pref_entryvalues_PB_FILM_STOCK)[0]);
		FilmBorderColor ans;
		try {
		    // Any stored name that is not a FilmBorderColor constant reads as black.
		    ans = FilmBorderColor.valueOf(val);
		} catch (IllegalArgumentException ex) {
		    ans = FilmBorderColor.FilmBorderColorBlack;
		}
		return ans;
	}
	
	public void setFilmBorderColor(FilmBorderColor val) {
		FilmBorderColor oldValue = getFilmBorderColor();
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		
		prefsEditor.putString("PB_FILM_BORDER_COLOR", val.name());
		
		prefsEditor.commit();
		if (oldValue != val) {
			setChanged();
			notifyObservers(Change.FilmBorderColor);
		}
	}
	
	public ShotDelay getShotDelay() {
		String val = mPrefs.getString("PB_SHOT_DELAY", mContext.getResources().getStringArray(R.array.pref_entryvalues_PB_FILM_STOCK)[0]);
		ShotDelay ans;
		try {
		    // Any stored name that is not a ShotDelay constant reads as two seconds.
		    ans = ShotDelay.valueOf(val);
		} catch (IllegalArgumentException ex) {
		    ans = ShotDelay.TwoSeconds;
		}
		return ans;
	}
	
	public void setShotDelay(ShotDelay val) {
		ShotDelay oldValue = getShotDelay();
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		
		prefsEditor.putString("PB_SHOT_DELAY", val.name());
		
		prefsEditor.commit();
		if (oldValue != val) {
			setChanged();
			notifyObservers(Change.ShotDelay);
		}
	}
	
	public List<CameraFlashAdapter.FlashMode> getSupportedFlashModes() {
		// Returns the held list itself, so changes a caller makes to it show up here without any
		// observer being notified.
		return mSupportedFlashModes;
	}
	
	public void setSupportedFlashModes(List<CameraFlashAdapter.FlashMode> modes) {
		// Notifies with Change.NumCameras on every call, even when the new list equals the old
		// one.
		setChanged();
		mSupportedFlashModes = modes;
		notifyObservers(Change.NumCameras);
	}
}
