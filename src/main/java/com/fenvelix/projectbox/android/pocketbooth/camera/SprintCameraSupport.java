/*
 * Builds a camera support whose front camera comes from a named external class and method, handing
 * both the presence check and construction to OpenableCameraSupport with one back and one front
 * configuration.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

public class SprintCameraSupport {

    private static String FRONT_CAMERA_CLASS = "com.sprint.hardware.twinCamDevice.FrontFacingCamera";
    private static String FRONT_CAMERA_METHOD = "getFrontFacingCamera";

    public static boolean hasFrontCamera() {
        return OpenableCameraSupport.hasFrontCamera(FRONT_CAMERA_CLASS, FRONT_CAMERA_METHOD);
    }

    public static CameraSupport of() {
        return OpenableCameraSupport.of(FRONT_CAMERA_CLASS, FRONT_CAMERA_METHOD,
                BasicCameraConfiguration.of(CameraFacing.CameraFacingBack, 90, 90),
                BasicCameraConfiguration.of(CameraFacing.CameraFacingFront, 0, 0));
    }
}
