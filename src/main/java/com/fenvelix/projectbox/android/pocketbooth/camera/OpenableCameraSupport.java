/*
 * Camera backend where the front camera is opened by a vendor method found through reflection and
 * the back camera by the default open call. The constructor repeats the method lookup and
 * registers the front configuration only when it succeeds; newWrapperFor logs the open and hands
 * the stored configuration and method to an OpenableWrappedCamera.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.fenvelix.projectbox.android.pocketbooth.PBApplication;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenableCameraSupport implements CameraSupport {
  private final Optional<Method> ffcOpenMethod;
  private final Map<CameraFacing, ? extends CameraConfiguration> configurations;
  
  /**
   * True when the named class declares a no-argument method of that name, without building a
   * support.
   */
  public static boolean hasFrontCamera(String cn, String mn) {
    Method m = CameraUtilities.findMethod(cn, mn);
  
    return m != null;
  }
  
  public static CameraSupport of(String cn, String mn, CameraConfiguration backCameraConfig, CameraConfiguration frontCameraConfig) {
    return new OpenableCameraSupport(cn, mn, backCameraConfig, frontCameraConfig);
  }
  
  private OpenableCameraSupport(String cn, String mn, CameraConfiguration backCameraConfig, CameraConfiguration frontCameraConfig) {
    Method m = CameraUtilities.findMethod(cn, mn);
    
    HashMap<CameraFacing, CameraConfiguration> result = new HashMap<CameraFacing, CameraConfiguration>();
    result.put(CameraFacing.CameraFacingBack, backCameraConfig);
    
    if (m == null) {
      ffcOpenMethod = Optional.absent();
    } else {
      ffcOpenMethod = Optional.of(m);
      
      result.put(CameraFacing.CameraFacingFront, frontCameraConfig);
    }
    
    // Copied into an immutable map, so its one or two entries are fixed after construction.
    configurations = ImmutableMap.copyOf(result);
  }
  
  public List<? extends CameraConfiguration> getSupportedConfigurations() {
    return ImmutableList.copyOf(configurations.values());
  }

  /**
   * The facing must be present, since get is called on it; the extras record the reflected method
   * as Class.method, for example android.hardware.HtcFrontFacingCamera.getCamera for the HTC
   * backend.
   */
  public WrappedCamera newWrapperFor(Optional<CameraFacing> facing) {
    HashMap<String, String> extras = new HashMap<String, String>();
    if (ffcOpenMethod.isPresent()) {
      extras.put("Method", ffcOpenMethod.get().getDeclaringClass().getName() + "." + ffcOpenMethod.get().getName());
    }
    PBApplication.getSharedApplication().getFlurryManager().logCameraOpen("Reflection: openable", facing.get(), Optional.<Map<String, String>> of(extras));
    
    return new OpenableWrappedCamera(configurations.get(facing.get()), ffcOpenMethod);
  }
}
