/*
 * Reflective backend for handsets whose named class has a static no-argument front camera getter;
 * the back camera rotates 90 and the front 270, each the same for preview and pictures.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

public class MotorolaCameraSupport {
  private static String FRONT_CAMERA_CLASS = "com.motorola.hardware.frontcamera.FrontCamera";
  private static String FRONT_CAMERA_METHOD = "getFrontCamera";

  public static boolean hasFrontCamera() {
    return OpenableCameraSupport.hasFrontCamera(FRONT_CAMERA_CLASS, FRONT_CAMERA_METHOD);
  }
  
  public static CameraSupport of() {
    return OpenableCameraSupport.of(
        FRONT_CAMERA_CLASS,
        FRONT_CAMERA_METHOD,
        BasicCameraConfiguration.of(CameraFacing.CameraFacingBack, 90, 90),
        BasicCameraConfiguration.of(CameraFacing.CameraFacingFront, 270, 270));
  }
}
