/*
 * Converts between raw volume indexes, slider steps and percents using a nine-element percent
 * table. sanitize normalizes any table, and the other methods clamp out-of-range steps and
 * indexes.
 */
package io.github.sylatra.magicvol.feature;

/**
 * 音量曲线表：把"用户看到的第 N 格"映射为 native 音量索引。
 *
 * <p>纯函数，不碰 Context / prefs；只认九格百分比这一个裸数组。
 */
public final class StepTable {

    private StepTable() {}

    /** 九格默认百分比。 */
    private static final int[] DEFAULTS = {11, 22, 33, 44, 56, 67, 78, 89, 100};

    /** 初始百分比：新装 / reset / 容错回退。*/
    public static int[] defaults() {
        // Returns a copy, so callers can change it without altering DEFAULTS.
        return DEFAULTS.clone();
    }

    /** 第 step 格默认百分比。step 1..CUSTOM_STEPS；越界按最近端夹住。*/
    public static int defaultPercent(int step) {
        int i = step - 1;
        if (i < 0) i = 0;
        if (i > Constants.CUSTOM_STEPS - 1) i = Constants.CUSTOM_STEPS - 1;
        return DEFAULTS[i];
    }

    /** 把九格百分比夹成合法表：每格 1..100 且非递减；缺失或非正值用默认值。*/
    public static int[] sanitize(int[] pct) {
        int[] out = new int[Constants.CUSTOM_STEPS];
        // Starting at 1 keeps every value at least 1. Each value is then raised to match its
        // predecessor, so {0, 50, 30, ...} becomes {11, 50, 50, ...}.
        int last = 1;
        for (int i = 0; i < Constants.CUSTOM_STEPS; i++) {
            int v = (pct != null && i < pct.length && pct[i] > 0) ? pct[i] : DEFAULTS[i];
            if (v < last) v = last;
            if (v > 100) v = 100;
            out[i] = v;
            last = v;
        }
        return out;
    }

    /** 第 step 格的百分比。step <= 0 返回 0；超出表长按最后一格。*/
    public static int percentOfStep(int[] pct, int step) {
        if (step <= 0) return 0;
        int i = step - 1;
        if (i > pct.length - 1) i = pct.length - 1;
        return pct[i];
    }

    /**
     * 索引（0..indexDenom）→ 就近取整量化到 0..CUSTOM_STEPS 格。
     */
    public static int stepOfIndex(int rawIdx, int indexDenom) {
        if (rawIdx <= 0 || indexDenom <= 0) return 0;
        // The float multiply before the divide avoids integer truncation; for example, index 30 of
        // 90 gives round(3.0) = 3.
        int s = Math.round(rawIdx * (float) Constants.CUSTOM_STEPS / indexDenom);
        if (s < 0) return 0;
        if (s > Constants.CUSTOM_STEPS) return Constants.CUSTOM_STEPS;
        return s;
    }

    /**
     * 格 → native 索引：{@code round(indexDenom × pct/100)}，夹到 1..indexDenom。
     * step 或 indexDenom 非正时返回 0。
     */
    public static int nativeIndexOfStep(int[] pct, int step, int indexDenom) {
        if (step <= 0 || indexDenom <= 0) return 0;
        int p = percentOfStep(pct, step);
        int idx = Math.round(indexDenom * (p / 100f));
        // A small percent such as 1 of 90 rounds to round(0.9) = 1. This lower clamp keeps any
        // positive step off index 0 even when rounding gives 0.
        if (idx < 1) idx = 1;
        if (idx > indexDenom) idx = indexDenom;
        return idx;
    }
}
