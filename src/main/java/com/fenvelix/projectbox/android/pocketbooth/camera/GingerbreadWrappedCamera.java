/*
 * Wraps one platform camera, opened lazily by index on first use, and tracks a preview-started
 * flag so start, stop, take-picture and release act only in a matching state and otherwise log a
 * warning. Callers reach the raw camera through getCamera; release stops a running preview before
 * freeing the hardware.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.util.Log;

import com.google.common.base.Optional;

@TargetApi(9)
public class GingerbreadWrappedCamera implements WrappedCamera {
  private Optional<Camera> camera = Optional.absent();
  private GingerbreadCameraConfiguration cameraConfiguration;
  private boolean previewStarted;
  
  public GingerbreadWrappedCamera(GingerbreadCameraConfiguration config) {
    this.cameraConfiguration = config;
  }

  public CameraConfiguration getConfiguration() {
    return cameraConfiguration;
  }

  /**
   * If Camera.open throws, the field stays absent and the next call tries again.
   */
  public Camera getCamera() {
    if (!camera.isPresent()) {
      previewStarted = false;
      camera = Optional.of(Camera.open(cameraConfiguration.getCameraId()));
    }
    
    return camera.get();
  }

  public void release() {
    if (camera.isPresent()) {
      if (previewStarted) stopPreview();
      camera.get().release();
      camera = Optional.absent();
    } else {
      Log.w("Pocketbooth", "Attempt to call Camera.release() with no camera");
    }
  }

  public void startPreview() {
    if (!previewStarted) {
      // The camera is opened first, since opening resets the flag. The flag is set before the
      // call. If startPreview throws, the flag still says started.
      Camera opened = getCamera();
      previewStarted = true;
      opened.startPreview();
    } else {
      Log.w("Pocketbooth", "Attempt to call Camera.startPreview() while preview already started");
    }
  }

  /**
   * The flag is cleared before the call; while it is set the camera is open, so getCamera here
   * returns the existing one.
   */
  public void stopPreview() {
    if (previewStarted) {
      previewStarted = false;
      getCamera().stopPreview();
    } else {
      Log.w("Pocketbooth", "Attempt to call Camera.stopPreview() while preview not started");
    }
  }

  /**
   * The flag is cleared because the platform stops the preview after a capture, so startPreview is
   * needed again before the next shot.
   */
  public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg, Camera.PreviewCallback preview) {
    if (previewStarted) {
      previewStarted = false;
      getCamera().takePicture(shutter, raw, jpeg);
    } else {
      Log.w("Pocketbooth", "Attempt to call Camera.takePicture when preview not started");
    }
  }

  public boolean grabsPreviewFrames() {
    return false;
  }
}
