/*
 * Enumerates the device's cameras through the platform camera info calls once, at construction,
 * keeping at most one configuration per facing. newWrapperFor picks a configuration from that
 * fixed map, logs the open to the analytics manager, and returns a wrapper whose hardware is
 * opened later, on first use.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.fenvelix.projectbox.android.pocketbooth.PBApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(9)
public class GingerbreadCameraSupport implements CameraSupport {
  private final Map<CameraFacing, GingerbreadCameraConfiguration> supportedConfigurations;
  
  public GingerbreadCameraSupport() {
    this.supportedConfigurations = getSupportedCameras();
  }
  
  /**
   * Builds a fresh immutable copy on each call, in the map's iteration order.
   */
  public List<? extends CameraConfiguration> getSupportedConfigurations() {
    return ImmutableList.copyOf(supportedConfigurations.values());
  }

  /**
   * Throws a RuntimeException when no camera was found and UnsupportedCameraException when the
   * requested facing has no entry; with no facing requested it takes whichever configuration the
   * map iterates first.
   */
  public WrappedCamera newWrapperFor(Optional<CameraFacing> facing) {
    GingerbreadCameraConfiguration config = null;
    if (supportedConfigurations.size() == 0) {
      throw new RuntimeException("No cameras in this device");
    } else {
      if (facing.isPresent()) {
        GingerbreadCameraConfiguration fetchedConfig = supportedConfigurations.get(facing.get());
        if (fetchedConfig == null) {
          throw new UnsupportedCameraException(facing.get());
        }
        config = fetchedConfig;
      } else {
        config = supportedConfigurations.values().iterator().next();
      }
    }
    
    PBApplication.getSharedApplication().getFlurryManager().logCameraOpen("Gingerbread", config.getFacing(), Optional.<Map<String, String>> absent());
    return new GingerbreadWrappedCamera(config);
  }

  private static Map<CameraFacing, GingerbreadCameraConfiguration> getSupportedCameras() {
    HashMap<CameraFacing, GingerbreadCameraConfiguration> cameras = new HashMap<CameraFacing, GingerbreadCameraConfiguration>();

    Camera.CameraInfo info = new Camera.CameraInfo();
    int numCameras = Camera.getNumberOfCameras();
    for (int i = 0; i < numCameras; ++i) {
      Camera.getCameraInfo(i, info);

      // Any facing value other than back is treated as front.
      CameraFacing facing = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
          ? CameraFacing.CameraFacingBack : CameraFacing.CameraFacingFront;

      // First camera per facing wins: with backs at index 0 and 2 and a front at 1, index 2 is
      // never used.
      if (!cameras.containsKey(facing)) {
        cameras.put(facing, new GingerbreadCameraConfiguration(facing, i, info.orientation));
      }
    }

    return Collections.unmodifiableMap(cameras);
  }
}
