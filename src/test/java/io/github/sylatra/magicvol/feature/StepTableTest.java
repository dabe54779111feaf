/*
 * Checks StepTable's arithmetic: sanitizing a percent table, clamping steps, and converting
 * between volume index, step and native index.
 */
package io.github.sylatra.magicvol.feature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StepTableTest {

    @Test
    public void sanitizeFillsRaisesAndClamps() {
        assertArrayEquals(StepTable.defaults(), StepTable.sanitize(null));
        // 缺失与非正值取默认，递减的值被抬到前一格，超过 100 的夹到 100
        assertArrayEquals(new int[]{11, 50, 50, 50, 56, 67, 100, 100, 100},
                StepTable.sanitize(new int[]{0, 50, 30, -4, 56, 67, 150}));
    }

    @Test
    public void stepsAndPercentsClampToTheTable() {
        // Steps outside 1..9 clamp: 0 gives step 1's 11, 12 gives step 9's 100; percentOfStep
        // instead gives 0 for step 0.
        assertEquals(11, StepTable.defaultPercent(0));
        assertEquals(100, StepTable.defaultPercent(12));
        int[] pct = StepTable.defaults();
        assertEquals(0, StepTable.percentOfStep(pct, 0));
        assertEquals(100, StepTable.percentOfStep(pct, 12));
    }

    @Test
    public void stepOfIndexRoundsAndClamps() {
        // 45 of 90 is 4.5 steps, rounded to 5; 4 of 90 is 0.4, rounded to 0; a zero maximum gives
        // 0, and 200 clamps to 9.
        assertEquals(5, StepTable.stepOfIndex(45, 90));
        assertEquals(0, StepTable.stepOfIndex(4, 90));
        assertEquals(0, StepTable.stepOfIndex(-1, 90));
        assertEquals(0, StepTable.stepOfIndex(45, 0));
        assertEquals(9, StepTable.stepOfIndex(200, 90));
    }

    @Test
    public void nativeIndexOfStepKeepsPositiveStepsOffZero() {
        int[] pct = {1, 22, 33, 44, 56, 67, 78, 89, 100};
        // 1% of 30 rounds to 0, but a positive step is kept at 1; 56% of 90 is 50.4, giving 50.
        assertEquals(1, StepTable.nativeIndexOfStep(pct, 1, 30));
        assertEquals(50, StepTable.nativeIndexOfStep(pct, 5, 90));
        assertEquals(90, StepTable.nativeIndexOfStep(pct, 12, 90));
        assertEquals(0, StepTable.nativeIndexOfStep(pct, 0, 90));
        assertEquals(0, StepTable.nativeIndexOfStep(pct, 5, 0));
    }
}
