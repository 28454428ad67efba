/*
 * Tests the torch path used below API 23 under Robolectric. Each test forces SDK_INT to 22 so the
 * service picks FlashlightCompatV23L, or it drives CameraManager directly. It then reads the
 * Camera held inside through reflection and checks its flash mode, preview and release state.
 * Three Camera shadows, each enabled for one test through @Config, simulate a busy camera, a
 * failing release and rejected parameters.
 */
package cn.dradaria.v5light.preset.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Build;

import cn.dradaria.v5light.preset.LightTestBase;
import cn.dradaria.v5light.preset.service.ILightService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The legacy camera path that LightService takes below API 23. */
public class CameraManagerTest extends LightTestBase {

    /** A camera that another client holds: opening it fails, as on a device. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Every open attempt throws, so the service cannot obtain a Camera at all.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** A camera whose driver fails while it is released. */
    @Implements(Camera.class)
    public static class FailingReleaseCamera extends ShadowCamera {
        /**
         * Throws after the camera was opened and previewed, so closeDriver meets the failure
         * partway through shutdown.
         */
        @Implementation
        protected void release() {
            throw new RuntimeException("release failed");
        }
    }

    /** A camera that opens but rejects the parameters it is set up with. */
    @Implements(Camera.class)
    public static class RejectingCamera extends ShadowCamera {
        /**
         * Static so the test can reach the shadow of the camera that threw, after openDriver has
         * failed and dropped its own reference.
         */
        static RejectingCamera last;

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Recorded before throwing, so last always points at the camera whose set-up was
            // rejected.
            last = this;
            throw new RuntimeException("setParameters failed");
        }
    }

    @After
    public void restoreSdk() {
        // SDK_INT is a static field, so without this reset the forced value would leak into later
        // tests in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT",
                RuntimeEnvironment.getApiLevel());
    }

    @Test
    public void belowApi23TheTorchGoesThroughTheLegacyCamera() throws Exception {
        // Must be set before bind(), since the compat implementation is chosen when the service
        // starts.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ILightService light = bind();
        assertTrue(FlashlightCompat.mInstance instanceof FlashlightCompatV23L);

        light.openLight();
        idle();
        // Two reflective hops reach the Camera inside the CameraManager that the compat instance
        // holds.
        Camera legacy = ReflectionHelpers.getField(
                ReflectionHelpers.getField(FlashlightCompat.mInstance, "mCameraManager"), "mCamera");
        assertTrue(light.isLightOn());
        assertTrue(shadowOf(legacy).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, legacy.getParameters().getFlashMode());

        light.closeLight();
        idle();
        assertFalse(light.isLightOn());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, legacy.getParameters().getFlashMode());
        // Closing must stop the preview and release the camera, not just switch the flash mode
        // off.
        assertFalse(shadowOf(legacy).isPreviewing());
        assertTrue(shadowOf(legacy).isReleased());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aBusyLegacyCameraEndsInTheErrorPath() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ILightService light = bind();
        Recorder listener = new Recorder();
        light.registerLightServiceListener(listener);

        light.openLight();
        idle();

        assertFalse(light.isLightOn());
        // The failed open reports only a close to listeners and never an open.
        assertEquals(List.of("close"), listener.calls);
        assertEquals("NotifyClose", stickyState());
        assertTrue(notifications().isEmpty());
    }

    @Test
    @Config(shadows = FailingReleaseCamera.class)
    public void aFailedReleaseStillResetsTheDriver() throws Exception {
        // Built directly, without the service, so the exception from closeDriver reaches the test.
        CameraManager manager = new CameraManager();
        manager.openDriver(app);
        manager.startPreview();
        Camera first = ReflectionHelpers.getField(manager, "mCamera");
        try {
            manager.closeDriver();
            fail();
        } catch (CameraManager.LightException expected) {
            // The field is cleared even though release threw, so the manager does not keep a dead
            // camera.
            assertNull(ReflectionHelpers.getField(manager, "mCamera"));
        }

        // Reopening after the failed release must give a fresh camera that can preview.
        manager.openDriver(app);
        manager.startPreview();
        Camera second = ReflectionHelpers.getField(manager, "mCamera");
        assertNotSame(first, second);
        assertTrue(shadowOf(second).isPreviewing());
    }

    @Test
    @Config(shadows = RejectingCamera.class)
    public void aCameraThatRejectsItsSetUpIsReleased() {
        CameraManager manager = new CameraManager();
        // Two rounds check that a failed set-up leaves the manager able to try again, and that the
        // camera is released each time.
        for (int i = 0; i < 2; i++) {
            try {
                manager.openDriver(app);
                fail();
            } catch (CameraManager.LightException expected) {
                assertTrue(RejectingCamera.last.isReleased());
            }
        }
    }
}
