/*
 * Unchecked exception that carries the camera facing that could not be used; the single-argument
 * constructor leaves the message null.
 */
package com.fenvelix.projectbox.android.pocketbooth.camera;

public class UnsupportedCameraException extends RuntimeException {
    protected CameraFacing mBadCamera;

    public UnsupportedCameraException(
        CameraFacing unsupportedCamera
    ) {
        mBadCamera = unsupportedCamera;
    }

    public UnsupportedCameraException(
            String detailMessage,
            CameraFacing unsupportedCamera
    ) {
        super(detailMessage);
        mBadCamera = unsupportedCamera;
    }

    public CameraFacing getUnsupportedCamera() {
        return mBadCamera;
    }
}
