/*
 * Sends analytics events through FlurryAgent. startFlurry configures the agent with the
 * application and key, and each log method then builds a string map of event parameters and sends
 * a named event. Most of these maps are merged with the device model, manufacturer and product.
 * Every log method runs inside safeRun, so an exception becomes an error report instead of
 * reaching the caller. The picture and image-processing methods start timed events and return a
 * Runnable that the caller must run to end them.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraFacing;
import com.fenvelix.projectbox.android.pocketbooth.camera.WrappedCamera;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class FlurryManager {

	private static final String FLURRY_API_KEY_PROD = "YOUR_FLURRY_API_KEY";

	public static final String EVENT_NAME_APP_CREATED =                           "Application started";
	public static final String EVENT_NAME_CAMERA_OPEN =                           "Camera opened";
	public static final String EVENT_NAME_SAMSUNG_NO_FFC =                        "camera-id present but FFC absent";
	public static final String EVENT_NAME_PROCESS_IMAGES =                        "Process images";
	public static final String EVENT_NAME_TAKE_PICTURE =                          "Take picture";
	public static final String EVENT_PARAM_CAMERA_FACING =                        "Camera facing";
	public static final String EVENT_PARAM_CAMERA_SUPPORT_NAME =                  "Camera type";
	public static final String EVENT_PARAM_DEVICE_MODEL =                         "Device model";
	public static final String EVENT_PARAM_DEVICE_MANUFACTURER =                  "Device manufacturer";
	public static final String EVENT_PARAM_DEVICE_PRODUCT =                       "Device product";
	public static final String EVENT_PARAM_USING_PREVIEW_FRAME =                  "Using preview frame";

	private boolean isDebug = false;
	/**
	 * Guards logApplicationCreated so each FlurryManager instance sends the app-created event at
	 * most once.
	 */
	private boolean loggedApplicationCreated = false;

	/**
	 * Call this before the log methods so the agent has the application and key. The isDebug
	 * argument turns on the agent's own log output.
	 */
	public void startFlurry(Application app, boolean isDebug) {
		this.isDebug = isDebug;
		new FlurryAgent.Builder()
				.withLogEnabled(isDebug)
				.build(app, getFlurryAPIKey());
	}

	private String getFlurryAPIKey() {
		return FLURRY_API_KEY_PROD;
	}

	/**
	 * Runs a logging callable and catches any Throwable, Errors included, reporting it to the
	 * agent as a Log failed error. On failure it returns null, so the Runnable-returning log
	 * methods can hand null back to their callers.
	 */
	private static <T> T safeRun( Callable<T> callable ) {
		T returnVal = null;
		try {
			returnVal = callable.call();
		} catch (Throwable e) {
			FlurryAgent.onError(
					"Log failed",
					"safeRun() failed to perform a logging event.",
					FlurryManager.class.getName() );
		}
		return returnVal;
	}

	/**
	 * Builds an immutable three-entry map from the Build fields on each call; it is merged into
	 * most events.
	 */
	private static Map<String,String> getDeviceParameters() {
		return ImmutableMap.of(
				EVENT_PARAM_DEVICE_MODEL,        Build.MODEL,
				EVENT_PARAM_DEVICE_MANUFACTURER, Build.MANUFACTURER,
				EVENT_PARAM_DEVICE_PRODUCT,      Build.PRODUCT
		);
	}

	public void logCameraOpen(final String cameraSupportName,
			          final CameraFacing facing,
					  final Optional<Map<String,String>> extraParams) {
		safeRun( new Callable<Void>() {
			@Override
			public Void call() {
				// Extra parameters go in first, so the facing, type and device keys written after
				// them win on a clash. For example, an extra Camera facing entry is replaced by
				// facing.name(). An absent Optional adds nothing, while a null one throws here and
				// is reported by safeRun.
				HashMap<String, String> params = new HashMap<>();
				if (extraParams.isPresent()) {
					params.putAll(extraParams.get());
				}
				params.put(EVENT_PARAM_CAMERA_FACING, facing.name());
				params.put(EVENT_PARAM_CAMERA_SUPPORT_NAME, cameraSupportName);
				params.putAll(getDeviceParameters());
				FlurryAgent.logEvent(EVENT_NAME_CAMERA_OPEN, params);
				return null;
			}
		} );
	}

	public void logSamsungHasNoFrontCamera() {
		safeRun( new Callable<Void>() {
			@Override
			public Void call() {
				FlurryAgent.logEvent(EVENT_NAME_SAMSUNG_NO_FFC, getDeviceParameters());
				return null;
			}
		} );
	}

	/**
	 * Returns a Runnable that ends the timed Process images event, or null if starting the event
	 * failed.
	 */
	public Runnable logStartImageProcessing( final ImageProcessor.StripConfig stripConfig ) {
		return safeRun( new Callable<Runnable>() {
			@Override
			public Runnable call() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("PB_FILM_BORDER_COLOR", stripConfig.PB_FILM_BORDER_COLOR);
				params.put("PB_FILM_STOCK", stripConfig.PB_FILM_STOCK);
				params.put("PB_FRAME_FORMAT", stripConfig.PB_FRAME_FORMAT);
				params.put("PB_PHOTO_TONE", stripConfig.PB_PHOTO_TONE);
				// Passing true makes this a timed event, which stays open until endTimedEvent is
				// called with the same name.
				FlurryAgent.logEvent(EVENT_NAME_PROCESS_IMAGES, params, true);

				// Ends the timed event once, however often it is run
				return new Runnable() {
					private boolean ran = false;
					@Override
					public void run() {
						if (!ran) {
							FlurryAgent.endTimedEvent(EVENT_NAME_PROCESS_IMAGES);
							ran = true;
						}
					}
				};
			}
		} );
	}

	public Runnable logStartTakePicture( final WrappedCamera cam ) {
		return safeRun( new Callable<Runnable>() {
			@Override
			public Runnable call() {
				Map<String,String> params = new HashMap<String, String>();
				// Facing comes from the camera's configuration. The preview-frame parameter
				// records Yes or No depending on grabsPreviewFrames.
				params.put(FlurryManager.EVENT_PARAM_CAMERA_FACING, cam.getConfiguration().getFacing().name());
				params.put(FlurryManager.EVENT_PARAM_USING_PREVIEW_FRAME, cam.grabsPreviewFrames() ? "Yes" : "No" );
				params.putAll(FlurryManager.getDeviceParameters());
				FlurryAgent.logEvent(EVENT_NAME_TAKE_PICTURE, params, true);
				return new Runnable() {
					private boolean ran = false;
					@Override
					public void run() {
						if (!ran) {
							FlurryAgent.endTimedEvent(EVENT_NAME_TAKE_PICTURE);
							ran = true;
						}
					}
				};
			}
		} );
	}

	public void logApplicationCreated( final Context appContext ) {
		safeRun( new Callable<Void>() {
			@Override
			public Void call() {
				// The flag is set before any data is gathered, so if this attempt throws and
				// safeRun swallows it, the event is not retried.
				if (!loggedApplicationCreated) {
					loggedApplicationCreated = true;
					HashMap<String, String> params = new HashMap<>();
					PackageManager pm = appContext.getPackageManager();
					String pName = appContext.getPackageName();
					params.put("Package name", pName);
					try {
						PackageInfo pinfo = pm.getPackageInfo(pName, 0);
						params.put("Version code", Integer.toString(pinfo.versionCode));
						params.put("Version name", pinfo.versionName);

						// These defaults stay in the event when application info is missing or the
						// description lookup fails.
						String appLabel = "Unknown";
						String description = "Unknown";
						params.put("VC description", "0");
						if (pinfo.applicationInfo != null) {
							String lbl = pm.getApplicationLabel(pinfo.applicationInfo).toString();
							if (lbl != null) appLabel = lbl;

							// A zero descriptionRes means no description resource was declared, so
							// the lookup is skipped.
							if (pinfo.applicationInfo.descriptionRes != 0) {
								try {
									description = appContext.getResources().getString(pinfo.applicationInfo.descriptionRes);
								} catch (Exception e) {
									// nop
								}
							}
						}
						params.put("App label", appLabel);
						params.put("App description", description);
					} catch (PackageManager.NameNotFoundException e) {
						// If the package lookup fails, the event is still sent with just the
						// package name, this marker and the device parameters.
						params.put("Package name missing", "Yes");
						e.printStackTrace();
					}
					params.putAll(getDeviceParameters());
					FlurryAgent.logEvent(EVENT_NAME_APP_CREATED, params);
				}
				return null;
			}
		} );
	}
}
