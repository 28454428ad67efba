/*
 * Runs the flashlight screen. It binds to LightService, asks it to switch the steady light or the
 * SOS flashing on and off, and follows the state the service reports back. Service callbacks
 * arrive in ILightServiceListenerImp and are posted to MyHandler, which updates fields on the main
 * thread and finishes the activity once the light closes or fails. A launch carrying the
 * "openLight" extra switches on home-touch mode. In that mode the lock-screen layout is shown and
 * the control-center package gets an enable=false broadcast. Screen-off or a "closeLight" intent
 * then turn the light off, unless the user chose keep-on in the hint view. The light is opened
 * only after the service connects and permission is granted.
 */
package cn.dradaria.v5light.preset;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.dradaria.v5light.preset.service.ILightService;
import cn.dradaria.v5light.preset.service.ILightServiceListener;
import cn.dradaria.v5light.preset.service.LightService;
import cn.dradaria.v5light.preset.service.LightService.LightState;
import cn.dradaria.v5light.preset.util.LightPermissionUtil;
import cn.dradaria.v5light.preset.util.ZLog;
import cn.dradaria.v5light.preset.view.FlashlightLayout;
import cn.dradaria.v5light.preset.view.HintView;

import java.lang.ref.WeakReference;

public class MainActivity extends Activity {

    private static final String TAG = "v5light:[MainActivity]";

    /**
     * Permission helper: checked on every resume and on connect, and its warning dialog is
     * dismissed in onDestroy.
     */
    private LightPermissionUtil mLightPermissionUtil;

    public static final String ACTION_KEY_HOME_OPEN = "isHomeTouch";
    /**
     * Null until onServiceConnected, and null again after a disconnect or binder death; every
     * method that calls it checks for null first.
     */
    private ILightService mLightService;
    /**
     * Changed by MyHandler from service reports and by closing SOS; read on connect so a light
     * that is already on is not opened again.
     */
    private LightState mCurrentLightState = LightState.LIGHT_OFF;
    private ILightServiceListenerImp mLightServiceListener;
    /**
     * True only while the current intent carried "openLight"; it gates the automatic close on
     * screen-off and on "closeLight".
     */
    private boolean mIsHomeTouch;
    private Handler mHandler;
    /**
     * When true, screen-off and "closeLight" leave the light on; set by the hint view, forced on
     * during SOS, cleared in onDestroy.
     */
    private boolean mIsKeepon;
    private HintView mHintView;
    private FlashlightLayout mFlashlightLayout;
    private Runnable mRunnable;
    private boolean mIsSOSLight;
    /**
     * Keep-on value saved when SOS starts and restored when SOS ends; the hint view also sets it
     * to true.
     */
    private boolean mfirstKeeponStatus;

    private final static String NOTIFY_CONTROL_CENTER= "cn.dradaria.controlcenter.action.SET_ENABLE";
    private final static String PACKAGENAME_CONTROL_CENTER = "cn.dradaria.controlcenter";
    /**
     * Last enable value broadcast to the control-center package; onStop uses it to send true again
     * if false was the last one sent.
     */
    private boolean mIsControlCenterEnabled = true;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
     * exists.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ZLog.d(TAG, "received action:" + action + "--mIsKeepon:" + mIsKeepon+ "---mIsHomeTouch:" + mIsHomeTouch);
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Example: home-touch launch, hint view untouched, screen goes off, so closeLight
                // runs; when the service reports onLightClose, MyHandler finishes the activity.
                if (mIsHomeTouch && !mIsKeepon) {
                    closeLight();
                }
            } else {
                ZLog.d(TAG, "received an Unknown action, return");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this window appear above the keyguard, so a home-touch launch works on a locked
        // screen.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Must come before setContentView, which the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        mFlashlightLayout = findViewById(R.id.flashlight_layout);
        mHintView = findViewById(R.id.mhintview);
        mLightPermissionUtil = new LightPermissionUtil();
        // Built on the main thread, so messages from the listener run there; the listener exists
        // before binding, so onServiceConnected can register it.
        mHandler = new MyHandler(this);
        mLightServiceListener = new ILightServiceListenerImp(mHandler);
        Intent intent = new Intent(this, LightService.class);
        // Binding is asynchronous, so the light is not opened here; onServiceConnected does that.
        // The result is only logged.
        boolean flag = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        String action = getIntent().getStringExtra("action");
        // Only marks home-touch mode; the service is not connected yet, so the light itself is
        // opened on connect.
        if ("openLight".equals(action)) {
            updateHintViewVisible(true);
        }
        mFlashlightLayout.setSosOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openOrCloseSOS();
            }
        });
        mFlashlightLayout.setPowerOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Requests the close only; the activity finishes when the service reports
                // onLightClose.
                closeLight();
            }
        });
        initBroadcastReceiver();
        ZLog.d(TAG, "flag:" + flag);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLightPermissionUtil.isPermissionGranted(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getStringExtra("action");
        ZLog.d(TAG, " received action = " + action);
        // A missing or empty action leaves home-touch mode: the lock-screen layout closes and the
        // hint listener is removed.
        if (TextUtils.isEmpty(action)) {
            ZLog.d(TAG, "received a NULL action, return.");
            updateHintViewVisible(false);
            return;
        } else if ("openLight".equals(action)) {
            // Skipped with a log if the service is not connected yet.
            openLight();
            updateHintViewVisible(true);
        } else if ("closeLight".equals(action)) {
            // Same rule as the screen-off receiver: close only in home-touch mode without keep-on.
            if (mIsHomeTouch && !mIsKeepon) {
                closeLight();
            } else {
                ZLog.d(TAG, "mIsHomeTouch:" + mIsHomeTouch + "--mIsKeepon:" + mIsKeepon);
            }
        }
    }

    /**
     * setPackage limits delivery to the control-center package; the value is stored first so
     * onStop can restore it.
     */
    private void sendBroadcastToControlCenter(boolean isEnable) {
        mIsControlCenterEnabled = isEnable;
        Intent intent = new Intent(NOTIFY_CONTROL_CENTER);
        intent.putExtra("enable", isEnable);
        intent.putExtra("reason", "v5light");
        intent.setPackage(PACKAGENAME_CONTROL_CENTER);
        sendBroadcast(intent);
    }

    private void updateHintViewVisible(boolean isHomeTouch) {
        mIsHomeTouch = isHomeTouch;
        if (mIsHomeTouch) {
            mFlashlightLayout.openLockScreen();
            sendBroadcastToControlCenter(false);
            // Any change of the hint view counts, since state is ignored: keep-on becomes true and
            // the control center is enabled again.
            mHintView.setOnChangeListener(new HintView.OnChangeListener() {

                @Override
                public void onChange(HintView sv, boolean state) {
                    mIsKeepon = true;
                    mfirstKeeponStatus = true;
                    if (mIsHomeTouch) {
                        sendBroadcastToControlCenter(true);
                    }
                }
            });
        } else {
            mFlashlightLayout.closeLockScreen();
            mHintView.setOnChangeListener(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check stops a second post; onStop cancels the task and clears the field, so
        // each onStart posts a fresh start 250 ms later.
        if (mRunnable == null) {
            mRunnable = new Runnable() {

                @Override
                public void run() {
                    mFlashlightLayout.start();

                }
            };
            mFlashlightLayout.postDelayed(mRunnable, 250);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Re-enables the control center when leaving the foreground, if home-touch mode disabled
        // it and nothing enabled it again.
        if (!mIsControlCenterEnabled) {
            sendBroadcastToControlCenter(true);
        }
        if (mRunnable != null) {
            mFlashlightLayout.removeCallbacks(mRunnable);
            mRunnable = null;
        }
        // Runs after the pending start is cancelled, so start cannot run after clear.
        mFlashlightLayout.clear();
    }

    @Override
    public void onBackPressed() {
        // if keyguard is locking, do nothing
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // With the keyguard locked, back does nothing and the screen stays. Otherwise HOME is
        // launched rather than calling super, so back never finishes this activity.
        if (!km.isKeyguardLocked()) {
            // go to HOME if keyguard is not locked
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLightService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ZLog.d(TAG, "onServiceConnected");
            mLightService = ILightService.Stub.asInterface(service);
            try {
                // linkToDeath lets binderDied rebind. On any exception the trace is printed and
                // mLightService stays set.
                service.linkToDeath(mDeathRecipient, 0);
                mLightService.registerLightServiceListener(mLightServiceListener);
                boolean isPermission = mLightPermissionUtil.isPermissionGranted(MainActivity.this);
                // Opens only if permission is granted and no light is known to be on; after a
                // rebind with the state still LIGHT_ON, nothing is reopened.
                if (isPermission && mCurrentLightState == LightState.LIGHT_OFF) {
                    openLight();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZLog.d(TAG, "onDestory");
        mIsKeepon = false;
        unregisterReceiver(mBroadcastReceiver);
        if (mLightPermissionUtil != null) {
            mLightPermissionUtil.dismissWarningDialog();
        }
        // Unregisters only while the service binder is alive; unbinding happens either way.
        if (mLightService != null && mLightService.asBinder().isBinderAlive()) {
            try {
                mLightService.unRegisterLightServiceListener(mLightServiceListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        unbindService(mServiceConnection);
    }

    /**
     * Runs on a binder thread, not the main thread.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            // Returns early when the service reference was already cleared, so unlink and rebind
            // happen at most once per reference. The field is read once, since the main thread can
            // clear it meanwhile.
            ILightService lightService = mLightService;
            if (lightService == null) {
                ZLog.d(TAG, "binderDied mLightService is null");
                return;
            }
            lightService.asBinder().unlinkToDeath(mDeathRecipient, 0);
            mLightService = null;
            // Rebinding leads to onServiceConnected again, which registers the listener again and
            // may reopen the light.
            Intent intent = new Intent(MainActivity.this, LightService.class);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    };

    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Toggles SOS from the SOS button; does nothing until the service is connected.
     */
    private void openOrCloseSOS() {
        if (mLightService == null) {
            ZLog.d(TAG, "mLightService is null");
            return;
        }
        try {
            if (!mIsSOSLight) {
                // The service call comes first, so if it throws, the layout and flags stay
                // unchanged.
                mLightService.openSOSLight();
                mFlashlightLayout.openSosFlashLight();
                mIsSOSLight = true;
                mfirstKeeponStatus = mIsKeepon;
                // While SOS runs, screen-off and "closeLight" in home-touch mode leave the light
                // on.
                mIsKeepon = true;
            } else {
                mLightService.closeSOSLight();
                mFlashlightLayout.closeSosFlashLight();
                // The state is recorded as LIGHT_ON after SOS, so a later connect does not open
                // the light again.
                mCurrentLightState = LightState.LIGHT_ON;
                mIsSOSLight = false;
                // SOS forced keep-on to true, so the choice saved before SOS is restored. If this
                // launch came from the home touch and the user had not chosen keep-on before SOS,
                // turning SOS off also turns the light off.
                mIsKeepon = mfirstKeeponStatus;
                if (mIsHomeTouch && !mfirstKeeponStatus) {
                    mIsKeepon = false;
                    closeLight();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only requests the light; mCurrentLightState changes when the service reports onLightOpen.
     */
    private void openLight() {
        ZLog.d(TAG, "openLight");
        if(mLightService == null){
            ZLog.d(TAG, "openLight mLightService is null");
            return;
        }
        try {
            mLightService.openLight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only requests the close; the state and finishing follow the service's onLightClose report.
     */
    private void closeLight() {
        if (mLightService == null) {
            ZLog.d(TAG, "closeLight mLightService is null");
            return;
        }
        try {
            mLightService.closeLight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case LightPermissionUtil.REQUEST_CODE_PERMISSION: {
                // An empty result, such as an interrupted request, is ignored and the screen stays
                // as it is.
                if (grantResults.length > 0) {
                    boolean isGranted = true;
                    boolean isShowRationale = false;
                    // Checks each permission again instead of reading grantResults: granted only
                    // if all are, and a rationale is due if any needs one.
                    for (String permission : permissions) {
                        isGranted &= ContextCompat.checkSelfPermission(this,
                                permission) == PackageManager.PERMISSION_GRANTED;
                        isShowRationale |= ActivityCompat.shouldShowRequestPermissionRationale(this,
                                permission);
                    }

                    if (isGranted) {
                        openLight();
                    } else {
                        // A rationale-eligible denial just finishes. Otherwise the first launch
                        // records that flag and finishes, and later launches show the warning
                        // dialog.
                        if (isShowRationale) {
                            finish();
                        } else {
                            if (mLightPermissionUtil.isFirstLaunch(this)) {
                                mLightPermissionUtil.saveFirstLaunchToSharedPref(this, false);
                                finish();
                            } else {
                                mLightPermissionUtil.showWarningDialog(this, permissions);
                            }
                        }
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Binder stub whose calls come from the service; each one only posts a message, so all state
     * and view changes happen in MyHandler.
     */
    private class ILightServiceListenerImp extends ILightServiceListener.Stub {

        public Handler mHandler;

        public ILightServiceListenerImp(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void onLightOpen() throws RemoteException {
            ZLog.d(TAG, "onLightOpen");
            mHandler.obtainMessage(MyHandler.MSG_ON_LIGHT_OPEN).sendToTarget();
        }

        @Override
        public void onLightClose() throws RemoteException {
            ZLog.d(TAG, "onLightClose");
            mHandler.obtainMessage(MyHandler.MSG_ON_LIGHT_CLOSE).sendToTarget();
        }

        @Override
        public void onLightError() throws RemoteException {
            ZLog.d(TAG, "onLightError");
            mHandler.obtainMessage(MyHandler.MSG_ON_LIGHT_ERROR).sendToTarget();
        }

        @Override
        public void onSOSLightChange(boolean isLightOn) {
            Message message = mHandler.obtainMessage(MyHandler.MSG_ON_SOS_LIGHT_CHANGE);
            // The boolean is boxed into obj and unboxed by MyHandler.
            message.obj = isLightOn;
            message.sendToTarget();

        }

    };


    /**
     * Static, holding only a weak reference, so queued messages do not keep a destroyed activity
     * in memory.
     */
    private static class MyHandler extends Handler {

        private static final int MSG_ON_LIGHT_OPEN = 1;
        private static final int MSG_ON_LIGHT_CLOSE = 2;
        private static final int MSG_ON_LIGHT_ERROR = 3;
        private static final int MSG_ON_SOS_LIGHT_CHANGE = 4;

        private WeakReference<MainActivity> mWeakReference;

        public MyHandler(MainActivity activity) {
            mWeakReference = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            MainActivity activity = mWeakReference.get();
            // The message is dropped once the activity has been collected.
            if (activity == null) {
                ZLog.d(TAG, "activity is null");
                return;
            }
            switch (msg.what) {
                case MSG_ON_LIGHT_OPEN:
                    activity.mCurrentLightState = LightState.LIGHT_ON;
                    break;
                case MSG_ON_LIGHT_CLOSE:
                    activity.mCurrentLightState = LightState.LIGHT_OFF;
                    // A close also ends any SOS; in home-touch mode the control center receives
                    // enable=true before the screen finishes.
                    activity.mIsSOSLight = false;
                    if (activity.mIsHomeTouch) {
                        Intent intent = new Intent(NOTIFY_CONTROL_CENTER);
                        intent.putExtra("enable", true);
                        intent.putExtra("reason", "v5light");
                        intent.setPackage(PACKAGENAME_CONTROL_CENTER);
                        activity.sendBroadcast(intent);
                    }
                    // Every close report ends the screen, whether the close came from the power
                    // button, screen-off or SOS.
                    activity.finish();
                    break;
                case MSG_ON_LIGHT_ERROR:
                    activity.mCurrentLightState = LightState.LIGHT_OFF;
                    // An error also ends the screen, with the state set to off.
                    activity.finish();
                    break;
                case MSG_ON_SOS_LIGHT_CHANGE:
                    boolean isSOSLightOn = (Boolean) msg.obj;
                    if (isSOSLightOn) {
                        // Only the layout follows each flash; the blinking itself is timed by the
                        // service's reports.
                        activity.mFlashlightLayout.onSosFlashLight();
                    } else {
                        activity.mFlashlightLayout.offSosFlashLight();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
