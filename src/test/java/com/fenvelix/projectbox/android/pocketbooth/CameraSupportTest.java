/*
 * Checks the camera support classes that pick and open a front or back camera, each by its own
 * route. The routes are a camera-id parameter, a vendor class's static open method found by name,
 * a device switch method, and the platform's numbered cameras. Each test starts from Host.device's
 * two cameras and asks a support for a wrapper by facing. It then reads Robolectric's camera
 * shadow for the opened id, the parameters and the preview state. The last test traces how
 * CameraUtilities picks a picture size by aspect ratio.
 */
package com.fenvelix.projectbox.android.pocketbooth;

import android.hardware.Camera;

import com.fenvelix.projectbox.android.pocketbooth.camera.BasicCameraConfiguration;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraFacing;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraSupport;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraSupportFactory;
import com.fenvelix.projectbox.android.pocketbooth.camera.CameraUtilities;
import com.fenvelix.projectbox.android.pocketbooth.camera.GingerbreadCameraSupport;
import com.fenvelix.projectbox.android.pocketbooth.camera.HTCCameraSupport;
import com.fenvelix.projectbox.android.pocketbooth.camera.MotorolaCameraSupport;
import com.fenvelix.projectbox.android.pocketbooth.camera.OpenableCameraSupport;
import com.fenvelix.projectbox.android.pocketbooth.camera.SamsungCameraSupport;
import com.fenvelix.projectbox.android.pocketbooth.camera.SprintCameraSupport;
import com.fenvelix.projectbox.android.pocketbooth.camera.SwitchableCameraSupport;
import com.fenvelix.projectbox.android.pocketbooth.camera.UnsupportedCameraException;
import com.fenvelix.projectbox.android.pocketbooth.camera.WrappedCamera;
import com.google.common.base.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraSupportTest {

    /** A vendor's front-camera class, as OpenableCameraSupport finds it by name. */
    public static class FrontCameraMaker {
        public static Camera open() {
            return Camera.open(1);
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.device();
    }

    /**
     * Changes the parameters of the default camera and releases it, so the support under test
     * later finds camera-id set or missing.
     */
    private static void cameraIdParameter(boolean present) {
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        if (present) {
            params.set("camera-id", 1);
        } else {
            params.remove("camera-id");
        }
        camera.setParameters(params);
        camera.release();
    }

    @Test
    public void samsungSelectsTheFrontCameraThroughCameraIdAndGrabsPreviewFrames() {
        cameraIdParameter(true);
        WrappedCamera front = SamsungCameraSupport.of().newWrapperFor(Optional.of(CameraFacing.CameraFacingFront));
        Camera camera = front.getCamera();
        // Selecting the front camera is expected to write camera-id as "2" into the opened
        // camera's parameters.
        assertEquals("2", camera.getParameters().get("camera-id"));
        assertTrue(front.grabsPreviewFrames());

        byte[][] frame = new byte[1][];
        front.startPreview();
        // For a support that grabs preview frames, the JPEG callback of takePicture receives the
        // next preview frame; the bytes pushed through the preview callback come back unchanged.
        front.takePicture(null, null, null, (data, cam) -> frame[0] = data);
        shadowOf(camera).invokePreviewCallback(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, frame[0]);
    }

    @Test
    public void samsungWithoutCameraIdRemembersTheFrontCameraAsMissing() {
        cameraIdParameter(false);
        // The static flag starts true and is cleared only when opening the front camera fails.
        assertTrue(SamsungCameraSupport.getHasFrontCamera());
        CameraSupport support = SamsungCameraSupport.of();
        assertEquals(2, support.getSupportedConfigurations().size());
        try {
            // Without camera-id, selecting the front camera throws UnsupportedCameraException
            // naming the front facing.
            support.newWrapperFor(Optional.of(CameraFacing.CameraFacingFront)).getCamera();
            fail();
        } catch (UnsupportedCameraException expected) {
            assertEquals(CameraFacing.CameraFacingFront, expected.getUnsupportedCamera());
        }
        // After the failure the flag stays false, so later supports offer only the back
        // configuration, and an absent facing resolves to back.
        assertFalse(SamsungCameraSupport.getHasFrontCamera());
        assertEquals(1, SamsungCameraSupport.of().getSupportedConfigurations().size());
        assertEquals(CameraFacing.CameraFacingBack,
                SamsungCameraSupport.of().newWrapperFor(Optional.<CameraFacing>absent()).getConfiguration().getFacing());
    }

    @Test
    public void openableSupportOpensTheFrontCameraThroughTheVendorMethod() {
        // The vendor class and method are given by name, with a back configuration at 90 degrees
        // and a front one at 270.
        CameraSupport support = OpenableCameraSupport.of(FrontCameraMaker.class.getName(), "open",
                BasicCameraConfiguration.of(CameraFacing.CameraFacingBack, 90),
                BasicCameraConfiguration.of(CameraFacing.CameraFacingFront, 270));
        assertEquals(2, support.getSupportedConfigurations().size());
        support.newWrapperFor(Optional.of(CameraFacing.CameraFacingFront)).getCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        WrappedCamera back = support.newWrapperFor(Optional.of(CameraFacing.CameraFacingBack));
        // Getting the wrapper does not open the back camera; startPreview does, as the opened id
        // changing to 0 shows.
        back.startPreview(); // opens the camera
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        back.stopPreview();
        assertFalse(shadowOf(back.getCamera()).isPreviewing());

        // Vendor makers whose class this device lacks offer the back camera only.
        assertFalse(HTCCameraSupport.hasFrontCamera() || MotorolaCameraSupport.hasFrontCamera() || SprintCameraSupport.hasFrontCamera());
        // Each vendor support keeps only its back configuration at 90 degrees.
        for (CameraSupport vendor : Arrays.asList(HTCCameraSupport.of(), MotorolaCameraSupport.of(), SprintCameraSupport.of())) {
            assertEquals(1, vendor.getSupportedConfigurations().size());
            assertEquals(90, vendor.getSupportedConfigurations().get(0).getPictureOrientationDegrees());
        }
    }

    @Test
    public void switchableSupportOpensTheFrontCameraThroughTheDevicesSwitchMethod() {
        assertTrue(SwitchableCameraSupport.hasFrontCamera()); // com.android.Camera.openDualCamera
        CameraSupport support = SwitchableCameraSupport.of();
        assertEquals(2, support.getSupportedConfigurations().size());
        // Reset because the counter is static and counts every switch in the JVM.
        com.android.Camera.switches = 0;
        // Opening the front camera calls the device's switch method exactly once; the camera is
        // released so the next open can succeed.
        support.newWrapperFor(Optional.of(CameraFacing.CameraFacingFront)).getCamera().release();
        assertEquals(1, com.android.Camera.switches);

        WrappedCamera back = support.newWrapperFor(Optional.of(CameraFacing.CameraFacingBack));
        back.startPreview(); // opens the camera
        Camera camera = back.getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        back.stopPreview();
        assertFalse(shadowOf(camera).isPreviewing());
        back.release();
        assertTrue(shadowOf(camera).isReleased());
        // The count is still 1, so opening, previewing and releasing the back camera never
        // switches.
        assertEquals(1, com.android.Camera.switches); // the back camera is not switched
    }

    @Test
    public void factoryUsesThePlatformCameras() {
        // Under Robolectric the factory picks the platform support, which sees the two cameras of
        // Host.device.
        assertTrue(CameraSupportFactory.getCameraSupport() instanceof GingerbreadCameraSupport);
        assertEquals(2, CameraSupportFactory.getNumberOfCameras());

        WrappedCamera back = CameraSupportFactory.getCameraSupport().newWrapperFor(Optional.of(CameraFacing.CameraFacingBack));
        back.startPreview(); // opens the camera
        back.stopPreview();
        assertFalse(shadowOf(back.getCamera()).isPreviewing());
    }

    private static CameraUtilities.CameraSize size(int w, int h) {
        return new CameraUtilities.CameraSize(w, h);
    }

    @Test
    public void findSizeForAspectTakesTheLargestWithinTolerance() {
        // Worked example with no tolerance: 640x480, 1024x768 and 800x600 are all exactly 4:3,
        // while 1280x720 (about 1.78) is not. The largest match, 1024x768, wins.
        CameraUtilities.CameraSize best = CameraUtilities.findSizeForAspect(
                Arrays.asList(size(640, 480), size(1280, 720), size(1024, 768), size(800, 600)), 4f / 3f, 0f);
        assertEquals(1024, best.width);
        // A list with no size within tolerance gives null.
        assertNull(CameraUtilities.findSizeForAspect(Arrays.asList(size(1280, 720)), 4f / 3f, 0f));
        // With a tolerance of 0.5, 1280x720 (1.78 against 1.33) is accepted and, being larger than
        // 640x480, is chosen.
        assertEquals(1280, CameraUtilities.findSizeForAspect(Arrays.asList(size(1280, 720), size(640, 480)), 4f / 3f, 0.5f).width);
    }
}
