package cn.dradaria.v5light.preset.util;

import android.util.Log;

/**
 * The app's debug log.
 */
public class ZLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
