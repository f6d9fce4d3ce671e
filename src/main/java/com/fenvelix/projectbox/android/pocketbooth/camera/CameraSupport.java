/*
 * Contract for a device camera backend: list its configurations and create a wrapped camera,
 * optionally for a requested facing.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

import com.google.common.base.Optional;

import java.util.List;

public interface CameraSupport {
  List<? extends CameraConfiguration> getSupportedConfigurations();
  
  WrappedCamera newWrapperFor(Optional<CameraFacing> facing);  
}
