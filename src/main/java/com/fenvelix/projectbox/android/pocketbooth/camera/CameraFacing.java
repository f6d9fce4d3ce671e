/*
 * Names the two camera directions, used as map keys by the camera supports.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

public enum CameraFacing {
  CameraFacingBack,
  CameraFacingFront;
}
