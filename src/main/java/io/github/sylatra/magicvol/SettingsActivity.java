/*
 * The module app's launcher screen: edits the nine step percents and the debug flag in the
 * preferences that SettingsProvider serves (Constants.PREFS), and keeps the named schemes.
 */
package io.github.sylatra.magicvol;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import io.github.sylatra.magicvol.feature.Constants;
import io.github.sylatra.magicvol.feature.Schemes;
import io.github.sylatra.magicvol.feature.StepTable;

/**
 * 设置界面：九格百分比、debug 开关、档案的选用 / 另存 / 删除。
 */
public class SettingsActivity extends Activity {

    /**
     * Opened on the file named by Constants.PREFS, the same one SettingsProvider reads, so each
     * write made here is what the provider serves on its next query.
     */
    private SharedPreferences prefs;
    /**
     * One box per step, the box for step N at index N - 1; onCreate fills it, and readInputs and
     * savePercents rely on that order.
     */
    private final EditText[] inputs = new EditText[Constants.CUSTOM_STEPS];
    /**
     * The in-memory list behind the spinner; every change is written back whole through
     * storeSchemes, and spinner positions equal list indices.
     */
    private List<Schemes.Entry> schemes;
    private Spinner schemeList;
    private EditText schemeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = getSharedPreferences(Constants.PREFS, MODE_PRIVATE);

        LinearLayout steps = findViewById(R.id.steps);
        for (int step = 1; step <= Constants.CUSTOM_STEPS; step++) {
            TextView label = new TextView(this);
            label.setText(getString(R.string.step_label, step));
            steps.addView(label);
            EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(String.valueOf(prefs.getInt(Constants.key(step), StepTable.defaultPercent(step))));
            steps.addView(input);
            inputs[step - 1] = input;
        }

        Switch debug = findViewById(R.id.debug);
        debug.setChecked(prefs.getBoolean(Constants.KEY_DEBUG, false));
        // The switch writes at once, independent of the Save button.
        debug.setOnCheckedChangeListener((v, on) -> prefs.edit().putBoolean(Constants.KEY_DEBUG, on).apply());

        schemes = Schemes.parse(prefs.getString(Constants.KEY_SCHEMES, null));
        // 推荐档只注入一次：删掉后不再补回
        if (!prefs.getBoolean(Constants.KEY_PRESET_SEEDED, false)
                && Schemes.shouldAddPreset(schemes, prefs.getBoolean(Constants.KEY_PRESET_FIXED, false))) {
            // The seeded flag goes into the same editor as the grown list, so one apply writes
            // both.
            schemes.add(Schemes.recommended());
            storeSchemes(prefs.edit().putBoolean(Constants.KEY_PRESET_SEEDED, true));
        }
        schemeList = findViewById(R.id.scheme_list);
        schemeName = findViewById(R.id.scheme_name);
        showSchemes(prefs.getString(Constants.KEY_ACTIVE_SCHEME, ""));

        // Save writes the boxes as they stand to pct_N; it does not touch the saved schemes.
        findViewById(R.id.save).setOnClickListener(v -> savePercents(readInputs()));
        findViewById(R.id.scheme_choose).setOnClickListener(v -> chooseScheme());
        findViewById(R.id.scheme_save).setOnClickListener(v -> saveScheme());
        findViewById(R.id.scheme_delete).setOnClickListener(v -> deleteScheme());
    }

    /**
     * Returns the nine box values in step order, unsanitized; saveScheme stores them as read,
     * while savePercents sanitizes them.
     */
    private int[] readInputs() {
        int[] pct = new int[Constants.CUSTOM_STEPS];
        for (int i = 0; i < pct.length; i++) {
            try {
                pct[i] = Integer.parseInt(inputs[i].getText().toString().trim());
            } catch (NumberFormatException ignore) {
                // 空或非数字：留 0，sanitize 用默认值
            }
        }
        return pct;
    }

    /** 百分比经 sanitize 写入 pct_N，输入框显示写入的值。*/
    private void savePercents(int[] pct) {
        // Example: boxes 20, 5 and blank for steps 1, 2 and 9 come out as 20, 20 and 100, the 5
        // raised to the step before it and the blank (0) replaced by the default.
        int[] clean = StepTable.sanitize(pct);
        SharedPreferences.Editor ed = prefs.edit();
        for (int step = 1; step <= Constants.CUSTOM_STEPS; step++) {
            ed.putInt(Constants.key(step), clean[step - 1]);
            inputs[step - 1].setText(String.valueOf(clean[step - 1]));
        }
        ed.apply();
    }

    private void chooseScheme() {
        int i = schemeList.getSelectedItemPosition();
        // Position is -1 when the spinner has no items, for example after the last scheme was
        // deleted.
        if (i < 0) return;
        Schemes.Entry e = schemes.get(i);
        // Choosing goes through savePercents, so the scheme's values are sanitized before they
        // reach pct_N; only then is its name recorded as active.
        savePercents(e.pct);
        prefs.edit().putString(Constants.KEY_ACTIVE_SCHEME, e.name).apply();
    }

    private void saveScheme() {
        String name = schemeName.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        Schemes.Entry e = new Schemes.Entry(name, readInputs());
        int i = Schemes.indexOf(schemes, name);
        // A taken name is replaced in place, keeping its spinner position; a new name is appended
        // at the end.
        if (i >= 0) schemes.set(i, e);
        else schemes.add(e);
        storeSchemes(prefs.edit());
        showSchemes(name);
    }

    private void deleteScheme() {
        int i = schemeList.getSelectedItemPosition();
        if (i < 0) return;
        // Removes by spinner position; the active scheme key and pct_N stay as they were, and
        // showSchemes reselects the active name only if it is still listed.
        schemes.remove(i);
        storeSchemes(prefs.edit());
        showSchemes(prefs.getString(Constants.KEY_ACTIVE_SCHEME, ""));
    }

    /**
     * Takes an editor so a caller can put other keys into the same apply, as onCreate does with
     * the seeded flag.
     */
    private void storeSchemes(SharedPreferences.Editor ed) {
        ed.putString(Constants.KEY_SCHEMES, Schemes.serialize(schemes)).apply();
    }

    /** 刷新档案列表，选中 selected，名字框预填一个不撞名的新名。*/
    private void showSchemes(String selected) {
        List<String> names = new ArrayList<>();
        for (Schemes.Entry e : schemes) names.add(e.name);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        schemeList.setAdapter(adapter);
        int i = Schemes.indexOf(schemes, selected);
        if (i >= 0) schemeList.setSelection(i);
        // The suggestion is the lowest free "方案 N": "方案 1" for an empty list, "方案 2" when 1 and 3
        // are taken.
        schemeName.setText(Schemes.suggestName(schemes));
    }
}
