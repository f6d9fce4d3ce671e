package com.fenvelix.projectbox.android.pocketbooth.camera;

import android.hardware.Camera;

/**
 * Wraps one camera device. Implementations track preview state and log, rather than forward,
 * out-of-order start, stop or capture calls.
 */
public interface WrappedCamera {
    CameraConfiguration getConfiguration();
    Camera getCamera();
    void release();
    void startPreview();
    void stopPreview();
    /** If true, then this camera returns frames for each preview item, and takePicture() will
     * trigger an action on the next preview frame.
     */
    boolean grabsPreviewFrames();
    void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback pictureCallback, Camera.PreviewCallback previewCallback);
}
