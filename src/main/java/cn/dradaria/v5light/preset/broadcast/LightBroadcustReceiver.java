/*
 * Turns home-key and notification broadcasts into starts of MainActivity or LightService and keeps
 * no state between broadcasts. onReceive dispatches on the action string. Home-open is gated on an
 * interactive screen and on permissions, while home-close starts the activity with no checks. The
 * notify action reads its state extra and either starts the service or, when permissions are
 * missing, opens the activity instead.
 */
package cn.dradaria.v5light.preset.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import cn.dradaria.v5light.preset.MainActivity;
import cn.dradaria.v5light.preset.service.LightService;
import cn.dradaria.v5light.preset.util.LightPermissionUtil;
import cn.dradaria.v5light.preset.util.ZLog;

/**
 * Routes home-key and notification broadcasts to MainActivity or LightService, passing OPEN_LIGHT
 * or CLOSE_LIGHT under ACTION_KEY.
 */
public class LightBroadcustReceiver extends BroadcastReceiver {
	private static final String HOME_OPEN = "com.ztemt.v5light.home_key_open_light";
	private static final String HOME_CLOSE = "com.ztemt.v5light.home_key_close_light";
	public static final String ACTION_KEY = "action";
	public static final String OPEN_LIGHT = "openLight";
	public static final String CLOSE_LIGHT = "closeLight";

	public static final String NOTIFY_LIGHT = "com.ztemt.v5light.notify_light";

	public static final String LIGHT_NOTIFY = "com.ztemt.v5light.light_notify";

	/**
	 * Extra read by handleNotifyLightAction; only NOTIFY_STATE_OPEN and NOTIFY_STATE_CLOSE lead to
	 * an action, and any other value is only logged.
	 */
	public static final String NOTIFY_STATE_KEY = "NotifyAction";
	public static final String NOTIFY_STATE_OPEN = "NotifyOpen";
	public static final String NOTIFY_STATE_CLOSE = "NotifyClose";

	private static final String TAG = "v5light:" + "[LightBroadcustReceiver]";

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		ZLog.d(TAG, "received action = " + action);
		// Any action other than the three handled constants falls through to the last branch and
		// is only logged.
		if (action.equals(HOME_OPEN)) {
			handleActionHomeOpen(context, OPEN_LIGHT);
		} else if (action.equals(HOME_CLOSE)) {
			sendIntentToActivity(context, CLOSE_LIGHT);
		} else if (action.equals(NOTIFY_LIGHT)) {
			handleNotifyLightAction(context, intent);
		} else {
			ZLog.d(TAG, "LightBroadcastReceiver unknown action");
		}
	}

	/**
	 * Drops the broadcast silently when PowerManager is unavailable or the screen is not
	 * interactive. Below API 23 there are no runtime permissions, so the activity starts without
	 * the permission check.
	 */
	private void handleActionHomeOpen(final Context context, String action) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			if (pm.isInteractive()) {
				// from 6.0 on, only open when all permissions are granted
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					startActivityOnHomeTouch(context, action);
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& LightPermissionUtil.isHaveAllPermission(context)) {
						startActivityOnHomeTouch(context, action);
					}
				}
			}
		}
	}

	private void startActivityOnHomeTouch(Context context, String action) {
		ZLog.d(TAG, "openActivityOnHomeTouch");
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(ACTION_KEY, action);
		// NEW_TASK is needed because a receiver's Context is not an Activity. NO_USER_ACTION keeps
		// the activity being left from getting onUserLeaveHint.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		context.startActivity(intent);
	}

	/**
	 * Builds the same intent as startActivityOnHomeTouch but with no screen or permission gate, so
	 * a close request always reaches the activity.
	 */
	private void sendIntentToActivity(final Context context, String action) {
		ZLog.d(TAG, "sendIntentToActivity");
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(ACTION_KEY, action);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		context.startActivity(intent);
	}

	private void handleNotifyLightAction(final Context context, Intent intent) {
		String broadcastAction = intent.getAction();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String state = bundle.getString(NOTIFY_STATE_KEY);
			if (state.equals(NOTIFY_STATE_OPEN)) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
						|| LightPermissionUtil.isHaveAllPermission(context)) {
					startLightService(context, OPEN_LIGHT, broadcastAction);
				} else {
					// No ACTION_KEY extra is put here, so MainActivity opens without an open or
					// close request.
					Intent activityIntent = new Intent(context, MainActivity.class);
					activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					context.startActivity(activityIntent);
				}
			} else if (state.equals(NOTIFY_STATE_CLOSE)) {
				startLightService(context, CLOSE_LIGHT, broadcastAction);
			} else {
				ZLog.d(TAG, "received unknown data");
			}
		}
	}

	/**
	 * The originating action travels under the literal extra name broadcastAction. For example, a
	 * NotifyClose broadcast yields ACTION_KEY=closeLight plus broadcastAction set to the
	 * NOTIFY_LIGHT string.
	 */
	private void startLightService(final Context context, final String key,
			String value) {
		final Intent service = new Intent(context, LightService.class);
		service.putExtra(ACTION_KEY, key);
		service.putExtra("broadcastAction", value);
		context.startService(service);
	}
}
