/*
 * Serves the nine-step percent table to Scale.remap inside the system process, caching each
 * provider query result for one second. attach must be called first; until then every call returns
 * uncached defaults. Each successful query also refreshes the debug flag in Logs and logs the
 * table when it changes.
 */
package io.github.sylatra.magicvol.feature;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

/**
 * system 进程内的表缓存读点。通过 ContentProvider 读取九格百分比，
 * 带 1 秒 TTL 缓存：命中直返，过期重新查询，失败退默认值。
 */
public final class VolumeSettings {

    private VolumeSettings() {}

    private static volatile Context sContext;
    private static volatile int[] sCached;
    private static volatile long sStamp;
    /**
     * A single flag is shared by all warning messages, so after the first warning, later ones of
     * any kind are dropped.
     */
    private static volatile boolean sOnceWarned;
    /**
     * Holds the last table text that was logged; logOnce uses it to skip tables that have not
     * changed.
     */
    private static volatile String sLogged;

    /** 1s TTL：高频命中零 IPC，改值 ≤ 1s 即同步。*/
    private static final long TTL_MS = 1000L;

    /** 记录用于查询的 Context；null 忽略。 */
    public static void attach(Context ctx) {
        if (ctx != null) sContext = ctx;
    }

    /** 当前九格百分比表。没有 Context 或 query 失败时退 {@link StepTable#defaults()}。*/
    public static int[] table() {
        Context ctx = sContext;
        if (ctx == null) {
            warnOnce("no system context yet, using defaults");
            return StepTable.defaults();
        }
        long now = SystemClock.uptimeMillis();
        int[] snap = sCached;
        if (snap != null && now - sStamp < TTL_MS) return snap;
        int[] fresh = query(ctx);
        // The result is cached even when it is the defaults from a failed query, so a failure is
        // retried only after TTL_MS.
        sCached = fresh;
        sStamp = now;
        return fresh;
    }

    private static int[] query(Context ctx) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(SettingsContract.TABLE_URI, null, null, null, null);
            if (c == null) {
                warnOnce("settings provider returned null, using defaults");
                return StepTable.defaults();
            }
            int[] pct = new int[Constants.CUSTOM_STEPS];
            boolean[] seen = new boolean[Constants.CUSTOM_STEPS];
            int iStep = c.getColumnIndex(SettingsContract.COL_STEP);
            int iPct = c.getColumnIndex(SettingsContract.COL_PCT);
            while (c.moveToNext()) {
                int s = c.getInt(iStep);
                int p = c.getInt(iPct);
                // Rows with a step outside 1..9 are ignored, and a repeated step keeps the value
                // from its last row.
                if (s >= 1 && s <= Constants.CUSTOM_STEPS) {
                    pct[s - 1] = p;
                    seen[s - 1] = true;
                }
            }
            for (int i = 0; i < pct.length; i++) {
                // Steps with no row take their default percent before sanitize clamps the table
                // into order.
                if (!seen[i]) pct[i] = StepTable.defaultPercent(i + 1);
            }
            int[] sane = StepTable.sanitize(pct);
            // The debug flag is refreshed only after a successful table read, so it follows the
            // same one-second cadence.
            refreshDebugFlag(ctx);
            logOnce(sane);
            return sane;
        } catch (Throwable t) {
            warnOnce("read MagicVol settings failed: " + t);
            return StepTable.defaults();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * 随表查询一起刷新 debug 开关。
     * provider 读不到 / 无数据 / 任何异常时保持原值不变。
     */
    private static void refreshDebugFlag(Context ctx) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(SettingsContract.DEBUG_URI, null, null, null, null);
            if (c == null || !c.moveToFirst()) return;
            int iOn = c.getColumnIndex(SettingsContract.COL_ON);
            // A missing on column reads as off rather than leaving the flag unchanged.
            boolean on = iOn >= 0 && c.getInt(iOn) != 0;
            Logs.setDebug(on);
        } catch (Throwable ignore) {
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    private static void logOnce(int[] pct) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pct.length; i++) {
            if (i > 0) sb.append('/');
            sb.append(pct[i]);
        }
        String now = sb.toString();
        // Compares the joined text, such as 11/22/33/44/56/67/78/89/100, so the table is logged
        // only when it differs from the last one logged.
        if (!now.equals(sLogged)) {
            sLogged = now;
            Logs.i("settings loaded: " + now);
        }
    }

    private static void warnOnce(String msg) {
        if (!sOnceWarned) {
            sOnceWarned = true;
            Logs.w(msg);
        }
    }
}
