/*
 * Starts MainActivity the ways a user or the system would: from the launcher, through home-key
 * broadcasts, or with an action extra. It then checks what follows: the torch, the ongoing
 * notification, the sticky broadcast, the status provider, the particle and hint views, and
 * dialogs. Camera access is granted unless a test denies it, and every step is followed by idle or
 * waitFor. The permission test answers request code 66 several times in a row, and the
 * first-launch preference carries over between its launches.
 */
package cn.dradaria.v5light.preset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager.TorchCallback;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.dradaria.v5light.preset.util.LightPermissionUtil;
import cn.dradaria.v5light.preset.view.FlashlightParticleView;
import cn.dradaria.v5light.preset.view.HintView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends LightTestBase {

    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    /**
     * A single denied result, lined up with the single CAMERA entry.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    private static final String HOME_OPEN = "com.ztemt.v5light.home_key_open_light";
    private static final String HOME_CLOSE = "com.ztemt.v5light.home_key_close_light";

    @Test
    public void launcherStartOpensTheLight() {
        ActivityController<MainActivity> controller = launchFromLauncher();

        // A launcher start alone turns the torch on and posts exactly one ongoing notification
        // with a close action. The sticky state becomes NotifyOpen and the provider reports
        // running.
        assertTrue(torchOn());
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(app.getString(R.string.light), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.light_already_open),
                n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.close), n.actions[0].title.toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("NotifyOpen", stickyState());
        assertTrue(providerSaysRunning());

        FlashlightParticleView particles = controller.get().findViewById(R.id.particle);
        Object system = ReflectionHelpers.getField(particles, "mParticleSystem");
        assertEquals(0, ((List<?>) ReflectionHelpers.getField(system, "mParticles")).size());
        // Right after launch there are no particles; after 250 ms on the clock the test expects
        // exactly 24.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals(24, ((List<?>) ReflectionHelpers.getField(system, "mParticles")).size());
    }

    @Test
    public void powerClickTurnsTheLightOff() {
        ActivityController<MainActivity> controller = launchFromLauncher();

        // Clicking power turns the torch off, removes the notification, leaves NotifyClose sticky
        // and finishes the activity.
        controller.get().findViewById(R.id.power).performClick();
        idle();

        assertFalse(torchOn());
        assertTrue(notifications().isEmpty());
        assertEquals("NotifyClose", stickyState());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void sosBlinksThenTheSteadyLightComesBack() throws Exception {
        MainActivity activity = launchFromLauncher().get();
        final ImageView flashlight = activity.findViewById(R.id.flashlight);
        final List<Boolean> torch = new CopyOnWriteArrayList<>();
        // Records every torch change in order, so the first three entries show the steady light
        // going off, the first blink on, then off again.
        camera.registerTorchCallback(new TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, null);

        activity.findViewById(R.id.sos).performClick();
        // The flashlight icon follows the blinks, so the test waits for the off icon and then the
        // on icon.
        waitFor(() -> shown(flashlight) == R.drawable.flashlight_off);
        // SOS holds a wake lock, which a second SOS click must release.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        waitFor(() -> shown(flashlight) == R.drawable.flashlight_on);
        // the steady light goes off for SOS, then the first short blink
        assertEquals(List.of(false, true, false), torch.subList(0, 3));

        activity.findViewById(R.id.sos).performClick();
        waitFor(() -> !wakeLock.isHeld());
        idle();
        // After SOS ends, the steady light and its icon come back and the sticky state is still
        // NotifyOpen.
        assertTrue(torchOn());
        assertEquals(R.drawable.flashlight_on, shown(flashlight));
        assertEquals("NotifyOpen", stickyState());
    }

    private static int shown(ImageView view) {
        // The resource id the shown drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void permissionAnswers() {
        shadowOf(app).denyPermissions(CAMERA);
        MainActivity asked = launchFromLauncher().get();
        assertEquals(66, shadowOf(asked).getLastRequestedPermission().requestCode);
        assertFalse(torchOn());
        // An empty grant array, as from a cancelled request, neither finishes the activity nor
        // shows a dialog; a later granted answer turns the torch on.
        asked.onRequestPermissionsResult(66, CAMERA, new int[0]);
        assertFalse(asked.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(app).grantPermissions(CAMERA);
        asked.onRequestPermissionsResult(66, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(torchOn());

        shadowOf(app).denyPermissions(CAMERA);
        MainActivity first = launchFromLauncher().get();
        // A denial on the first launch finishes the activity without a dialog and stores that the
        // first launch has passed.
        first.onRequestPermissionsResult(66, CAMERA, DENIED);
        assertTrue(first.isFinishing());
        assertFalse(new LightPermissionUtil().isFirstLaunch(app));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ActivityController<MainActivity> later = launchFromLauncher();
        // A denial on a later launch shows the warning dialog and keeps the activity; destroying
        // the activity dismisses the dialog.
        later.get().onRequestPermissionsResult(66, CAMERA, DENIED);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertFalse(later.get().isFinishing());
        later.pause().stop().destroy();
        assertFalse(warning.isShowing());

        // When the system would show a rationale, a denial finishes the activity and builds no new
        // dialog, so the latest dialog is still the old one.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
        MainActivity rationale = launchFromLauncher().get();
        rationale.onRequestPermissionsResult(66, CAMERA, DENIED);
        assertTrue(rationale.isFinishing());
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void homeKeyOpensAndClosesTheLight() {
        // The home-open broadcast starts MainActivity with action openLight; the test then
        // launches that intent itself.
        app.sendBroadcast(new Intent(HOME_OPEN));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("openLight", started.getStringExtra("action"));
        ActivityController<MainActivity> controller = launch(started);
        HintView hint = controller.get().findViewById(R.id.mhintview);
        assertTrue(torchOn());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertNotNull(ReflectionHelpers.getField(hint, "mAlphaAnimator"));
        // The last SET_ENABLE broadcast must carry enable false while the light is open through
        // the home key.
        assertEquals(Boolean.FALSE, lastControlCenterEnable());

        app.sendBroadcast(new Intent(HOME_CLOSE));
        idle();
        // The close request reaches the running activity through newIntent, not through a new
        // activity.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
        assertFalse(torchOn());

        launch(new Intent(app, MainActivity.class).putExtra("action", "openLight"));
        assertTrue(torchOn());
        // A light opened with the openLight action goes off when the screen turns off.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(torchOn());

        // HOME_OPEN starts no activity, either while the screen is non-interactive or while CAMERA
        // is denied.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(HOME_OPEN));
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        shadowOf(app).denyPermissions(CAMERA);
        app.sendBroadcast(new Intent(HOME_OPEN));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void upwardDragOnTheHintKeepsTheLightOn() {
        ActivityController<MainActivity> controller =
                launch(new Intent(app, MainActivity.class).putExtra("action", "openLight"));
        HintView hint = controller.get().findViewById(R.id.mhintview);

        dragUp(hint, 100);
        dragUp(hint, 100);
        int enabled = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Counts every broadcast with enable true, whatever its action. Two drags must yield
            // only one such broadcast, and afterwards neither the closeLight intent nor screen off
            // turns the torch off.
            if (intent.getBooleanExtra("enable", false)) {
                enabled++;
            }
        }
        assertEquals(1, enabled);

        controller.newIntent(new Intent(app, MainActivity.class).putExtra("action", "closeLight"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(torchOn());
    }

    private static void dragUp(View view, int px) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        // The gesture starts 5 px above the hint's bottom edge in window coordinates and moves px
        // straight up; down, move and up share the same downTime.
        float y = at[1] + view.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - px, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y - px, 0));
    }

    private Boolean lastControlCenterEnable() {
        Boolean enable = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("cn.dradaria.controlcenter.action.SET_ENABLE".equals(intent.getAction())) {
                // Only the last SET_ENABLE broadcast counts; a missing extra reads as true, and
                // the result is null if none was sent.
                enable = intent.getBooleanExtra("enable", true);
            }
        }
        return enable;
    }

    @Test
    public void torchTakenByAnotherAppEndsTheScreen() {
        MainActivity activity = launchFromLauncher().get();
        // Reads Robolectric's static set of torch callbacks and reports camera "0" unavailable to
        // each, as when another app takes the torch. Iterating a copy keeps the loop valid if a
        // callback unregisters itself.
        Set<TorchCallback> callbacks =
                ReflectionHelpers.getStaticField(ShadowCameraManager.class, "torchCallbacks");

        for (TorchCallback callback : new ArrayList<>(callbacks)) {
            callback.onTorchModeUnavailable("0");
        }
        idle();

        assertTrue(notifications().isEmpty());
        assertEquals("NotifyClose", stickyState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesHomeOnlyWhenUnlocked() {
        MainActivity activity = launchFromLauncher().get();
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);

        // While the keyguard is locked, back starts nothing; once unlocked, it starts a home
        // intent and the activity is not finished.
        shadowOf(keyguard).setKeyguardLocked(true);
        activity.onBackPressed();
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(keyguard).setKeyguardLocked(false);
        activity.onBackPressed();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }
}
