/*
 * Defines the provider authority, the table and debug URIs with their path segments, and the
 * column names that the settings provider and VolumeSettings must agree on.
 */
package io.github.sylatra.magicvol.feature;

import android.net.Uri;

/**
 * 设置 ContentProvider 与 system 进程中 {@link VolumeSettings} 之间的跨进程协议常量。
 *
 * <p>{@code table} 返回 {@code step}/{@code pct} 两列的九格百分比，
 * {@code debug} 返回 {@code on} 列的 debug 开关。
 */
public final class SettingsContract {

    private SettingsContract() {}

    public static final String AUTHORITY = "io.github.sylatra.magicvol.settings";
    public static final Uri TABLE_URI = Uri.parse("content://" + AUTHORITY + "/table");
    /** debug 总开关的独立 URI。query 读它的 {@code on} 列。*/
    public static final Uri DEBUG_URI = Uri.parse("content://" + AUTHORITY + "/debug");

    /**
     * These path segments match the last segment of TABLE_URI and DEBUG_URI.
     */
    public static final String PATH_TABLE = "table";
    public static final String PATH_DEBUG = "debug";

    public static final String COL_STEP = "step";
    public static final String COL_PCT = "pct";
    public static final String COL_ON = "on";
}
