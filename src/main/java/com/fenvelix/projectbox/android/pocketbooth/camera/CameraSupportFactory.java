/*
 * Picks one camera backend for the running device: the platform multi-camera support on API level
 * 9 or later, otherwise the first vendor backend whose front camera is detected.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

import android.os.Build;

public class CameraSupportFactory {
  public static CameraSupport getCameraSupport() {
    // The SDK string is parsed as an int; below Gingerbread the checks run in order HTC, Motorola,
    // Sprint, Switchable, with Samsung taken when none of them finds a front camera.
    return Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD
        ? new GingerbreadCameraSupport()
        : HTCCameraSupport.hasFrontCamera() ? HTCCameraSupport.of()
            : MotorolaCameraSupport.hasFrontCamera() ? MotorolaCameraSupport.of()
                : SprintCameraSupport.hasFrontCamera() ? SprintCameraSupport.of()
                : SwitchableCameraSupport.hasFrontCamera() ? SwitchableCameraSupport.of()
                    : SamsungCameraSupport.of();
  }
  
  /**
   * Builds a full camera support just to count its configurations.
   */
  public static int getNumberOfCameras() {
    return getCameraSupport()
        .getSupportedConfigurations()
        .size();
  }
}
