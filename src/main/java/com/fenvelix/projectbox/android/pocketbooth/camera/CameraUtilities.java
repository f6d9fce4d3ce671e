/*
 * Static helpers for reflective method lookup and for choosing a size by aspect ratio from plain
 * width and height pairs.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

import android.hardware.Camera;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class CameraUtilities {  
  /**
   * Looks up a declared method that takes no parameters; any failure, such as a missing class or
   * method, is swallowed and gives null, which callers read as no support.
   */
  public static Method findMethod(String cn, String name) {
    Method m = null;

    try {
      m = Class.forName(cn).getDeclaredMethod(name);
    } catch (Exception ignore) {}
    
    return m;
  }
  
  public static class CameraSize {
    public final int width;
    public final int height;
    
    public CameraSize(int width, int height) {
      this.width = width;
      this.height = height;
    }
    
    public static CameraSize of(Camera.Size cameraSize) {
      return new CameraSize(cameraSize.width, cameraSize.height);
    }
  }
  
  /**
   * Returns the largest-area size whose width/height differs from aspectRatio by strictly less
   * than tolerance, or null when none qualifies; for 4/3 with tolerance 0.01, sizes 640x480,
   * 1280x720 and 1024x768 give 1024x768, and on equal area the first one seen wins.
   */
  public static CameraSize findSizeForAspect(Collection<CameraSize> supportedSizes, float aspectRatio, float tolerance) {
    // The test is strict, so a zero tolerance would reject even an exact match; 0.0001 still lets
    // a diff of 0 pass.
    if (tolerance == 0) tolerance = 0.0001f;  // Never allow tolerance of 0
    
    CameraSize result = null;

    for (CameraSize size : supportedSizes) {
      float sizeAspect = ((float)size.width) / ((float)size.height);
      
      float diff = Math.abs(sizeAspect - aspectRatio);
      if (diff < tolerance && (result == null || result.width * result.height < size.width * size.height)) {
        result = size;
      }
    }
    
    return result;
  }
  
  /**
   * Copies the hardware sizes into a presized list and returns a read-only view of it.
   */
  public static Collection<CameraSize> cameraSizesForHardwareSizes(Collection<Camera.Size> hardwareSizes) {
    ArrayList<CameraSize> result = new ArrayList<CameraSize>(hardwareSizes.size());
    for (Camera.Size size : hardwareSizes) {
      result.add(CameraSize.of(size));
    }
    
    return Collections.unmodifiableCollection(result);
  }
}
