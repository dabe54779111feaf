/*
 * Keeps the patched state and the index range of the volume scale in volatile fields, and remaps a
 * raw volume index through the current nine-step percent table, but only after markPatched has
 * been called.
 */
package io.github.sylatra.magicvol.feature;

/**
 * 音量标度的单点状态。
 *
 * <ul>
 *   <li>{@link #nativeMax}：打补丁后记录的 native 最大值（默认 160）。
 *   <li>{@link #indexMax}：索引上限 = {@code Constants.INDEX_PER_STEP * Constants.CUSTOM_STEPS} = 90。
 *   <li>{@link #sPatched}：是否已打补丁。未打时 remap 直接透传。
 * </ul>
 *
 * <p>线程安全：都是 volatile primitives。
 */
public final class Scale {

    private Scale() {}

    private static volatile boolean sPatched;
    private static volatile int sNativeMax = 160;
    private static volatile int sIndexMax = Constants.INDEX_PER_STEP * Constants.CUSTOM_STEPS;

    /** 记录补丁前原有的 native 最大值并标记已打补丁。 */
    public static void markPatched(int nativeMax) {
        sNativeMax = nativeMax;
        sPatched = true;
    }

    /** 未打补丁 → remap 短路。*/
    public static boolean patched() {
        return sPatched;
    }

    public static int nativeMax() {
        return sNativeMax;
    }

    /** 索引上限 = 90。*/
    public static int indexMax() {
        return sIndexMax;
    }

    /** 同 {@link #indexMax()}。*/
    public static int patchedNativeMaxIndex() {
        return sIndexMax;
    }

    /**
     * 把原始索引量化到 0..CUSTOM_STEPS 格，再按当前百分比表换算回 native 索引。
     * 未打补丁时原样返回。
     */
    public static int remap(int rawIdx) {
        if (!sPatched) return rawIdx;
        // With an index range of 90, raw index 45 gives step round(45*9/90) = round(4.5) = 5.
        // Under the default table, step 5 is 56%, so the result is round(90*0.56) = 50.
        int step = StepTable.stepOfIndex(rawIdx, sIndexMax);
        return StepTable.nativeIndexOfStep(VolumeSettings.table(), step, sIndexMax);
    }
}
