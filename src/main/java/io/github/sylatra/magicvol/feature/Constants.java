/*
 * Holds the shared constants for the preference keys, the step layout of the volume slider, the
 * media stream number and the log tag, plus one helper that builds the per-step preference key.
 */
package io.github.sylatra.magicvol.feature;

/**
 * 全局常量。
 */
public final class Constants {

    private Constants() {}

    /** SharedPreferences 文件名。*/
    public static final String PREFS = "magicvol";

    /** 音量滑条步数（含 0 格）。*/
    public static final int STEPS = 10;

    /** 可自定义百分比的格数，由 (STEPS - 1) 决定。*/
    public static final int CUSTOM_STEPS = STEPS - 1;

    /** 默认格。*/
    public static final int DEFAULT_STEP = 5;

    /** 每一格对应的索引数。索引上限 = CUSTOM_STEPS * INDEX_PER_STEP = 90。*/
    public static final int INDEX_PER_STEP = 10;

    /** prefs 里第 step 格百分比的 key 前缀。*/
    public static final String KEY_PREFIX = "pct_";

    /** debug 开关。*/
    public static final String KEY_DEBUG = "debug_log";

    /** 命名档案列表（JSON 字符串）。*/
    public static final String KEY_SCHEMES = "schemes";

    /** 当前激活档案的名字。*/
    public static final String KEY_ACTIVE_SCHEME = "scheme_active";

    /** 推荐档是否已注入过的标记。*/
    public static final String KEY_PRESET_SEEDED = "preset_seeded";

    /** 推荐档固定预设的标记。*/
    public static final String KEY_PRESET_FIXED = "preset_fixed";

    /** AOSP 常量 STREAM_MUSIC = 3；媒体音量用它控制。*/
    public static final int STREAM_MUSIC = 3;

    /** system 包名。*/
    public static final String PKG_ANDROID = "android";

    /** logcat 的固定 TAG。 */
    public static final String TAG = "MagicVol";

    /** 生成第 step 格百分比的 key。*/
    public static String key(int step) {
        // For example, step 3 gives the key pct_3.
        return KEY_PREFIX + step;
    }
}
