/*
 * Checks and requests the camera permission the flashlight needs. It also records in shared
 * preferences whether the first launch has passed, and shows a dialog that leads to the app's
 * settings page or closes the activity. isPermissionGranted either answers true at once or starts
 * the system request and answers false, so the caller must wait for the permission-result
 * callback. The dialog is kept in a field so that dismissWarningDialog on the same instance can
 * close it later.
 */
package cn.dradaria.v5light.preset.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.dradaria.v5light.preset.R;

/**
 * Runtime permission checks of the flashlight. Missing permissions are asked for with request
 * code 66, which MainActivity.onRequestPermissionsResult handles.
 */
public class LightPermissionUtil {

    public static final int REQUEST_CODE_PERMISSION = 66;
    /**
     * Only CAMERA is listed; any entry added here is covered by both the check and the request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA};
    private static final String SHARED_PREF_NAME = "v5light";
    private static final String KEY_FIRST_LAUNCH = "isFirstLaunch";

    private AlertDialog mWarningDialog;

    /**
     * Returns true only when every entry in PERMISSIONS is granted, and returns false at the first
     * one that is not.
     */
    public static boolean isHaveAllPermission(Context context) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean isPermissionGranted(Activity activity) {
        if (isHaveAllPermission(activity)) {
            return true;
        }
        // The request is asynchronous, so false here means the permission has been asked for, not
        // that it was denied.
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE_PERMISSION);
        return false;
    }

    public boolean isFirstLaunch(Context context) {
        // A missing key defaults to true, so a fresh install counts as a first launch until
        // saveFirstLaunchToSharedPref stores false.
        return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public void saveFirstLaunchToSharedPref(Context context, boolean isFirstLaunch) {
        // apply writes to disk in the background, but later reads through getSharedPreferences see
        // the new value at once.
        context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_FIRST_LAUNCH, isFirstLaunch).apply();
    }

    /**
     * Tells the user that the flashlight needs the permission: one button opens the app's
     * settings page, the other finishes the activity.
     */
    public void showWarningDialog(final Activity activity, String[] permissions) {
        mWarningDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.warning_title)
                .setMessage(R.string.warning_message)
                .setPositiveButton(R.string.warning_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package scheme with this app's package name opens this app's own
                        // details page in the system settings.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.warning_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    public void dismissWarningDialog() {
        // The null check covers a call before any dialog was built, and isShowing avoids
        // dismissing a dialog that is already closed.
        if (mWarningDialog != null && mWarningDialog.isShowing()) {
            mWarningDialog.dismiss();
        }
    }
}
