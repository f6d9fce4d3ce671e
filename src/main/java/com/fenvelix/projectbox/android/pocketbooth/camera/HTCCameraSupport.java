/*
 * Reflective backend for handsets whose named class has a static no-argument front camera getter;
 * the back camera rotates 90 for both uses, the front 270 for preview but 90 for pictures.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

public class HTCCameraSupport {
  private static String FRONT_CAMERA_CLASS = "android.hardware.HtcFrontFacingCamera";
  private static String FRONT_CAMERA_METHOD = "getCamera";
  
  public static boolean hasFrontCamera() {
    return OpenableCameraSupport.hasFrontCamera(FRONT_CAMERA_CLASS, FRONT_CAMERA_METHOD);
  }
  
  public static CameraSupport of() {
    return OpenableCameraSupport.of(
        FRONT_CAMERA_CLASS,
        FRONT_CAMERA_METHOD,
        BasicCameraConfiguration.of(CameraFacing.CameraFacingBack, 90, 90),
        BasicCameraConfiguration.of(CameraFacing.CameraFacingFront, 270, 90));
  }
}
