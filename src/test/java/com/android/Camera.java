package com.android;

/**
 * A device's own camera class, as SwitchableCameraSupport looks it up by name: its switch method
 * turns the opened camera to the front one. Here it counts the switches.
 */
public class Camera {
    public static int switches;

    public static void openDualCamera() {
        switches++;
    }
}
