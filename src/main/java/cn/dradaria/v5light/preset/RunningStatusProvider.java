/*
 * Keeps a running flag and a reason string only in fields and serves them to any caller as a
 * single-row cursor. Update overwrites both values and query reads them back, so the values live
 * only as long as the provider instance does.
 */
package cn.dradaria.v5light.preset;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Tells other apps whether the flashlight is running. LightService sets isRunning and
 * runningReason through update; query returns them as one row.
 */
public class RunningStatusProvider extends ContentProvider {

    /**
     * The same two strings are the cursor's column names and the ContentValues keys that update
     * reads, so a writer must use exactly these keys.
     */
    private static final String APP_ISRUNNING_KEY = "isRunning";
    private static final String APP_RUNNING_REASON_KEY = "runningReason";

    /**
     * Until the first update, query reports not running with an empty reason.
     */
    private boolean mIsRunning = false;
    private String mRunningReason = "";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(
                new String[] {APP_ISRUNNING_KEY, APP_RUNNING_REASON_KEY});
        // Cursors have no boolean type, so the flag is stored as 1 or 0 and readers compare the
        // int column with 1. The uri, projection and selection are ignored, so every query gets
        // both columns.
        cursor.addRow(new Object[] {mIsRunning ? 1 : 0, mRunningReason});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        mIsRunning = values.getAsBoolean(APP_ISRUNNING_KEY);
        mRunningReason = values.getAsString(APP_RUNNING_REASON_KEY);
        // Reports one changed row whatever the uri or selection.
        return 1;
    }
}
