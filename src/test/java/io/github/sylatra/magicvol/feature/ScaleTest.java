/*
 * Checks that Scale.remap returns its input until markPatched is called, then maps music indices
 * through the default table, with index 4 of 90 falling to step 0 and so to 0.
 */
package io.github.sylatra.magicvol.feature;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaleTest {

    @Test
    public void remapPassesThroughUntilPatchedThenFollowsTheTable() {
        assertEquals(45, Scale.remap(45));
        Scale.markPatched(15);
        // 没有 Context 时用默认表：45 → 第 5 格 56% → round(90 × 0.56) = 50
        assertEquals(50, Scale.remap(45));
        assertEquals(90, Scale.remap(90));
        assertEquals(0, Scale.remap(4));
    }
}
