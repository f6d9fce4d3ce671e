/*
 * Holds a camera facing plus separate preview and picture rotations in final fields, built only
 * through the static factories.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

public class BasicCameraConfiguration implements CameraConfiguration {
  private final CameraFacing facing;
  private final int previewOrientation;
  private final int pictureOrientation;

  public static BasicCameraConfiguration of(CameraFacing facing, int previewOrientation, int pictureOrientation) {
    return new BasicCameraConfiguration(facing, previewOrientation, pictureOrientation);
  }
  
  /**
   * Single-angle shortcut: of(CameraFacing.CameraFacingBack, 90) yields preview 90 and picture 90.
   */
  public static CameraConfiguration of(CameraFacing facing, int orientationDegrees) {
    return of(facing, orientationDegrees, orientationDegrees);
  }

  /**
   * Private, so the of factories are the only way in; no range check is made, so any int degrees
   * are kept as given.
   */
  private BasicCameraConfiguration(CameraFacing facing, int previewOrientation, int pictureOrientation) {
    this.previewOrientation = previewOrientation;
    this.pictureOrientation = pictureOrientation;
    this.facing = facing;
  }

  public CameraFacing getFacing() {
    return facing;
  }
  public int getPreviewOrientationDegrees() {
    return previewOrientation;
  }
  public int getPictureOrientationDegrees() {
    return pictureOrientation;
  }  
}
