/*
 * Finds a front-camera switch method by reflection and offers a front configuration only when one
 * is found. Each support searches once, at construction. The method is handed to each wrapper,
 * which invokes it after opening the camera. The back configuration is always present.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.fenvelix.projectbox.android.pocketbooth.PBApplication;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwitchableCameraSupport implements CameraSupport {

    /**
     * Tries 5 packages times 3 names, 15 lookups in all. It goes package by package, so the first
     * package is tried with all three names before the second package is tried. It returns null
     * when nothing matches.
     */
    public static Method findSwitchMethod() {
        // Every package is paired with every method name when searching; the first found is used.
        String packages[] = {
                "com.dell.android.hardware",
                "android.hardware.camera", "android.hardware.Camera",
                "com.android.camera", "com.android.Camera",
        };
        String methods[] = { "openDualCamera", "dualCameraSwitch", "DualCameraSwitch"};
        for (String pkg : packages) {
            for (String method : methods) {
                Method found = CameraUtilities.findMethod(pkg, method);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static boolean hasFrontCamera() {
        // Repeats the full reflective search on every call; the result is not cached.
        Method method = findSwitchMethod();
        return (method != null);
    }

    public static CameraSupport of() {
        return new SwitchableCameraSupport();
    }

    // configurations always contains back camera
    private final Map<CameraFacing, ? extends CameraConfiguration> configurations;

    private final Optional<Method> ffcSwitchMethod;

    private SwitchableCameraSupport() {
        Method method = findSwitchMethod();
        HashMap<CameraFacing, CameraConfiguration> configs = Maps.newHashMap();
        configs.put(CameraFacing.CameraFacingBack, BasicCameraConfiguration.of(CameraFacing.CameraFacingBack, 90));
        if (method == null) {
            ffcSwitchMethod = Optional.absent();
        } else {
            ffcSwitchMethod = Optional.of(method);
            // The front entry exists exactly when the switch method was found, so ffcSwitchMethod
            // and the map's keys stay consistent.
            configs.put(CameraFacing.CameraFacingFront, BasicCameraConfiguration.of(CameraFacing.CameraFacingFront, 90));
        }
        this.configurations = ImmutableMap.copyOf(configs);
    }

    @Override
    public List<? extends CameraConfiguration> getSupportedConfigurations() {
        return ImmutableList.copyOf(configurations.values());
    }

    @Override
    public WrappedCamera newWrapperFor(Optional<CameraFacing> facing) {
        // The method's declaring class and name are recorded only when it was found. The open is
        // logged before the wrapper is built.
        HashMap<String, String> extras = Maps.newHashMap();
        if (ffcSwitchMethod.isPresent()) {
            extras.put("Method", ffcSwitchMethod.get().getDeclaringClass().getName() + "." + ffcSwitchMethod.get().getName());
        }
        // The facing must be present, because Guava's Optional.get throws IllegalStateException
        // when it is absent.
        PBApplication.getSharedApplication().getFlurryManager().logCameraOpen("Reflection: switchable", facing.get(), Optional.of(extras));
        return new SwitchableWrappedCamera(configurations.get(facing.get()), ffcSwitchMethod);
    }
}
