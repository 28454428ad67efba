/*
 * Launches MainActivity as the launcher would, on a Robolectric host with camera "0" and CAMERA
 * granted. It then drains every looper and prints the torch state and each notification's title
 * and text. It asserts nothing, so it shows start-up rather than checking it.
 */
package cn.dradaria.v5light.preset;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on its host, Robolectric: camera "0" is the device, the user has allowed
 * CAMERA, and the launcher starts MainActivity. Prints what the user sees.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager camera = app.getSystemService(CameraManager.class);
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The component is resolved from the manifest's launcher entry, so the intent matches what
        // a launcher sends.
        launcher.setComponent(app.getPackageManager().resolveActivity(launcher, 0)
                .getComponentInfo().getComponentName());
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Each pass re-reads the looper list, so loopers created during an earlier pass are
        // drained too; the clock is not advanced, so only work already due runs.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }

        System.out.println("torch of camera 0: " + (shadowOf(camera).getTorchMode("0") ? "on" : "off"));
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            // A notification without a title or text prints "null" in its place.
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
