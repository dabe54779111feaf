/*
 * Checks VolumeSettings.table() against preferences served through SettingsProvider: defaults
 * without a context, sanitized saved values, a one-second cache and the debug flag pushed to Logs.
 */
package io.github.sylatra.magicvol.feature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** 经项目自己的 manifest 里声明的 SettingsProvider 读取设置。*/
@RunWith(RobolectricTestRunner.class)
public class VolumeSettingsTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void freshProcess() throws Exception {
        // 静态状态在同一沙箱的测试间共享，而假时钟每个测试都归零：清空，像新的 system 进程
        for (String name : new String[]{"sContext", "sCached", "sLogged"}) reset(name, null);
        reset("sStamp", 0L);
        reset("sOnceWarned", false);
        // Logs starts disabled so only a table read can turn it on.
        Logs.setDebug(false);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Writes a private static field of VolumeSettings by name through reflection.
     */
    private static void reset(String name, Object value) throws Exception {
        Field f = VolumeSettings.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void tableFallsBackToDefaultsWithoutContext() {
        prefs.edit().putInt(Constants.key(1), 50).commit();
        // No attach, so no context: the saved 50 is ignored.
        assertArrayEquals(StepTable.defaults(), VolumeSettings.table());
    }

    @Test
    public void tableReadsSavedPercentsSanitizedWithDefaultsForUnsetSteps() {
        prefs.edit().putInt(Constants.key(1), 5).putInt(Constants.key(2), 3)
                .putInt(Constants.key(9), 150).commit();
        VolumeSettings.attach(app);
        // 3 is raised to step 1's 5, 150 is clamped to 100, and unset steps take their defaults.
        assertArrayEquals(new int[]{5, 5, 33, 44, 56, 67, 78, 89, 100}, VolumeSettings.table());
    }

    @Test
    public void tableIsCachedForOneSecond() {
        VolumeSettings.attach(app);
        // This read fills the cache and stamps it with the fake clock's time.
        VolumeSettings.table();
        prefs.edit().putInt(Constants.key(1), 20).commit();
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        // At 999 ms the cached defaults are still returned.
        assertArrayEquals(StepTable.defaults(), VolumeSettings.table());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // At 1000 ms the table is read again; step 2's default 22 already exceeds 20.
        assertArrayEquals(new int[]{20, 22, 33, 44, 56, 67, 78, 89, 100}, VolumeSettings.table());
    }

    @Test
    public void debugFlagFollowsThePreference() {
        prefs.edit().putBoolean(Constants.KEY_DEBUG, true).commit();
        VolumeSettings.attach(app);
        VolumeSettings.table();
        // Reading the table also applies the debug preference to Logs.
        assertTrue(Logs.enabled());
        prefs.edit().putBoolean(Constants.KEY_DEBUG, false).commit();
        // One second expires the cache so the next read picks up the flag.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        VolumeSettings.table();
        assertFalse(Logs.enabled());
    }
}
