package com.fenvelix.projectbox.android.pocketbooth;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Adapts the flash API according to platform version.
 *
 */
public abstract class CameraFlashAdapter {

        /**
         * Enumeration of flash modes
         *
         */
        enum FlashMode {
                FLASH_MODE_AUTO,
                FLASH_MODE_ON,
                FLASH_MODE_OFF,
                FLASH_MODE_RED_EYE,
                FLASH_MODE_TORCH,
                FLASH_MODE_UNDEFINED            // used when no supported mode could be found for the requested one
        };
        
        /**
         * Only auto, on and off have a stored form. Red-eye, torch and undefined cannot be saved
         * as a preference.
         */
        public static Map<FlashMode, String> mCameraFlashPreferenceMap = new HashMap<FlashMode, String>();
        
        static
        {
                // values as stored in the preferences file
                mCameraFlashPreferenceMap.put(FlashMode.FLASH_MODE_AUTO, "CameraFlashAuto");
                mCameraFlashPreferenceMap.put(FlashMode.FLASH_MODE_ON, "CameraFlashOn");
                mCameraFlashPreferenceMap.put(FlashMode.FLASH_MODE_OFF, "CameraFlashOff");
        }
        
        /**
         * Create a {@link CameraFlashAdapter} for the specified camera parameters.
         */
        public static CameraFlashAdapter createCameraAdapter(Camera.Parameters params) {
                // Build.VERSION.SDK is the API level as a string. Level 5 is the first one whose
                // camera parameters have flash modes.
                return Integer.parseInt(Build.VERSION.SDK) < 5 ? new Android1Camera(params) : new Android2Camera(params);
        }

        public Camera.Parameters mParams;

        /**
         * Create a {@link CameraFlashAdapter} for the specified camera.
         */
        protected CameraFlashAdapter(Camera.Parameters params) {
                // Changes are made only to this Parameters object. The camera is unaffected until
                // the parameters are applied to it.
                mParams = params;
        }

        /**
         * @return <code>true</code> if this camera supports flash light.
         */
        public abstract boolean hasFlash();

        /**
         * Checks if the supplied flash mode is supported by the camera, if not modifies it to one which is.
         * @param mode flash mode to verify
         * @return a supported flash mode, or <code>FLASH_MODE_UNDEFINED</code> if none could be found. The returned value may differ from the requested one if that mode does not work on this camera.
         */
        public abstract FlashMode adjustToSupportedFlashModes(FlashMode mode);

        /**
         * Set the flash light to the specified mode. Throws <code>UnsupportedOperationException</code> if the device is
         * running an SDK version that lacks support, such as Android 1.6
         */
        public abstract void setFlashMode(FlashMode mode);
        
        /**
         * Check if the supplied flash mode is supported by the available camera.
         * @return true if supported
         */
        public abstract boolean supportsFlashMode(FlashMode mode);
        
        /**
         * Return a list of all flash modes supported by the available camera.
         */
        public List<FlashMode> supportedFlashModes() {
                // FLASH_MODE_UNDEFINED never appears, because supportsFlashMode never returns true
                // for it. On API levels below 5 the list is always empty.
                List<FlashMode> ans = new Vector<FlashMode>();
                for (FlashMode mode: FlashMode.values()) {
                        if (this.supportsFlashMode(mode))
                                ans.add(mode);
                }
                return ans;
        }
        
        /**
         * Ensure that the taken picture is as close to the target size as possible
         * based on the picture sizes supported by the available hardware.
         * @param width Target picture width
         * @param height Target picture height
         */
        public abstract void fitPictureTo(int width, int height);

        /**
         * <code>CameraFlashAdapter</code> for API level 5 and above.
         */
        private static class Android2Camera extends CameraFlashAdapter {
                protected Android2Camera(Camera.Parameters params) {
                        super(params);
                }

                @Override
                public boolean hasFlash() {
                        // A null flash mode means the camera reports no flash at all.
                        return mParams.getFlashMode() != null;
                }

                @Override
                public FlashMode adjustToSupportedFlashModes(FlashMode mode) {
                        // Each unsupported mode is replaced by a fallback and checked again. The
                        // chain is TORCH to ON to AUTO, then ON if supported or else OFF, and
                        // finally UNDEFINED. It ends because UNDEFINED goes to the default branch,
                        // which does not loop again. On a camera without a flash every request
                        // ends at OFF.
                        boolean again = true;
                        while (again) {
                                again = false;
                                switch (mode) {
                                case FLASH_MODE_AUTO:
                                        if (!this.supportsFlashMode(FlashMode.FLASH_MODE_AUTO)) {
                                                // When AUTO is missing, ON is only chosen if
                                                // supported, so ON and AUTO cannot bounce between
                                                // each other.
                                                mode = this.supportsFlashMode(FlashMode.FLASH_MODE_ON) ?
                                                                FlashMode.FLASH_MODE_ON : FlashMode.FLASH_MODE_OFF;
                                                again = true;
                                        }
                                        break;
                                case FLASH_MODE_RED_EYE:
                                        if (!this.supportsFlashMode(FlashMode.FLASH_MODE_RED_EYE)) {
                                                mode = FlashMode.FLASH_MODE_AUTO;
                                                again = true;
                                        }
                                        break;
                                case FLASH_MODE_ON:
                                        if (!this.supportsFlashMode(FlashMode.FLASH_MODE_ON)) {
                                                mode = FlashMode.FLASH_MODE_AUTO;
                                                again = true;
                                        }
                                        break;
                                case FLASH_MODE_OFF:
                                        if (!this.supportsFlashMode(FlashMode.FLASH_MODE_OFF)) {
                                                mode = FlashMode.FLASH_MODE_UNDEFINED;
                                                again = true;
                                        }
                                        break;
                                case FLASH_MODE_TORCH:
                                        if (!this.supportsFlashMode(FlashMode.FLASH_MODE_TORCH)) {
                                                mode = FlashMode.FLASH_MODE_ON;
                                                again = true;
                                        }
                                        break;
                                default:
                                        mode = FlashMode.FLASH_MODE_UNDEFINED;
                                        break;
                                }
                        }
                        return mode;
                }
                
                @Override
                public void setFlashMode(FlashMode mode) {
                        mode = this.adjustToSupportedFlashModes(mode);
                        
                        // FLASH_MODE_UNDEFINED matches no case, so the parameters keep their
                        // current flash mode.
                        switch (mode) {
                        case FLASH_MODE_AUTO:
                                mParams.setFlashMode("auto");
                                break;
                        case FLASH_MODE_ON:
                                mParams.setFlashMode("on");
                                break;
                        case FLASH_MODE_OFF:
                                mParams.setFlashMode("off");
                                break;
                        case FLASH_MODE_RED_EYE:
                                mParams.setFlashMode("red-eye");
                                break;
                        case FLASH_MODE_TORCH:
                                mParams.setFlashMode("torch");
                                break;
                        }
                }

                /* (non-Javadoc)
                 * @see com.fenvelix.projectbox.android.pocketbooth.CameraFlashAdapter#supportsFlashMode(com.fenvelix.projectbox.android.pocketbooth.CameraFlashAdapter.FlashMode)
                 */
                @Override
                public boolean supportsFlashMode(FlashMode mode) {
                        boolean ans = false;
                        List<String> camFlash = mParams.getSupportedFlashModes();
                        // getSupportedFlashModes returns null when the camera has no flash.
                        if (camFlash == null) {
                                // Assume that we only support "off" for non-flash devices
                                ans = mode == FlashMode.FLASH_MODE_OFF;
                        } else {
                                switch (mode) {
                                case FLASH_MODE_AUTO:
                                        ans = camFlash.contains("auto");
                                        break;
                                case FLASH_MODE_ON:
                                        ans = camFlash.contains("on");
                                        break;
                                case FLASH_MODE_OFF:
                                        ans = camFlash.contains("off");
                                        break;
                                case FLASH_MODE_RED_EYE:
                                        ans = camFlash.contains("red-eye");
                                        break;
                                case FLASH_MODE_TORCH:
                                        ans = camFlash.contains("torch");
                                        break;
                                }
                        }
                        
                        return ans;
                }

                /* (non-Javadoc)
                 * @see com.fenvelix.projectbox.android.pocketbooth.CameraFlashAdapter#fitPictureTo(int, int)
                 */
                @Override
                public void fitPictureTo(int width, int height) {
                        // map the requested width and height to an appropriate picture size for the current camera

                        List<Camera.Size> cameraSizes = mParams.getSupportedPictureSizes();
                        // Pick the size that is exactly as wide and high as the target if it exists,
                        // otherwise the smallest size seen so far that still fits the target size.

                        Camera.Size ans = mParams.getPictureSize();
                        // Starts from the current picture size and only moves to sizes that still
                        // cover the target but are no larger in either dimension. Example: target
                        // 1024x768, current 2048x1536, candidates 1600x1200 then 1280x960 gives
                        // 1280x960. A current size smaller than the target gives way to any size
                        // that covers it.
                        for (Camera.Size cand: cameraSizes) {
                                // An exact match wins at once and ends the search.
                                if ((cand.width == width) && (cand.height == height)) {
                                        ans = cand;
                                        break;
                                }
                                if ((cand.width >= width) && (cand.height >= height) &&
                                                (((cand.width <= ans.width) && (cand.height <= ans.height))
                                                 || (ans.width < width) || (ans.height < height))) {
                                        ans = cand;
                                }
                        }

                        Log.d("PocketBooth", "Setting picture size to " + ans.width + "x" + ans.height);
                        mParams.setPictureSize(ans.width, ans.height);
                }
        }

        /**
         * <code>CameraFlashAdapter</code> for API levels below 5 (Android 1.6 and older)
         */
        private static class Android1Camera extends CameraFlashAdapter {
                protected Android1Camera(Camera.Parameters params) {
                        super(params);
                }

                /* (non-Javadoc)
                 * @see com.fenvelix.projectbox.android.pocketbooth.CameraFlashAdapter#supportsFlashMode(com.fenvelix.projectbox.android.pocketbooth.CameraFlashAdapter.FlashMode)
                 */
                @Override
                public boolean supportsFlashMode(FlashMode mode) {
                        return false;
                }

                /* (non-Javadoc)
                 * @see com.fenvelix.projectbox.android.pocketbooth.CameraFlashAdapter#fitPictureTo(int, int)
                 * The picture size is not chosen on this platform.
                 */
                @Override
                public void fitPictureTo(int width, int height) {
                }
                
                @Override
                public boolean hasFlash() {
                        return false;
                }

                /**
                 * @see android.hardware.Camera.Parameters#getSupportedFlashModes
                 */
                @Override
                public FlashMode adjustToSupportedFlashModes(FlashMode mode) {
                        // This platform has no flash control, so every request is reported as off.
                        return FlashMode.FLASH_MODE_OFF;
                }

                /**
                 * @see android.hardware.Camera.Parameters#setFlashMode(String)
                 */
                @Override
                public void setFlashMode(FlashMode mode) {
                        // Callers on these API levels must not call this.
                        // adjustToSupportedFlashModes and supportedFlashModes give no sign that it
                        // would work.
                        throw new UnsupportedOperationException("SDK <= 4 (Android 1.6) API lacks flash mechanism.");
                }
        }
}
