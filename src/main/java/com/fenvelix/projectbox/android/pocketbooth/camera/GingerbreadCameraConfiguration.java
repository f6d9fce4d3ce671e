/*
 * Pairs a facing with the platform camera index and the sensor orientation reported for it; that
 * one angle serves for both preview and picture rotation.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

public class GingerbreadCameraConfiguration implements CameraConfiguration {
  private final CameraFacing facing;
  private final int cameraId;
  private final int orientationDegrees;
  
  public GingerbreadCameraConfiguration(CameraFacing facing, int cameraId, int orientationDegrees) {
    this.facing = facing;
    this.cameraId = cameraId;
    this.orientationDegrees = orientationDegrees;
  }

  public CameraFacing getFacing() {
    return facing;
  }

  public int getPreviewOrientationDegrees() {
    return orientationDegrees;
  }
  
  public int getPictureOrientationDegrees() {
    return getPreviewOrientationDegrees();
  }
  
  /**
   * Index passed to Camera.open when the wrapper opens the camera.
   */
  public int getCameraId() {
    return cameraId;
  }
}
