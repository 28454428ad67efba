/*
 * Drives LightService through its entry points: the notify-light broadcast, a bound ILightService,
 * its notification buttons, and system broadcasts. After each step it checks the camera torch, the
 * listener callbacks and the service lifecycle. Queued work on the main and service loopers runs
 * only inside idle() or waitFor(), so every action is followed by one of them before asserting.
 * Tests that change Build.VERSION.SDK_INT depend on restoreSdk putting it back after each test.
 */
package cn.dradaria.v5light.preset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.v5light.preset.service.ILightService;
import cn.dradaria.v5light.preset.service.LightService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LightServiceTest extends LightTestBase {

    /**
     * The NotifyAction extra of this broadcast picks the request: NotifyOpen or NotifyClose.
     */
    private static final String NOTIFY_LIGHT = "com.ztemt.v5light.notify_light";

    @After
    public void restoreSdk() {
        // SDK_INT is a static field, so without this reset a value set by one test would carry
        // into later tests in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT",
                RuntimeEnvironment.getApiLevel());
    }

    private Intent notifyLight(String state) {
        return new Intent(NOTIFY_LIGHT).putExtra("NotifyAction", state);
    }

    @Test
    public void quickToggleFromOutside() {
        app.sendBroadcast(notifyLight("NotifyOpen"));
        idle();
        // Robolectric records the service start that the broadcast triggered but does not run it,
        // so the test builds the service from that intent and delivers it with startId 1.
        ServiceController<LightService> service = Robolectric.buildService(LightService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        assertTrue(torchOn());
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(notifyLight("NotifyClose"));
        idle();
        // The close intent goes to the same service instance with startId 2; the service is then
        // expected to turn the torch off and stop itself.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
        assertFalse(torchOn());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A broadcast without NotifyAction comes first. With CAMERA denied, NotifyOpen must then
        // start no service at all and bring up MainActivity with no action extra instead.
        app.sendBroadcast(new Intent(NOTIFY_LIGHT));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        app.sendBroadcast(notifyLight("NotifyOpen"));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), screen.getComponent().getClassName());
        assertNull(screen.getStringExtra("action"));
    }

    @Test
    public void serviceBroadcastsCloseAndSmartKeyFollowsTheScreen() throws Exception {
        ILightService light = bind();
        light.openLight();
        idle();
        // The first action of the first notification is its close button; sending its
        // PendingIntent must turn the torch off.
        notifications().get(0).actions[0].actionIntent.send();
        idle();
        assertFalse(torchOn());

        light.openLight();
        idle();
        // A shutdown broadcast also closes a light that was opened through the binder.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertFalse(torchOn());

        // While the screen is interactive, the smart-key broadcast turns the light on. Once the
        // power manager reports non-interactive, the same broadcast leaves the torch off.
        Intent smartKey = new Intent("cn.dradaria.flashlight.action.SMARTKEY");
        app.sendBroadcast(smartKey);
        idle();
        assertTrue(torchOn());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(smartKey);
        idle();
        assertFalse(torchOn());
    }

    @Test
    public void boundCallersGetTrueAnswers() throws Exception {
        ILightService light = bind();
        Recorder listener = new Recorder();
        light.registerLightServiceListener(listener);
        // Reflects the current permission state: after CAMERA is denied at the end of the test,
        // the same call returns false.
        assertTrue(light.isPerssionsOk());

        light.openLight();
        idle();
        assertTrue(light.isLightOn());
        assertTrue(torchOn());
        light.openSOSLight();
        // SOS blinks on its own thread, so the test polls until that thread reports its first off
        // blink.
        waitFor(() -> listener.calls.contains("sos false"));
        light.closeSOSLight();
        idle();
        // Closing SOS returns to the steady light rather than switching it off.
        assertTrue(light.isLightOn());
        light.closeLight();
        idle();
        assertFalse(light.isLightOn());
        assertFalse(torchOn());
        List<String> calls = listener.calls;
        // For example, the calls run open, sos true, sos false, … , open, close: the return to the
        // steady light is reported as a second open before the final close.
        assertEquals(List.of("open", "sos true", "sos false"), calls.subList(0, 3));
        assertEquals(List.of("open", "close"), calls.subList(calls.size() - 2, calls.size()));

        light.unRegisterLightServiceListener(listener);
        light.openLight();
        idle();
        // After unregistering, the new open is not recorded, so the last entry stays close.
        assertEquals("close", calls.get(calls.size() - 1));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(light.isPerssionsOk());
    }

    @Test
    public void amongQueuedOpenAndCloseTheLatestWins() throws Exception {
        ILightService light = bind();
        Recorder listener = new Recorder();
        light.registerLightServiceListener(listener);
        // The service is reached through the binder's mReference field, and its mThreadHandler
        // looper runs open and close requests. Pausing that looper lets several requests pile up
        // before any of them runs.
        LightService service = ((WeakReference<LightService>) ReflectionHelpers.getField(
                light.asBinder(), "mReference")).get();
        Looper queue = ((android.os.Handler) ReflectionHelpers.getField(service, "mThreadHandler"))
                .getLooper();

        // Open then close queued together give no callback and an off torch, so the later close
        // cancels the pending open instead of both running.
        shadowOf(queue).pause();
        light.openLight();
        light.closeLight();
        shadowOf(queue).unPause();
        idle();
        assertTrue(listener.calls.isEmpty());
        assertFalse(torchOn());

        shadowOf(queue).pause();
        // Close, open, open queued together yield a single open callback: only the last request
        // takes effect, and the repeated open is not reported twice.
        light.closeLight();
        light.openLight();
        light.openLight();
        shadowOf(queue).unPause();
        idle();
        assertEquals(List.of("open"), listener.calls);
        assertTrue(torchOn());
    }

    @Test
    public void olderSystemsGetTheirOwnNotification() throws Exception {
        // At API 23 the notification uses the custom RemoteViews layout, so the test inflates it
        // and clicks its button directly.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        Connection connection = new Connection();
        bind(connection).openLight();
        idle();
        Notification custom = notifications().get(0);
        assertEquals(R.layout.custom_notification, custom.contentView.getLayoutId());
        View shown = custom.contentView.apply(app, null);
        assertEquals(app.getString(R.string.light),
                ((TextView) shown.findViewById(R.id.notificationtitle)).getText().toString());
        assertEquals(app.getString(R.string.close),
                ((TextView) shown.findViewById(R.id.notificationbtn)).getText().toString());
        shown.findViewById(R.id.notificationbtn).performClick();
        idle();
        assertFalse(torchOn());
        // Releases the first binding before the API 25 part binds again.
        app.unbindService(connection);
        idle();

        // At API 25 there is no custom view; the close label and its PendingIntent travel in
        // notification extras under the base_notification_right_button keys.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        bind().openLight();
        idle();
        Notification extras = notifications().get(0);
        assertNull(extras.contentView);
        assertEquals(app.getString(R.string.close),
                extras.extras.getCharSequence("base_notification_right_button_text").toString());
        ((PendingIntent) extras.extras.getParcelable(
                "base_notification_right_button_pendingintent")).send();
        idle();
        assertFalse(torchOn());
    }

    @Test
    public void aListenerWhoseProcessDiedDoesNotStopLaterBroadcasts() throws Exception {
        ILightService light = bind();
        // This listener throws DeadObjectException on close, as a binder call to a dead process
        // does. The second listener must still get close and the later open, in that order.
        light.registerLightServiceListener(new Recorder() {
            @Override
            public void onLightClose() throws RemoteException {
                throw new DeadObjectException();
            }
        });
        Recorder listener = new Recorder();
        light.registerLightServiceListener(listener);

        light.openLight();
        idle();
        light.closeLight();
        idle();
        light.openLight();
        idle();
        assertEquals(List.of("open", "close", "open"), listener.calls);
        assertTrue(light.isLightOn());
    }

    @Test
    public void sosEndsCleanlyWhenClosedSwitchedOrFailing() throws Exception {
        ILightService light = bind();
        light.openSOSLight();
        // Waits until SOS has turned the torch on; closeLight must then end SOS as well as the
        // light.
        waitFor(this::torchOn);
        light.closeLight();
        idle();
        assertFalse(torchOn());

        // a listener still busy with a blink while SOS switches to the steady light
        AtomicBoolean busy = new AtomicBoolean();
        light.registerLightServiceListener(new Recorder() {
            @Override
            public void onSOSLightChange(boolean isLightOn) {
                // compareAndSet lets only the first on blink busy-wait, for 500_000_000 ns (0.5
                // s). This keeps the SOS thread inside a callback while openLight arrives.
                if (isLightOn && busy.compareAndSet(false, true)) {
                    for (long end = System.nanoTime() + 500_000_000L; System.nanoTime() < end; ) {
                    }
                }
            }
        });
        light.openSOSLight();
        waitFor(busy::get);
        light.openLight();
        idle();
        // Switching to the steady light while SOS is still inside a callback must still leave the
        // light on.
        assertTrue(light.isLightOn());
        assertTrue(torchOn());

        // a listener that throws ends the SOS thread, which must not keep the CPU awake
        light.closeLight();
        idle();
        light.registerLightServiceListener(new Recorder() {
            @Override
            public void onSOSLightChange(boolean isLightOn) {
                // The exception ends the SOS thread; the test then waits up to five seconds for
                // the latest wake lock to be released.
                throw new IllegalArgumentException();
            }
        });
        light.openSOSLight();
        idle();
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
