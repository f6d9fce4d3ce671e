/*
 * Lazy-open camera wrapper with the same preview-state tracking as the platform version, but it
 * picks the open call by facing: the default Camera.open for back, a static method invoked
 * reflectively for front. Opening fails with UnsupportedCameraException when no front method is
 * held or the invocation throws a checked reflection error.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

import android.hardware.Camera;
import android.util.Log;

import com.google.common.base.Optional;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OpenableWrappedCamera implements WrappedCamera {
  private final Optional<Method> frontCameraOpenMethod;
  private Optional<Camera> camera = Optional.absent();
  private final CameraConfiguration cameraConfiguration;
  private boolean previewStarted;
  
  public OpenableWrappedCamera(CameraConfiguration config, Optional<Method> frontCameraOpenMethod) {
    this.cameraConfiguration = config;
    this.frontCameraOpenMethod = frontCameraOpenMethod;
  }
  
  public CameraConfiguration getConfiguration() {
    return cameraConfiguration;
  }

  /**
   * Opening resets the preview flag, since a newly opened camera has no preview running.
   */
  public Camera getCamera() {
    if (!camera.isPresent()) {
      previewStarted = false;
      Camera camera = null;
      if (cameraConfiguration.getFacing() == CameraFacing.CameraFacingFront) {
        if (!frontCameraOpenMethod.isPresent()) throw new UnsupportedCameraException("No front-camera open method", cameraConfiguration.getFacing());

        // The front camera is opened through a static, vendor-specific method found by reflection.
        Method method = frontCameraOpenMethod.get();
        // Built ahead so both reflection catch paths throw the same exception with the method in
        // its message; runtime errors from invoke pass through unchanged.
        UnsupportedCameraException uce = new UnsupportedCameraException("Couldn't invoke open-camera method: " + method, cameraConfiguration.getFacing()); 
        try {
          camera = (Camera) method.invoke(null);
        } catch (IllegalAccessException e) {
          e.printStackTrace();
          throw uce;
        } catch (InvocationTargetException e) {
          e.printStackTrace();
          throw uce;
        }
      } else {
        // With no argument, the platform opens its default back-facing camera.
        camera = Camera.open();
      }
      
      this.camera = Optional.of(camera);
    }
    
    return camera.get();
  }

  /**
   * Unlike the platform wrapper, a release with no open camera is silently ignored.
   */
  public void release() {
    if (camera.isPresent()) {
      if (previewStarted) stopPreview();
      camera.get().release();
      camera = Optional.absent();
    }
  }

  public void startPreview() {
    if (!previewStarted) {
      // The camera is opened first, since opening resets the flag.
      Camera opened = getCamera();
      previewStarted = true;
      opened.startPreview();
    } else {
      Log.w("Pocketbooth", "Attempt to call Camera.startPreview() while preview already started");
    }
  }

  public void stopPreview() {
    if (previewStarted) {
      previewStarted = false;
      getCamera().stopPreview();
    } else {
      Log.w("Pocketbooth", "Attempt to call Camera.stopPreview() while preview not started");
    }
  }

  /**
   * Clears the flag since the platform stops the preview after a capture; startPreview must be
   * called before the next picture.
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
