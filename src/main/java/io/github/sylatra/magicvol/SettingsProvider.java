/*
 * Read-only provider behind SettingsContract: "table" answers the nine step/pct rows and "debug"
 * the on flag, both read from the module app's preferences (Constants.PREFS).
 */
package io.github.sylatra.magicvol;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import io.github.sylatra.magicvol.feature.Constants;
import io.github.sylatra.magicvol.feature.SettingsContract;
import io.github.sylatra.magicvol.feature.StepTable;

/**
 * 设置 ContentProvider：只读，供 system 进程里的 VolumeSettings 查询。
 */
public class SettingsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // No setup is needed: each query opens the preferences itself.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Read on every query with no cache, so a change saved in the app shows on the next query.
        SharedPreferences prefs = getContext().getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
        // Only the last segment is compared, so the rest of the URI path is not checked.
        String path = uri.getLastPathSegment();
        if (SettingsContract.PATH_TABLE.equals(path)) {
            // Column order is step then pct; readers take them by position 0 and 1.
            MatrixCursor c = new MatrixCursor(new String[]{SettingsContract.COL_STEP, SettingsContract.COL_PCT});
            for (int step = 1; step <= Constants.CUSTOM_STEPS; step++) {
                // Values are returned as stored, without sanitizing; an unset step gives its
                // default.
                c.addRow(new Object[]{step, prefs.getInt(Constants.key(step), StepTable.defaultPercent(step))});
            }
            return c;
        }
        if (SettingsContract.PATH_DEBUG.equals(path)) {
            MatrixCursor c = new MatrixCursor(new String[]{SettingsContract.COL_ON});
            // The flag is sent as 1 or 0, since a cursor row holds no boolean.
            c.addRow(new Object[]{prefs.getBoolean(Constants.KEY_DEBUG, false) ? 1 : 0});
            return c;
        }
        // Any other path gets a null cursor, which callers have to check.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for either path.
        return null;
    }

    // 只读：写操作一律不支持

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
