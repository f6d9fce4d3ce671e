package com.fenvelix.projectbox.android.pocketbooth.camera;

/**
 * Describes one camera: which way it faces and how far to rotate its frames.
 */
public interface CameraConfiguration {
  /**
   * Each supported configuration has a different facing.
   */
  CameraFacing getFacing();
  
  /**
   * Degrees of clockwise rotation to align camera with the preview canvas.
   */
  int getPreviewOrientationDegrees();
  
  /**
   * Degrees of clockwise rotation to align camera with pictures taken in the expected
   * orientation.
   */
  int getPictureOrientationDegrees();
}
