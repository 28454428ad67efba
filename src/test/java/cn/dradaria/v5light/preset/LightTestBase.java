/*
 * Shared Robolectric set-up and helpers for the light tests. Before each test, camera "0" exists
 * with its torch off, CAMERA is granted, and the torch singleton is cleared. idle and waitFor
 * advance the main looper's clock and drain every live background looper, which is the only way
 * queued service and SOS work runs here. The remaining helpers read what a user or another app
 * would observe, such as the torch, notifications, the sticky broadcast and the status provider
 * row, and they bind or launch the app's components.
 */
package cn.dradaria.v5light.preset;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import cn.dradaria.v5light.preset.compat.FlashlightCompat;
import cn.dradaria.v5light.preset.service.ILightService;
import cn.dradaria.v5light.preset.service.ILightServiceListener;
import cn.dradaria.v5light.preset.service.LightService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Host set-up shared by the tests: camera "0" as the device, CAMERA allowed. */
@RunWith(RobolectricTestRunner.class)
public abstract class LightTestBase {

    /**
     * Both fields are reassigned in setUpHost before every test.
     */
    protected Application app;
    protected CameraManager camera;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        camera = app.getSystemService(CameraManager.class);
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Forces the torch off so each test starts from the same state, whatever the previous test
        // left behind.
        camera.setTorchMode("0", false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // endless view animations draw a frame every 15 ms of the clock, not on every idle
        ShadowChoreographer.setPaused(true);
        // the torch singleton outlives a test whose service was not destroyed
        ReflectionHelpers.setStaticField(FlashlightCompat.class, "mInstance", null);
    }

    /**
     * Runs the main looper a frame on (a drawn frame lifts the sync barrier of a layout) and
     * every live background looper, until the queued work is done.
     */
    protected static void idle() {
        // Four rounds, because work posted during one round (for example a reply posted back to
        // the main looper) only runs in the next; each round moves the main clock 16 ms, 64 ms in
        // total.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose thread has ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** Polls the looper and the clock while other threads (SOS) work, up to five seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 tries of 20 ms sleep, about five seconds; the final assert fails the test if
        // the condition is still false.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected boolean torchOn() {
        return shadowOf(camera).getTorchMode("0");
    }

    protected ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    protected ActivityController<MainActivity> launchFromLauncher() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The component is resolved from the manifest's launcher entry, so the intent matches what
        // a launcher would send.
        return launch(launcher.setComponent(app.getPackageManager().resolveActivity(launcher, 0)
                .getComponentInfo().getComponentName()));
    }

    protected List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The last NotifyAction of the sticky light_notify broadcast. */
    protected String stickyState() {
        // With a null receiver, registerReceiver only returns the current sticky intent, or null
        // if none has been sent yet.
        Intent sticky = app.registerReceiver(null,
                new IntentFilter("com.ztemt.v5light.light_notify"));
        return sticky == null ? null : sticky.getStringExtra("NotifyAction");
    }

    /** Binds LightService as another caller would. */
    protected ILightService bind(Connection connection) {
        app.bindService(new Intent(app, LightService.class), connection, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered on the main looper, so connection.light stays null until
        // this idle runs.
        idle();
        return connection.light;
    }

    protected ILightService bind() {
        return bind(new Connection());
    }

    public static class Connection implements ServiceConnection {
        ILightService light;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            light = ILightService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /** Records the callbacks of LightService in the order they come. */
    public static class Recorder extends ILightServiceListener.Stub {
        /**
         * A copy-on-write list, because callbacks can arrive from the SOS thread while the test
         * thread reads the list.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onLightOpen() {
            calls.add("open");
        }

        @Override
        public void onLightClose() throws RemoteException {
            calls.add("close");
        }

        @Override
        public void onLightError() {
            calls.add("error");
        }

        @Override
        public void onSOSLightChange(boolean isLightOn) {
            calls.add("sos " + isLightOn);
        }
    }

    protected boolean providerSaysRunning() {
        Cursor cursor = app.getContentResolver().query(
                Uri.parse("content://cn.dradaria.v5light.preset.RunningStatusProvider"),
                null, null, null, null);
        cursor.moveToFirst();
        // The provider stores the flag as 1 or 0; moveToFirst selects its single row.
        boolean running = cursor.getInt(cursor.getColumnIndexOrThrow("isRunning")) == 1;
        cursor.close();
        return running;
    }
}
