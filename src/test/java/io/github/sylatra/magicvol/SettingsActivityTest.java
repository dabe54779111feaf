/*
 * Launches the settings screen the way the launcher would and checks its effects by reading back
 * through SettingsProvider and the preferences: sanitized percents, the debug switch, saving,
 * replacing, choosing and deleting schemes, refusal of a blank name, and the one-time preset seed.
 */
package io.github.sylatra.magicvol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.github.sylatra.magicvol.feature.Constants;
import io.github.sylatra.magicvol.feature.Schemes;
import io.github.sylatra.magicvol.feature.SettingsContract;

/** 经 manifest 的启动入口打开设置界面，结果经 SettingsProvider 读回。*/
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
    }

    private Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume; each call builds a fresh
        // activity that rereads the preferences, which is how persistence is checked.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** 第 step 格的输入框：steps 容器里每格先标签后输入框。*/
    private static EditText input(Activity a, int step) {
        // Child step * 2 - 1: step 1 is child 1, step 9 is child 17.
        return (EditText) ((ViewGroup) a.findViewById(R.id.steps)).getChildAt(step * 2 - 1);
    }

    private int[] providerTable() {
        int[] pct = new int[Constants.CUSTOM_STEPS];
        try (Cursor c = app.getContentResolver().query(SettingsContract.TABLE_URI, null, null, null, null)) {
            while (c.moveToNext()) pct[c.getInt(0) - 1] = c.getInt(1);
        }
        return pct;
    }

    private List<Schemes.Entry> savedSchemes() {
        return Schemes.parse(prefs.getString(Constants.KEY_SCHEMES, null));
    }

    @Test
    public void savedPercentsAreSanitizedAndServedByProvider() throws Exception {
        Activity a = launch();
        // 11 is step 1's default, shown before anything is saved.
        assertEquals("11", input(a, 1).getText().toString());
        input(a, 1).setText("20");
        input(a, 2).setText("5");
        input(a, 9).setText("");
        a.findViewById(R.id.save).performClick();
        // Step 2's 5 is raised to 20 to match step 1, and blank step 9 reads as 0 and takes its
        // default 100.
        int[] expected = {20, 20, 33, 44, 56, 67, 78, 89, 100};
        assertArrayEquals(expected, providerTable());
        assertEquals("20", input(a, 2).getText().toString());
        // A new launch reads 20 back from the preferences.
        assertEquals("20", input(launch(), 2).getText().toString());
    }

    @Test
    public void debugSwitchIsServedByProvider() throws Exception {
        Switch debug = launch().findViewById(R.id.debug);
        // setChecked fires the listener, which writes the preference without pressing Save.
        debug.setChecked(true);
        try (Cursor c = app.getContentResolver().query(SettingsContract.DEBUG_URI, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        assertTrue(((Switch) launch().findViewById(R.id.debug)).isChecked());
    }

    @Test
    public void schemeIsSavedReplacedChosenAndDeleted() throws Exception {
        Activity a = launch();
        EditText name = a.findViewById(R.id.scheme_name);
        // The seeded preset has another name, so the first free suggestion is 方案 1.
        assertEquals("方案 1", name.getText().toString());
        for (int step = 1; step <= Constants.CUSTOM_STEPS; step++) input(a, step).setText("50");
        a.findViewById(R.id.scheme_save).performClick();
        assertEquals("方案 2", name.getText().toString());
        input(a, 9).setText("90");
        name.setText("方案 1");
        // Saving under a taken name replaces it, so the list stays at the preset plus 方案 1.
        a.findViewById(R.id.scheme_save).performClick();
        List<Schemes.Entry> saved = savedSchemes();
        assertEquals(2, saved.size());
        // pct[8] is step 9, updated from 50 to 90.
        assertEquals(90, saved.get(Schemes.indexOf(saved, "方案 1")).pct[8]);

        Spinner list = a.findViewById(R.id.scheme_list);
        // Indices from the saved list equal spinner positions, since the adapter lists schemes in
        // stored order.
        list.setSelection(Schemes.indexOf(saved, Schemes.PRESET_NAME));
        a.findViewById(R.id.scheme_choose).performClick();
        assertArrayEquals(Schemes.PRESET_PCT, providerTable());
        assertEquals("7", input(a, 1).getText().toString());
        assertEquals(Schemes.PRESET_NAME, prefs.getString(Constants.KEY_ACTIVE_SCHEME, null));

        list.setSelection(Schemes.indexOf(saved, "方案 1"));
        a.findViewById(R.id.scheme_delete).performClick();
        assertEquals(-1, Schemes.indexOf(savedSchemes(), "方案 1"));
        // Only the preset remains.
        assertEquals(1, list.getCount());
    }

    @Test
    public void emptySchemeNameIsRefused() throws Exception {
        Activity a = launch();
        ((EditText) a.findViewById(R.id.scheme_name)).setText("  ");
        a.findViewById(R.id.scheme_save).performClick();
        assertEquals(a.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        // Only the seeded preset is stored.
        assertEquals(1, savedSchemes().size());
    }

    @Test
    public void presetIsSeededOnlyOnceAndNotWhenFixed() throws Exception {
        Activity a = launch();
        assertEquals(0, Schemes.indexOf(savedSchemes(), Schemes.PRESET_NAME));
        // Default selection is position 0, the preset, so this deletes it; the next launch does
        // not seed it again.
        a.findViewById(R.id.scheme_delete).performClick();
        launch();
        assertEquals(0, savedSchemes().size());

        // clear also drops the seeded flag, so only KEY_PRESET_FIXED keeps the preset out and no
        // scheme list is written.
        prefs.edit().clear().putBoolean(Constants.KEY_PRESET_FIXED, true).commit();
        launch();
        assertFalse(prefs.contains(Constants.KEY_SCHEMES));
    }
}
