/*
 * Checks Schemes without Android: serialize and parse round trips, how parse treats bad or short
 * input, name suggestion and lookup, and when the preset is added or recognised.
 */
package io.github.sylatra.magicvol.feature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SchemesTest {

    @Test
    public void serializeThenParseKeepsEntries() {
        List<Schemes.Entry> in = Arrays.asList(Schemes.recommended(),
                new Schemes.Entry("a", new int[]{5, 10, 15, 20, 25, 30, 35, 40, 45}));
        List<Schemes.Entry> out = Schemes.parse(Schemes.serialize(in));
        assertEquals(2, out.size());
        assertEquals(Schemes.PRESET_NAME, out.get(0).name);
        assertArrayEquals(Schemes.PRESET_PCT, out.get(0).pct);
        assertArrayEquals(in.get(1).pct, out.get(1).pct);
    }

    @Test
    public void parseSkipsBadEntriesAndFillsShortTables() {
        List<Schemes.Entry> out = Schemes.parse(
                "[{\"name\":\" \",\"pct\":[1]},{\"name\":\"a\"},5,{\"name\":\" b \",\"pct\":[30]}]");
        assertEquals(1, out.size());
        assertEquals("b", out.get(0).name);
        assertArrayEquals(new int[]{30, 30, 33, 44, 56, 67, 78, 89, 100}, out.get(0).pct);
        assertTrue(Schemes.parse(null).isEmpty());
        // Truncated JSON yields an empty list rather than an exception.
        assertTrue(Schemes.parse("[{\"name\":").isEmpty());
    }

    @Test
    public void suggestNameSkipsTakenNames() {
        List<Schemes.Entry> list = new ArrayList<>();
        assertEquals("方案 1", Schemes.suggestName(list));
        list.add(new Schemes.Entry("方案 1", null));
        list.add(new Schemes.Entry("方案 3", null));
        // The lowest free number wins, filling the gap at 2.
        assertEquals("方案 2", Schemes.suggestName(list));
        assertEquals(1, Schemes.indexOf(list, "方案 3"));
        assertEquals(-1, Schemes.indexOf(list, "方案 2"));
    }

    @Test
    public void presetIsAddedOnlyWhenMissingAndNotFixed() {
        List<Schemes.Entry> list = new ArrayList<>();
        assertTrue(Schemes.shouldAddPreset(list, false));
        assertFalse(Schemes.shouldAddPreset(list, true));
        list.add(Schemes.recommended());
        assertFalse(Schemes.shouldAddPreset(list, false));
        assertTrue(Schemes.looksAutoSelectedPreset(Schemes.PRESET_NAME, Schemes.PRESET_PCT));
        assertFalse(Schemes.looksAutoSelectedPreset("a", Schemes.PRESET_PCT));
        // Name and table must both match the preset.
        assertFalse(Schemes.looksAutoSelectedPreset(Schemes.PRESET_NAME, StepTable.defaults()));
    }
}
