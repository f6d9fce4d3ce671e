/*
 * Models a camera stack that opens one default camera and picks back or front by writing a
 * "camera-id" parameter (1 for back, 2 for front). Whether a front camera is offered comes from a
 * persisted flag, read when the support is built. The support and all of its wrappers share the
 * configurations map, and a wrapper replaces that map when a front camera fails. A failed front
 * camera also clears the persisted flag, so later supports offer only the back camera. Each
 * wrapper opens the camera lazily on first use and tracks whether the preview is running.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.fenvelix.projectbox.android.pocketbooth.PBApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SamsungCameraSupport implements CameraSupport {

    private static final String SAMSUNG_CAMERA_PREFS_NAME = "com.fenvelix.projectbox.android.pocketbooth.samsung_camera";
    private static final String PREF_NAME_HAS_FFC = "has_ffc";

    public static CameraSupport of() {
        return new SamsungCameraSupport();
    }

    /**
     * Opens the private preference file on the shared application's context; every read and write
     * of the front-camera flag goes through here.
     */
    private static SharedPreferences getSamsungPrefs() {
        PBApplication app = PBApplication.getSharedApplication();
        return app.getApplicationContext().getSharedPreferences(
                SAMSUNG_CAMERA_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    public static boolean getHasFrontCamera() {
        // Defaults to true, so a device is assumed to have a front camera until a failed attempt
        // stores false.
        return getSamsungPrefs().getBoolean(PREF_NAME_HAS_FFC, true);
    }

    private static void setHasFrontCamera(boolean hasone) {
        SharedPreferences prefs = getSamsungPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_NAME_HAS_FFC, hasone);
        // commit writes synchronously, so the flag is on disk before the caller throws its
        // exception.
        editor.commit();
    }

    /**
     * Not final: wrappers replace it with a copy that lacks a failed facing, and every later
     * lookup through this support sees the smaller map.
     */
    private Map<CameraFacing, ? extends CameraConfiguration> configurations;

    private SamsungCameraSupport() {
        HashMap<CameraFacing, CameraConfiguration> configs = Maps.newHashMap();
        configs.put(CameraFacing.CameraFacingBack, BasicCameraConfiguration.of(CameraFacing.CameraFacingBack, 90));
        if (getHasFrontCamera()) {
            configs.put(CameraFacing.CameraFacingFront, BasicCameraConfiguration.of(CameraFacing.CameraFacingFront, 0));
        }
        // Copied into an immutable map; later changes swap the whole map rather than editing it.
        this.configurations = ImmutableMap.copyOf(configs);
    }

    @Override
    public List<? extends CameraConfiguration> getSupportedConfigurations() {
        return ImmutableList.copyOf(configurations.values());
    }

    /**
     * Returns a new camera wrapper using Samsung's camera-id param
     */
    @Override
    public WrappedCamera newWrapperFor(Optional<CameraFacing> optFacing) {
        // With no facing requested, front is preferred when offered. For example, after a front
        // failure has removed it, an absent request resolves to back.
        CameraFacing facing;
        if (optFacing.isPresent()) {
            facing = optFacing.get();
        } else if (configurations.containsKey(CameraFacing.CameraFacingFront)) {
            facing = CameraFacing.CameraFacingFront;
        } else {
            facing = CameraFacing.CameraFacingBack;
        }
        CameraConfiguration config = configurations.get(facing);
        if (config == null) {
            // Reached when a facing is asked for explicitly but is not in the map, such as front
            // after it has been dropped.
            throw new UnsupportedCameraException("No such camera", facing);
        }
        return new SamsungWrappedCamera(config);
    }

    /**
     * Non-static inner class, so it reads and replaces the enclosing support's configurations
     * field directly.
     */
    class SamsungWrappedCamera implements WrappedCamera {
        private Camera camera;
        private final CameraConfiguration configuration;
        private boolean previewStarted;
        private Optional<Boolean> hasCameraId = Optional.absent();
        private boolean loggedCameraOpen = false;

        public SamsungWrappedCamera(CameraConfiguration configuration) {
            this.configuration = configuration;
        }

        @Override
        public CameraConfiguration getConfiguration() {
            return configuration;
        }

        @Override
        public Camera getCamera() {
            // The camera opens only once per wrapper; later calls return it until release clears
            // the field.
            if (camera == null) {
                previewStarted = false;
                camera = Camera.open();
                int cameraId;
                if (configuration.getFacing() == CameraFacing.CameraFacingBack) {
                    cameraId = 1;
                } else {
                    cameraId = 2;
                }

                // check if the camera-id parameter is available; if it is, set it. If not and the
                // front camera is wanted, throw an exception.
                Camera.Parameters newParams = camera.getParameters();
                String cameraIdValue = newParams.get("camera-id");
                hasCameraId = Optional.of(cameraIdValue != null);
                // Back (id 1) always writes the parameter, even when the device did not report it.
                // Front (id 2) needs the parameter to exist. For example, a front request on a
                // device whose parameters lack "camera-id" takes the else branch.
                if (cameraIdValue != null || cameraId == 1) {
                    newParams.set("camera-id", cameraId);
                    camera.setParameters(newParams);
                } else {
                    // uhh, no camera ID & we want front camera (2). Disable front camera and abort
                    HashMap<CameraFacing,? extends CameraConfiguration> ccmap = Maps.newHashMap(configurations);
                    if (ccmap.remove(configuration.getFacing()) != null) {
                        // that was removed, so store the cache
                        configurations = ImmutableMap.copyOf(ccmap);
                    }
                    // Although the camera is released and the field is cleared before the throw,
                    // the support stays usable for back cameras, and new supports read the stored
                    // false.
                    setHasFrontCamera(false);
                    camera.release();
                    camera = null;
                    throw new UnsupportedCameraException(configuration.getFacing());
                }
            }
            return camera;
        }

        @Override
        public void release() {
            if (camera != null) {
                if (previewStarted) {
                    stopPreview();
                }
                camera.release();
                camera = null;
            }
        }

        @Override
        public void startPreview() {
            if (previewStarted) {
                Log.w("Pocketbooth", "Attempt to call Camera.startPreview() while preview already started");
                return;
            }
            String hasCameraId;
            if (this.hasCameraId.isPresent()) {
                if (this.hasCameraId.get())
                    hasCameraId = "Yes";
                else
                    hasCameraId = "No";
            } else {
                // The label is computed before getCamera runs, so on a wrapper's first preview it
                // reads Unknown unless getCamera was called earlier.
                hasCameraId = "Unknown";
            }
            Camera cam = getCamera();
            try {
                cam.startPreview();
            } catch (RuntimeException re) {
                // starting the preview failed: drop this camera's configuration
                HashMap<CameraFacing,? extends CameraConfiguration> ccmap = Maps.newHashMap(configurations);
                ccmap.remove(configuration.getFacing());
                configurations = ImmutableMap.copyOf(ccmap);

                // The typed exception is thrown only the first time the stored flag is still true.
                // Once it is false, the original runtime error propagates unchanged.
                if (getHasFrontCamera()) {
                    setHasFrontCamera(false);
                    if (this.hasCameraId.isPresent()) {
                        if (this.hasCameraId.get()) {
                            // This is reported only when the camera-id parameter existed, meaning
                            // the device claimed the parameter yet the preview still failed.
                            PBApplication.getSharedApplication().getFlurryManager().logSamsungHasNoFrontCamera();
                        }
                    }
                    throw new UnsupportedCameraException(configuration.getFacing());
                } else {
                    throw re;
                }
            }
            // The open event is logged at most once per wrapper, on the first preview that
            // succeeds.
            if (!loggedCameraOpen) {
                HashMap<String, String> extras = Maps.newHashMap();
                extras.put("camera-id param available", hasCameraId);
                PBApplication.getSharedApplication().getFlurryManager().logCameraOpen("Samsung/Generic", configuration.getFacing(), Optional.of(extras));
                loggedCameraOpen = true;
            }
            // The flag is set only after startPreview returns, so a throwing start leaves it
            // false.
            previewStarted = true;
        }

        @Override
        public void stopPreview() {
            if (previewStarted) {
                previewStarted = false;
                // The flag is cleared first, so a throwing stopPreview still leaves the wrapper
                // marked as stopped.
                getCamera().stopPreview();
            } else {
                Log.w("Pocketbooth", "Attempt to call Camera.stopPreview() while preview not started");
            }
        }

        @Override
        public boolean grabsPreviewFrames() {
            return configuration.getFacing() == CameraFacing.CameraFacingFront;
        }

        @Override
        public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg, Camera.PreviewCallback preview) {
            if (previewStarted) {
                // Back uses a real capture, which ends the preview, so the flag is cleared and the
                // caller must restart the preview. Front keeps the preview running and delivers
                // the next frame to the preview callback, in line with grabsPreviewFrames.
                if (configuration.getFacing() == CameraFacing.CameraFacingBack) {
                    /* back camera: use takePicture() */
                    previewStarted = false;
                    getCamera().takePicture(shutter, raw, jpeg);
                } else {
                    /* front camera: grab the next preview frame */
                    getCamera().setOneShotPreviewCallback(preview);
                }
            } else {
                Log.w("Pocketbooth", "Attempt to call Camera.takePicture when preview not started");
            }
        }
    }
}
