/*
 * Wraps the default camera and turns it into the front camera by invoking a reflected switch
 * method right after opening. The camera opens lazily and stays held until release. A boolean
 * tracks the preview state, which guards against starting or stopping the preview twice. Pictures
 * are always taken with a real capture, never from preview frames.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

import android.hardware.Camera;
import android.util.Log;

import com.google.common.base.Optional;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SwitchableWrappedCamera implements WrappedCamera {

    /**
     * Absent until getCamera succeeds; release makes it absent again.
     */
    private Optional<Camera> camera = Optional.absent();
    private final CameraConfiguration cameraConfiguration;

    private final Optional<Method> frontCameraSwitchMethod;
    private boolean previewStarted;

    public SwitchableWrappedCamera(CameraConfiguration config, Optional<Method> frontCameraSwitchMethod) {
        this.cameraConfiguration = config;
        this.frontCameraSwitchMethod = frontCameraSwitchMethod;
    }

    @Override
    public CameraConfiguration getConfiguration() {
        return cameraConfiguration;
    }

    @Override
    public Camera getCamera() {
        // If opening or switching fails, the field stays absent, so the next call retries from
        // scratch.
        if (!camera.isPresent()) {
            previewStarted = false;
            Camera openedCamera = Camera.open();
            if (cameraConfiguration.getFacing() == CameraFacing.CameraFacingFront) {
                if (!frontCameraSwitchMethod.isPresent()) {
                    // The opened camera is released before each throw, so a failed front open does
                    // not keep the device held.
                    openedCamera.release();
                    throw new UnsupportedCameraException("No front-camera open method", cameraConfiguration.getFacing());
                }
                Method frontCamera = frontCameraSwitchMethod.get();
                // Built ahead of the try so that both catch branches throw the same message.
                UnsupportedCameraException uce = new UnsupportedCameraException("Couldn't invoke open-camera method: " + frontCamera, cameraConfiguration.getFacing());
                try {
                    // The method takes no argument, as findSwitchMethod looks it up; it is invoked
                    // on the camera just opened.
                    frontCamera.invoke(openedCamera);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    openedCamera.release();
                    throw uce;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    openedCamera.release();
                    throw uce;
                }
            }
            // The camera is stored only after any switch succeeds; for back, it is stored right
            // after opening.
            camera = Optional.of(openedCamera);
        }
        return camera.get();
    }

    @Override
    public void release() {
        if (camera.isPresent()) {
            if (previewStarted) {
                // The preview is stopped before the camera is released, which also resets the
                // flag.
                stopPreview();
            }
            camera.get().release();
            camera = Optional.absent();
        }
    }

    @Override
    public void startPreview() {
        if (!previewStarted) {
            // The camera is opened first, since opening resets the flag. The flag is set before
            // the call, so a throwing startPreview leaves it true.
            Camera opened = getCamera();
            previewStarted = true;
            opened.startPreview();
        } else {
            Log.w("Pocketbooth", "Attempt to call Camera.startPreview() while preview already started");
        }
    }

    @Override
    public void stopPreview() {
        if (previewStarted) {
            // The flag is cleared before the call, so a failing stopPreview still leaves the
            // wrapper marked as stopped.
            previewStarted = false;
            getCamera().stopPreview();
        } else {
            Log.w("Pocketbooth", "Attempt to call Camera.stopPreview() while preview not started");
        }
    }

    @Override
    public boolean grabsPreviewFrames() {
        // Always false, so takePicture never uses the preview callback.
        return false;
    }

    @Override
    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg, Camera.PreviewCallback preview) {
        if (previewStarted) {
            // Capturing ends the preview, so the flag is cleared and the caller must call
            // startPreview again before the next picture.
            previewStarted = false;
            getCamera().takePicture(shutter, raw, jpeg);
        } else {
            Log.w("Pocketbooth", "Attempt to call Camera.takePicture when preview not started");
        }
    }
}
