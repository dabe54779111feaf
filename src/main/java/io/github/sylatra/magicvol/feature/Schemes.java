/*
 * Stores named volume curves, each a name plus nine percents, as one JSON array string, and offers
 * lookup, naming and preset helpers for a settings screen. parse and serialize convert between
 * that string and a list of Entry objects. Every Entry passes its percents through
 * StepTable.sanitize, so each in-memory table has nine values in 1..100 that never decrease.
 */
package io.github.sylatra.magicvol.feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音量曲线档案。一个档案 = 名字 + 九格百分比。引擎只认裸 {@code pct} 表（{@link StepTable}），
 * 档案是给设置 UI 的存取/切换壳。
 *
 * <p>持久化为单个 JSON 字符串，读进来走 {@link #parse(String)}，写出去走 {@link #serialize(List)}。
 * 形如 {@code [{"name":"1","pct":[..9..]}]}。
 */
public final class Schemes {

    private Schemes() {}

    /** 推荐档名。*/
    public static final String PRESET_NAME = "推荐";

    /** 推荐档九格百分比。*/
    public static final int[] PRESET_PCT = {7, 12, 17, 22, 27, 40, 60, 80, 100};

    /** 一个档案条目。{@code pct} 恒为 {@link Constants#CUSTOM_STEPS} 格。*/
    public static final class Entry {
        public final String name;
        public final int[] pct;

        public Entry(String name, int[] pct) {
            this.name = name;
            // sanitize returns a new nine-element array, so a shorter, longer or null input still
            // yields a full table.
            this.pct = StepTable.sanitize(pct);
        }
    }

    /** 解析持久化 JSON。格式不对的条目直接跳过，绝不抛出。*/
    public static List<Entry> parse(String json) {
        List<Entry> out = new ArrayList<>();
        if (json == null || json.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String name = o.optString("name", "").trim();
                JSONArray pctArr = o.optJSONArray("pct");
                // Entries without a name or a pct array are skipped. A pct array shorter than nine
                // falls back to the default percent for each missing step.
                if (name.isEmpty() || pctArr == null) continue;
                int[] pct = new int[Constants.CUSTOM_STEPS];
                for (int s = 0; s < pct.length; s++) {
                    pct[s] = pctArr.optInt(s, StepTable.defaultPercent(s + 1));
                }
                out.add(new Entry(name, pct));
            }
        } catch (JSONException ignore) {
            // 存档损坏：保留已解析出的条目，不崩。
        }
        return out;
    }

    /** 把档案列表序列化回 JSON 字符串。*/
    public static String serialize(List<Entry> entries) {
        JSONArray arr = new JSONArray();
        for (Entry e : entries) {
            JSONObject o = new JSONObject();
            try {
                o.put("name", e.name);
                JSONArray p = new JSONArray();
                for (int v : e.pct) p.put(v);
                o.put("pct", p);
            } catch (JSONException ignore) {
                // An entry whose fields cannot be written is left out of the output rather than
                // written half-filled.
                continue;
            }
            arr.put(o);
        }
        return arr.toString();
    }

    /** 按名查找档案下标，找不到返回 -1。*/
    public static int indexOf(List<Entry> entries, String name) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).name.equals(name)) return i;
        }
        return -1;
    }

    public static Entry recommended() {
        return new Entry(PRESET_NAME, PRESET_PCT);
    }

    public static boolean shouldAddPreset(List<Entry> entries, boolean fixedPreset) {
        // True only when the preset is not marked fixed and no entry has exactly the preset's
        // name.
        return !fixedPreset && indexOf(entries, PRESET_NAME) < 0;
    }

    public static boolean looksAutoSelectedPreset(String scheme, int[] pct) {
        // The candidate is sanitized first, so it is compared in the same normalized form that
        // Entry stores.
        return PRESET_NAME.equals(scheme)
                && Arrays.equals(StepTable.sanitize(pct), PRESET_PCT);
    }

    /** 给新档起一个不撞名的默认名：方案 1、方案 2、…　*/
    public static String suggestName(List<Entry> entries) {
        int n = 1;
        while (indexOf(entries, "方案 " + n) >= 0) n++;
        return "方案 " + n;
    }
}
