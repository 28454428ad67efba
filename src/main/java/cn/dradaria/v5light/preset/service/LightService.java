/*
 * Drives the camera flash from one Android service, either as a steady light or as a repeating SOS
 * blink, and reports the result through an ongoing notification, a sticky broadcast, a content
 * provider and remote listeners. Requests arrive as binder calls, start intents and broadcasts,
 * and each is turned into a message for MyThreadHandler, whose single HandlerThread reads and
 * changes mCurrentState and mIsSOSLight in queue order. The SOS pattern runs on its own SOSThread
 * under a partial wake lock and hands its failures back to that handler. onCreate must set up the
 * handler before any request can be posted, and onDestroy stops SOS before it quits the handler's
 * looper and releases the flash.
 */
package cn.dradaria.v5light.preset.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraAccessException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.dradaria.v5light.preset.MainActivity;
import cn.dradaria.v5light.preset.R;
import cn.dradaria.v5light.preset.compat.CameraManager;
import cn.dradaria.v5light.preset.compat.FlashlightCompat;
import cn.dradaria.v5light.preset.util.LightPermissionUtil;
import cn.dradaria.v5light.preset.util.ZLog;

import java.lang.ref.WeakReference;

/**
 * LightService class to control the flash light.
 */
public class LightService extends Service {

    private static final String TAG = "LightService";

    // action
    private static final String ACTION_CLOSE_ALL_LIGHT = "close_all_light";
    /**
     * Received by mBroadcastReceiver, which turns the light on when the device is interactive and
     * off otherwise.
     */
    private static final String ACTION_FLASHLIGHT_SMARTKEY =
            "cn.dradaria.flashlight.action.SMARTKEY";

    /**
     * Content provider that setIsRunningAndReason updates when the service is created and
     * destroyed.
     */
    private static final String APP_PROVIDER_URL = "content://cn.dradaria.v5light.preset." +
            "RunningStatusProvider";
    /**
     * Shared by every notify and by cancel, so each post replaces the same notification and
     * dismissNotification removes it.
     */
    private static final int NOTIFICATION_ID = 1943;
    /**
     * Extras keys that carry the close button's text and PendingIntent in the N notification.
     */
    private static final String NOTIFICATION_BUTTON_TEXT = "base_notification_right_button_text";
    private static final String NOTIFICATION_BUTTON_INTENT =
            "base_notification_right_button_pendingintent";
    private static final String APP_RUNNING_REASON_KEY = "runningReason";
    private static final String APP_ISRUNNING_KEY = "isRunning";

    /**
     * Registered in onCreate and unregistered in onDestroy; each of its branches only posts a
     * request to mThreadHandler.
     */
    private BroadcastReceiver mBroadcastReceiver;

    private FlashlightCompat mFlashlightCompat;
    private HandlerThread mHandlerThread;
    /**
     * Null after onDestroy; closeLight checks for that, so a late close request does nothing.
     */
    private MyThreadHandler mThreadHandler;
    /**
     * Built once by whichever createNotification variant runs first and then reused, so later
     * calls only set flags and re-post it.
     */
    private Notification mNotificationLight;
    private NotificationManager mNotificationManager;
    /**
     * Created lazily for each SOS run and nulled on release, so repeated releases do nothing.
     */
    private PowerManager.WakeLock mCpuWakeLock;
    private SOSThread mSOSThread;
    /**
     * The steady-light state, not the flash itself: it stays LIGHT_ON while SOS blinks, so
     * closeSOSLight knows to relight the flash afterwards.
     */
    private LightState mCurrentState = LightState.LIGHT_OFF;
    /**
     * True from startSOSThread until stopSOSThread, including the span after the SOS thread has
     * ended on its own error and before handleException has run.
     */
    private boolean mIsSOSLight;
    /**
     * RemoteCallbackList drops listeners whose process dies; every broadcast over it goes through
     * one of the synchronized notify methods below.
     */
    private RemoteCallbackList<ILightServiceListener> mListenerList;
    /**
     * Set from onStartCommand on the main thread, read and cleared by closeLightAndDriver on the
     * handler thread; when true, a close that actually turns the light off also stops the service.
     */
    private boolean isNotifyLight_close = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new stub that only weakly refers to this service.
        return new ILightServiceImp(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ZLog.d(TAG, "onCreate");
        mListenerList = new RemoteCallbackList<>();
        // All flash and state work runs on this thread in message order, so open, close and SOS
        // requests never run at the same time.
        mHandlerThread = new HandlerThread("MyLightService.HandlerThread");
        mHandlerThread.start();
        mThreadHandler = new MyThreadHandler(this, mHandlerThread.getLooper());
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered after the handler exists because the receiver posts to it.
        initBroadcastReceiver();
        setIsRunningAndReason(true, "");
        // The callback fires when the torch becomes unavailable to this app, for example because
        // another application holds it.
        mFlashlightCompat = FlashlightCompat.getInstance(this, new FlashlightCompat.FlashLightCallback() {
            @Override
            public void handleOnTorchModeUnavailable() {
                ZLog.d(TAG, "other application occupancy resources handleOnTorchModeUnavailable");
                // Setting LIGHT_OFF first makes the queued close find the light already off, so it
                // only dismisses the notification and broadcasts NotifyClose, unless SOS is
                // running, in which case it also stops SOS and forces the flash off. Listeners get
                // onLightError at once from this callback's thread, before that queued close runs.
                LightService.this.setCurrentState(LightState.LIGHT_OFF);
                LightService.this.closeLight();
                LightService.this.onLightErrorFinish();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts without an intent, without extras, or without an action do nothing and return
        // START_STICKY_COMPATIBILITY instead of the superclass result.
        if (intent == null) {
            return START_STICKY_COMPATIBILITY;
        }

        if (intent.getExtras() == null) {
            return START_STICKY_COMPATIBILITY;
        }

        String action = intent.getStringExtra("action");
        String broadcastAction = intent.getStringExtra("broadcastAction");

        ZLog.d(TAG, "received action is:" + action + "---CurrentState:" + getCurrentState());
        ZLog.d(TAG, "received broadcastAction is:" + broadcastAction);
        if (TextUtils.isEmpty(action)) {
            return START_STICKY_COMPATIBILITY;
        }

        // Only openLight and closeLight are accepted from intents; SOS can be driven only over the
        // binder.
        if ("openLight".equals(action)) {
            openLight();
        } else if ("closeLight".equals(action)) {
            // A close sent for the notify_light broadcast marks the close so that the service
            // stops itself once the light is off; any other close clears the mark.
            if (broadcastAction != null && "com.ztemt.v5light.notify_light".equals(broadcastAction)) {
                isNotifyLight_close = true;
            } else {
                isNotifyLight_close = false;
            }
            closeLight();
        } else {
            ZLog.d(TAG, "Received an Unknown Action, return");
        }
        // Only a start that carries a non-empty action, handled or unknown, reaches the superclass
        // result.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ZLog.d(TAG, "onDestroy");
        // Unregistered first so no broadcast can post a request while the handler is being torn
        // down.
        unregisterReceiver(mBroadcastReceiver);
        // Drops queued requests; a request already running on the handler thread still completes.
        mThreadHandler.removeCallbacksAndMessages(null);
        if (null != mSOSThread) {
            // Stopping joins the SOS thread, so it can no longer touch the flash once the cleanup
            // below runs.
            if (mSOSThread.isRunning() && isSOSLight()) {
                stopSOSThread();
            }
        }
        if (null != mThreadHandler) {
            // Quitting ends the HandlerThread; with mThreadHandler null, closeLight becomes a
            // no-op.
            mThreadHandler.getLooper().quit();
            mThreadHandler = null;
        }
        if (null != mFlashlightCompat) {
            // From here on openLightInternal and closeLightInternal do nothing.
            mFlashlightCompat.clean();
            mFlashlightCompat = null;
        }
        setIsRunningAndReason(false, "");
    }

    /**
     * setCurrentState receives only LIGHT_ON and LIGHT_OFF in this class; any other state reaches
     * updateUIByState's default branch.
     */
    public enum LightState {
        LIGHT_ON, LIGHT_OFF, ERROR
    }

    /**
     * Reports whether the service is alive, with a reason string, by updating the provider at
     * APP_PROVIDER_URL with no selection; onCreate sends true and onDestroy false, both with an
     * empty reason.
     */
    public void setIsRunningAndReason(boolean isRunning, String reason) {
        ContentValues cv = new ContentValues();
        cv.put(APP_ISRUNNING_KEY, isRunning);
        cv.put(APP_RUNNING_REASON_KEY, reason);
        Uri url = Uri.parse(APP_PROVIDER_URL);
        getApplicationContext().getContentResolver().update(url, cv, null, null);
    }

    /**
     * Exceptions propagate so callers can route them to handleException; with no FlashlightCompat
     * the call does nothing and throws nothing.
     */
    private void openLightInternal() throws CameraManager.LightException, CameraAccessException {
        if (mFlashlightCompat != null) {
            mFlashlightCompat.openFlash();
        }
    }

    private void closeLightInternal() throws CameraManager.LightException, CameraAccessException {
        if (mFlashlightCompat != null) {
            mFlashlightCompat.closeFlash();
        }
    }

    /**
     * Binder stub whose calls run on binder threads and forward to the service, or log and return
     * false once the service has been collected. The light calls only queue messages, so they
     * return before the flash changes.
     */
    private static class ILightServiceImp extends ILightService.Stub {
        private WeakReference<LightService> mReference;

        public ILightServiceImp(LightService service) {
            mReference = new WeakReference<>(service);
        }

        @Override
        public void openLight() throws RemoteException {
            ZLog.d(TAG, "ILightServiceImp openLight");
            LightService lightService = mReference.get();
            if (lightService != null) {
                lightService.openLight();
            } else {
                ZLog.d(TAG, "openLight() lightService is null");
            }
        }

        @Override
        public void closeLight() throws RemoteException {
            ZLog.d(TAG, "ILightServiceImp closeLight");
            LightService lightService = mReference.get();
            if (lightService != null) {
                lightService.closeLight();
            } else {
                ZLog.d(TAG, "closeLigt() lightService is null");
            }
        }

        @Override
        public void openSOSLight() throws RemoteException {
            ZLog.d(TAG, "ILightServiceImp openSOSLight ");
            LightService lightService = mReference.get();
            if (lightService != null) {
                lightService.openSOSLight();
            } else {
                ZLog.d(TAG, "openLight() lightService is null");
            }
        }

        @Override
        public void closeSOSLight() throws RemoteException {
            ZLog.d(TAG, "ILightServiceImp closeSOSLight ");
            LightService lightService = mReference.get();
            if (lightService != null) {
                lightService.closeSOSLight();
            } else {
                ZLog.d(TAG, "openLight() lightService is null");
            }
        }

        @Override
        public void registerLightServiceListener(ILightServiceListener l) throws RemoteException {
            LightService lightService = mReference.get();
            if (lightService != null) {
                lightService.registerLightServiceListener(l);
            } else {
                ZLog.d(TAG, "registerLightServiceListener() lightService is null");
            }
        }

        @Override
        public void unRegisterLightServiceListener(ILightServiceListener l) throws RemoteException {
            LightService lightService = mReference.get();
            if (lightService != null) {
                lightService.unRegisterLightServiceListener(l);
            } else {
                ZLog.d(TAG, "unRegisterLightServiceListener() lightService is null");
            }
        }

        @Override
        public boolean isLightOn() throws RemoteException {
            LightService lightService = mReference.get();
            boolean result = false;
            if (lightService != null) {
                result = lightService.isLightOn();
            } else {
                ZLog.d(TAG, "isLightOn() lightService is null");
            }
            return result;
        }

        /**
         * Checks permissions directly on the binder thread rather than through the handler.
         */
        @Override
        public boolean isPerssionsOk() throws RemoteException {
            LightService lightService = mReference.get();
            boolean result = false;
            if (lightService != null) {
                result = LightPermissionUtil.isHaveAllPermission(lightService);
            } else {
                ZLog.d(TAG, "isLightOn() lightService is null");
            }
            return result;
        }
    }

    /**
     * Runs every flash and state change on the service's HandlerThread; each helper looks the
     * service up again through the weak reference and returns if it is gone.
     */
    private static class MyThreadHandler extends Handler {
        /**
         * Message codes; the service's open and close methods drop a queued opposite message
         * before posting, so the latest request of each pair wins.
         */
        private static final int ACTION_OPEN_LIGHT = 0;
        private static final int ACTION_CLOSE_LIGHT = 1;
        private static final int ACTION_OPEN_SOS = 2;
        private static final int ACTION_CLOSE_SOS = 3;

        private WeakReference<LightService> mWeakReference;

        public MyThreadHandler(LightService service, Looper looper) {
            super(looper);
            mWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LightService service = mWeakReference.get();
            if (service == null) {
                ZLog.d(TAG, "handleMessage service is null");
                return;
            }

            switch (msg.what) {
                case ACTION_OPEN_LIGHT:
                    ZLog.d(TAG, "ACTION_OPEN_LIGHT, current state : " + service.getCurrentState().name());
                    openLightAndDriver();
                    break;
                case ACTION_CLOSE_LIGHT:
                    ZLog.d(TAG, "ACTION_CLOSE_LIGHT, current state : " + service.getCurrentState().name());
                    closeLightAndDriver();
                    break;
                case ACTION_OPEN_SOS:
                    ZLog.d(TAG, "ACTION_OPEN_SOS, current state : " + service.getCurrentState().name());
                    openSOSLight();
                    break;
                case ACTION_CLOSE_SOS:
                    ZLog.d(TAG, "ACTION_CLOSE_SOS, current state : " + service.getCurrentState().name());
                    closeSOSLight();
                    break;
            }
        }

        /**
         * Opens the steady light and ignores repeated opens once LIGHT_ON. If SOS is blinking it
         * is stopped and joined first, so the thread cannot turn the flash off after it has been
         * lit.
         */
        private void openLightAndDriver() {
            LightService service = mWeakReference.get();
            if (service == null) {
                ZLog.d(TAG, "openLightAndDriver service is null");
                return;
            }

            if (service.getCurrentState() == LightState.LIGHT_ON) {
                ZLog.d(TAG, "openLightAndDriver() mCurrentState is LIGHT_ON");
                return;
            }

            if (service.isSOSLight()) {
                ZLog.d(TAG, "Switch from SOS_ON to LIGHT_ON, close sos first.");
                service.stopSOSThread();
            }

            try {
                service.openLightInternal();
                // Listeners and the state change follow only a successful open; any exception from
                // the flash lands in handleException, which leaves the state LIGHT_OFF.
                service.onLightOpenFinish();
                // The state must be set before updateUIByState, which picks the notification from
                // it.
                service.setCurrentState(LightState.LIGHT_ON);
                service.updateUIByState();
            } catch (Exception e) {
                service.handleException(e);
            }
        }

        /**
         * Closes both modes. Example: with SOS blinking and no steady light the state is
         * LIGHT_OFF, so after SOS is stopped and the flash forced off only the UI refresh runs,
         * and the service is not stopped even when isNotifyLight_close is set.
         */
        private void closeLightAndDriver() {
            LightService service = mWeakReference.get();
            if (service == null) {
                ZLog.d(TAG, "closeLightAndDriver service is null");
                return;
            }

            if (service.mIsSOSLight) {
                ZLog.d(TAG, "Switch from SOS_ON to LIGHT_OFF, close sos first.");
                service.stopSOSThread();
                // The SOS thread may have left the flash lit when it ended, so it is forced off.
                try {
                    service.closeLightInternal();
                } catch (Exception e) {
                    service.handleException(e);
                }
            }

            // An already-off light still refreshes the UI, which dismisses the notification and
            // rebroadcasts NotifyClose.
            if (service.getCurrentState() == LightState.LIGHT_OFF) {
                service.updateUIByState();
            } else {
                try {
                    service.closeLightInternal();
                    service.onLightCloseFinish();
                    service.setCurrentState(LightState.LIGHT_OFF);
                    service.updateUIByState();
                } catch (Exception e) {
                    service.handleException(e);
                }

                // Runs after the catch, so the service stops itself even when the close failed.
                if (service.isNotifyLight_close) {
                    service.isNotifyLight_close = false;
                    service.stopSelf();
                }
            }
        }

        /**
         * Starts SOS. A steady light has its flash turned off but its state left at LIGHT_ON, so
         * the notification stays and closeSOSLight can relight it.
         */
        private void openSOSLight() {
            LightService service = mWeakReference.get();
            if (service == null) {
                ZLog.d(TAG, "closeLightAndDriver service is null");
                return;
            }

            // A second open while the thread runs is ignored.
            if (service.isSOSLight() && service.mSOSThread != null && service.mSOSThread.isRunning()) {
                ZLog.d(TAG, "openSOSLight mSOSThread isRunning");
                return;
            }

            if (service.getCurrentState() == LightState.LIGHT_ON) {
                try {
                    ZLog.d(TAG, "Switch from LIGHT_ON to SOS_ON, close light first.");
                    service.closeLightInternal();
                } catch (Exception e) {
                    service.handleException(e);
                }
            }

            // If the flag is still set but the thread has ended and its failure has not yet been
            // handled, no new thread is started.
            if (!service.isSOSLight()) {
                service.startSOSThread();
            } else {
                ZLog.d(TAG, "openSOSLight SOS has open");
            }
        }

        /**
         * Stops SOS, forces the flash off in case the thread ended while lit, and relights it when
         * a steady light was on before SOS began, telling listeners of the open again.
         */
        private void closeSOSLight() {
            LightService service = mWeakReference.get();
            if (service == null) {
                ZLog.d(TAG, "closeLightAndDriver service is null");
                return;
            }

            if (service.isSOSLight()) {
                service.stopSOSThread();
                try {
                    service.closeLightInternal();
                    if (service.getCurrentState() == LightState.LIGHT_ON) {
                        service.openLightInternal();
                        service.onLightOpenFinish();
                        service.setCurrentState(LightState.LIGHT_ON);
                        service.updateUIByState();
                    }
                } catch (Exception e) {
                    service.handleException(e);
                }
            } else {
                ZLog.d(TAG, "openSOSLight SOS has close");
            }
        }
    }

    private void setCurrentState(LightState state) {
        mCurrentState = state;
    }

    private LightState getCurrentState() {
        return mCurrentState;
    }

    private boolean isSOSLight() {
        return mIsSOSLight;
    }

    /**
     * A new thread is made for each run, since a Java Thread cannot be started twice.
     */
    private void startSOSThread() {
        mSOSThread = new SOSThread();
        // Releases the wake lock on any uncaught failure and hands the failure to the handler
        // thread, which stops SOS and turns the state off.
        mSOSThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                ZLog.d(TAG, "uncaughtException:" + throwable);
                releaseCpuWakeLock();
                postException((Exception) throwable);
            }
        });
        // Acquired before the thread starts so the CPU stays awake through the sleeps between
        // flashes, for instance with the screen off.
        acquireCpuWakeLock();
        mSOSThread.start();
        mIsSOSLight = true;
    }

    /**
     * Interrupts the thread and, unless called from it, waits until it has left its loop and
     * released the wake lock, so a new SOS or a flash change cannot race the old thread.
     */
    private void stopSOSThread() {
        if (mSOSThread != null) {
            mSOSThread.interrupt();
            // Joining from the SOS thread itself would never return, so the wait is skipped there.
            if (mSOSThread != Thread.currentThread()) {
                try {
                    mSOSThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mSOSThread = null;
        }
        // Cleared even when there was no thread, so a stale flag cannot block the next
        // openSOSLight.
        mIsSOSLight = false;
    }

    /**
     * Hands an SOS thread failure to the handler thread, which owns the state and the
     * notification.
     */
    private void postException(final Exception e) {
        // When this is posted from the SOS thread's catch blocks, that thread has already released
        // the wake lock and cleared isRunning, so handleException's stopSOSThread only joins a
        // thread that is finishing.
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                handleException(e);
            }
        });
    }

    /**
     * Synchronized because RemoteCallbackList allows one broadcast at a time, and these notify
     * methods are reached from the handler thread, the SOS thread and the torch callback. A
     * RemoteException from one listener is printed and the loop goes on to the next.
     */
    private synchronized void onLightOpenFinish() {
        int count = mListenerList.beginBroadcast();
        for (int i = 0; i < count; i++) {
            ILightServiceListener item = mListenerList.getBroadcastItem(i);
            if (item != null) {
                try {
                    item.onLightOpen();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                ZLog.d(TAG, "onLightOpenFinish listener is null");
            }
        }
        mListenerList.finishBroadcast();
    }

    private synchronized void onLightCloseFinish() {
        try {
            int count = mListenerList.beginBroadcast();
            for (int i = 0; i < count; i++) {
                ILightServiceListener item = mListenerList.getBroadcastItem(i);
                if (item != null) {
                    try {
                        item.onLightClose();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    ZLog.d(TAG, "onLightOpenFinish listener is null");
                }
            }
            mListenerList.finishBroadcast();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent when the torch becomes unavailable and when updateUIByState sees a state other than
     * LIGHT_ON or LIGHT_OFF.
     */
    private synchronized void onLightErrorFinish() {
        try {
            int count = mListenerList.beginBroadcast();
            for (int i = 0; i < count; i++) {
                ILightServiceListener item = mListenerList.getBroadcastItem(i);
                if (item != null) {
                    try {
                        item.onLightError();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    ZLog.d(TAG, "onLightOpenFinish listener is null");
                }
            }
            mListenerList.finishBroadcast();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the SOS thread before each flash change, with true before lighting and false
     * before darkening.
     */
    private synchronized void onSOSLightChange(boolean isOpen) {
        int count = mListenerList.beginBroadcast();
        for (int i = 0; i < count; i++) {
            ILightServiceListener item = mListenerList.getBroadcastItem(i);
            if (item != null) {
                try {
                    item.onSOSLightChange(isOpen);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                ZLog.d(TAG, "onLightOpenFinish listener is null");
            }
        }
        mListenerList.finishBroadcast();
    }

    /**
     * One cycle is three groups of three flashes, short, long, short: 3×(700+300) + 3×(2000+300) +
     * 3×(700+300) = 12900 ms, then a 2700 ms sleep, so a cycle lasts 15600 ms and the dark gap
     * before the next cycle is 300 + 2700 = 3000 ms.
     */
    private class SOSThread extends Thread {
        /**
         * Written by this thread and read by openSOSLight on the handler thread and by onDestroy
         * on the main thread.
         */
        boolean isRunning = false;
        int openSOSShortTime = 700;
        int openSOSLongTime = 2000;
        int closeSOSTime = 300;
        int cycleIntervalTime = 3000;

        @Override
        public void run() {

            isRunning = true;

            // Thread.interrupted clears the flag as it reads it, so an interrupt ends the loop
            // either here or as an InterruptedException from a sleep.
            while (isRunning && !Thread.interrupted()) {
                try {
                    changeSOSState(openSOSShortTime, closeSOSTime);
                    changeSOSState(openSOSLongTime, closeSOSTime);
                    changeSOSState(openSOSShortTime, closeSOSTime);
                    Thread.sleep(cycleIntervalTime - closeSOSTime);
                } catch (InterruptedException ex) {
                    releaseCpuWakeLock();
                    isRunning = false;
                } catch (CameraManager.LightException ex) {
                    releaseCpuWakeLock();
                    isRunning = false;
                    postException(ex);
                } catch (CameraAccessException ex) {
                    releaseCpuWakeLock();
                    isRunning = false;
                    postException(ex);
                }
            }
            // An interrupt seen by the loop check, outside a sleep, also ends SOS.
            releaseCpuWakeLock();
        }

        public boolean isRunning() {
            return isRunning;
        }

        /**
         * Blinks three times, each time notifying listeners and then switching the flash, so
         * listeners hear of a change just before the hardware makes it.
         */
        private void changeSOSState(int openTime, int closeTime) throws
                CameraAccessException, CameraManager.LightException, InterruptedException {

            for (int i = 0; i < 3; i++) {
                onSOSLightChange(true);
                openLightInternal();
                Thread.sleep(openTime);
                onSOSLightChange(false);
                closeLightInternal();
                Thread.sleep(closeTime);
            }
        }
    }

    /**
     * Used for every flash failure; it leaves the flash hardware alone and only stops SOS, sets
     * LIGHT_OFF, removes the notification, broadcasts NotifyClose and tells listeners the light
     * closed.
     */
    private void handleException(Exception e) {
        ZLog.d(TAG, "handleException e:" + e);
        if (isSOSLight()) {
            stopSOSThread();
        }
        setCurrentState(LightState.LIGHT_OFF);
        updateUIByState();
        onLightCloseFinish();
    }

    /**
     * Chooses the notification by SDK level: up to M a custom RemoteViews layout, N and N_MR1 a
     * builder with a group, O and later a builder with a close action. LIGHT_OFF and any other
     * state remove the notification.
     */
    private void updateUIByState() {
        switch (getCurrentState()) {
            case LIGHT_ON:
                // Each branch posts under NOTIFICATION_ID, replacing any copy already shown.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                    createNotificationML();
                } else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M
                        && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    createNotificationN();
                } else {
                    createNotificationO();
                }
                sendNotify("NotifyOpen");
                break;
            case LIGHT_OFF:
                dismissNotification();
                sendNotify("NotifyClose");
                break;
            default:
                dismissNotification();
                onLightErrorFinish();
                break;
        }
    }

    private void sendNotify(String notifyState) {
        Intent intent = new Intent();
        intent.setAction("com.ztemt.v5light.light_notify");
        intent.putExtra("NotifyAction", notifyState);
        // Sticky, so a receiver registered later still gets the last NotifyOpen or NotifyClose.
        sendStickyBroadcast(intent);
    }

    /**
     * Builds the notification only on first use; on later calls the freshly made PendingIntents go
     * unused and only the flags are set and the cached object reposted. Both the action button and
     * the extras fire ACTION_CLOSE_ALL_LIGHT within this package, which mBroadcastReceiver turns
     * into closeLight.
     */
    private void createNotificationO() {
        Notification.Builder builder = new Notification.Builder(this);
        Intent buttonIntent = new Intent();
        buttonIntent.setAction(ACTION_CLOSE_ALL_LIGHT);
        buttonIntent.setPackage(getPackageName());
        int requestCode = 0;
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        this, requestCode,
                        buttonIntent, 0);
        Bundle extras = new Bundle();
        CharSequence text = getResources().getString(R.string.close);
        extras.putCharSequence(
                "base_notification_right_button_text",
                text);
        extras.putParcelable(
                "base_notification_right_button_pendingintent",
                pendingIntent);
        extras.putString("nubiaSort", "Running");

        Intent mIntent = new Intent(this, MainActivity.class);
        PendingIntent mMainPendingIntent = PendingIntent.getActivity(this, 0, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (mNotificationLight == null) {
            mNotificationLight =
                    builder.addAction(R.drawable.notification, getResources().getString(R.string.close), pendingIntent)
                            .setContentTitle(getResources().getString(R.string.light))
                            .setContentText(getResources().getString(R.string.light_already_open))
                            .setSortKey("80")
                            .setSmallIcon(R.drawable.notification)
                            .setContentIntent(mMainPendingIntent)
                            .setShowWhen(false)
                            .setExtras(extras)
                            .build();
        }
        // Keeps the notification from being cleared by the user while the light is on.
        mNotificationLight.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationLight.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationLight);
    }

    /**
     * Same caching as createNotificationO but without an action button; the close button is passed
     * only through the extras keys.
     */
    private void createNotificationN() {
        Notification.Builder builder = new Notification.Builder(this);
        // notification button
        Intent buttonIntent = new Intent();
        buttonIntent.setAction(ACTION_CLOSE_ALL_LIGHT);
        buttonIntent.setPackage(getPackageName());
        int requestCode = 0;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                requestCode, buttonIntent, 0);

        Bundle mExtras = new Bundle();
        CharSequence buttonText = getResources().getString(R.string.close);
        mExtras.putCharSequence(NOTIFICATION_BUTTON_TEXT, buttonText);
        mExtras.putParcelable(NOTIFICATION_BUTTON_INTENT, pendingIntent);

        Intent mIntent = new Intent(this, MainActivity.class);
        PendingIntent mMainPendingIntent = PendingIntent.getActivity(this, 0, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (null == mNotificationLight) {
            mNotificationLight =
                    builder.setContentTitle(getResources().getString(R.string.light))
                            .setContentText(getResources().getString(R.string.light_already_open))
                            .setGroup("Running")
                            .setSortKey("AO")
                            .setSmallIcon(R.drawable.notification)
                            .setContentIntent(mMainPendingIntent)
                            .setShowWhen(false)
                            .setExtras(mExtras)
                            .build();
        }
        mNotificationLight.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationLight.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationLight);
    }

    /**
     * Rebinds the custom layout on every call, reusing the cached notification's contentView when
     * one exists, and wires the button to ACTION_CLOSE_ALL_LIGHT and the body to MainActivity.
     */
    private void createNotificationML() {

        RemoteViews views = null;
        if (mNotificationLight == null) {
            CharSequence tickerText = getResources().getString(R.string.light);
            views = new RemoteViews(getPackageName(), R.layout.custom_notification);
            mNotificationLight = new Notification.Builder(getApplicationContext())
                                    .setContentText(tickerText)
                                    .setSmallIcon(R.drawable.notification)
                                    .setGroup("Running")
                                    .setSortKey("A0")
                                    .build();
        } else {
            // Reuses the views already attached, so the bindings below update the same
            // RemoteViews.
            views = mNotificationLight.contentView;
        }

        views.setImageViewResource(R.id.notificationimage, R.drawable.notification);
        views.setTextViewText(R.id.notificationtitle, getResources().getString(R.string.light));

        Intent buttonIntent = new Intent();
        buttonIntent.setAction(ACTION_CLOSE_ALL_LIGHT);
        buttonIntent.setPackage(getPackageName());
        int requestCode = 0;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                requestCode, buttonIntent, 0);
        views.setOnClickPendingIntent(R.id.notificationbtn, pendingIntent);

        mNotificationLight.contentView = views;

        mNotificationLight.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationLight.flags |= Notification.FLAG_ONGOING_EVENT;
        // start main activity
        Intent mIntent = new Intent(this, MainActivity.class);
        PendingIntent mMainPendingIntent = PendingIntent.getActivity(this, 0, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationLight.contentIntent = mMainPendingIntent;
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationLight);

    }

    /**
     * The cached notification object is kept, so the next LIGHT_ON reposts it.
     */
    private void dismissNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Wake locks are reference counted by default, so each call here adds one acquire to the
     * current lock.
     */
    private void acquireCpuWakeLock() {
        if (null == mCpuWakeLock) {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "v5light");
        }
        if (mCpuWakeLock != null) {
            mCpuWakeLock.acquire();
        }
    }

    private void releaseCpuWakeLock() {
        if (mCpuWakeLock != null) {
            // Turning off reference counting first makes this single release drop every acquire;
            // nulling the field makes later calls no-ops and makes the next SOS run create a new
            // lock.
            mCpuWakeLock.setReferenceCounted(false);
            mCpuWakeLock.release();
            mCpuWakeLock = null;
        }
    }

    /**
     * Maps shutdown and the notification's close button to closeLight and the smart-key action to
     * open or close by screen state.
     */
    private void initBroadcastReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                ZLog.d(TAG, "received action:" + action);

                // android to close flashlight when shut down
                if (Intent.ACTION_SHUTDOWN.equals(action)
                        || ACTION_CLOSE_ALL_LIGHT.equals(action)) {
                    closeLight();
                } else if (action.equals(ACTION_FLASHLIGHT_SMARTKEY)) {
                    PowerManager mPowerManager = (PowerManager) context
                            .getSystemService(Context.POWER_SERVICE);
                    if (mPowerManager != null) {
                        // A smart-key press while the device is not interactive turns the light
                        // off instead of on.
                        if (mPowerManager.isInteractive()) {
                            ZLog.d(TAG, "smartkey open");
                            openLight();
                        } else {
                            ZLog.d(TAG, "smartkey close");
                            closeLight();
                        }
                    }
                } else {
                    ZLog.d(TAG, "received an Unknown action, return");
                }
            }
        };

        IntentFilter filter = new IntentFilter();

        filter.addAction(ACTION_CLOSE_ALL_LIGHT);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(ACTION_FLASHLIGHT_SMARTKEY);
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Removing a queued close first means the open wins: with a close pending and an open posted,
     * only the open runs.
     */
    private void openLight() {
        mThreadHandler.removeMessages(MyThreadHandler.ACTION_CLOSE_LIGHT);
        mThreadHandler.obtainMessage(MyThreadHandler.ACTION_OPEN_LIGHT).sendToTarget();
    }

    /**
     * Returns silently after onDestroy, when mThreadHandler is null.
     */
    private void closeLight() {
        if (mThreadHandler != null) {
            mThreadHandler.removeMessages(MyThreadHandler.ACTION_OPEN_LIGHT);
            mThreadHandler.obtainMessage(MyThreadHandler.ACTION_CLOSE_LIGHT).sendToTarget();
        }
    }

    /**
     * Drops a pending SOS close so this open wins.
     */
    private void openSOSLight() {
        mThreadHandler.removeMessages(MyThreadHandler.ACTION_CLOSE_SOS);
        mThreadHandler.obtainMessage(MyThreadHandler.ACTION_OPEN_SOS).sendToTarget();
    }

    /**
     * Drops a pending SOS open so this close wins.
     */
    private void closeSOSLight() {
        mThreadHandler.removeMessages(MyThreadHandler.ACTION_OPEN_SOS);
        mThreadHandler.obtainMessage(MyThreadHandler.ACTION_CLOSE_SOS).sendToTarget();
    }

    /**
     * Reads the state on the caller's thread; it is true during SOS when a steady light is waiting
     * to be restored.
     */
    private boolean isLightOn() {
        return getCurrentState() == LightState.LIGHT_ON;
    }

    /**
     * The listener then receives the onLightOpen, onLightClose, onLightError and onSOSLightChange
     * callbacks sent by the notify methods.
     */
    private void registerLightServiceListener(ILightServiceListener l) {
        mListenerList.register(l);
    }

    private void unRegisterLightServiceListener(ILightServiceListener l) {
        mListenerList.unregister(l);
    }

}
