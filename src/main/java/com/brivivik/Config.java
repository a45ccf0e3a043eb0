/*
 * Models the effect settings: global switches, the chosen effect and source zone, the selected
 * effects, and per-key float parameter overrides. Effects are identified by UI index into the
 * parallel FX_TYPE/FX_KEY/FX_NAME arrays, and typeOf/uiOfType map between index and type. Defs
 * builds, once at class load, per-effect parameter specs plus default and range tables, which f()
 * uses to fill in and clamp values. toJson/fromJson round-trip the model, converting older
 * type-based numbers to UI indices.
 */
package com.brivivik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 效果配置模型。
 *
 * FX_KEY[i] 即效果的稳定键名, i 为 UI 索引; FX_TYPE[i] 为对应的效果 type。
 */
public class Config {

    // ── 效果目录(键名 ⇄ 显示名) ──────────────────────────────
    public static final int[] FX_TYPE = {0, 1, 2, 4, 7, 8, 9, 16};
    /**
     * FX_TYPE, FX_KEY and FX_NAME are parallel, one effect per index, so their lengths and orders
     * must match; Defs also allocates one spec list per FX_KEY entry.
     */
    public static final String[] FX_KEY = {
        "crack", "pixel", "slice", "crt", "ash", "sand", "melt", "thanos"
    };
    public static final String[] FX_NAME = {
        "碎屏", "像素消散", "百叶窗",
        "CRT 关机", "灰烬升腾", "风沙吹散", "条带垂落",
        "崩解成尘"
    };
    /** 来源方向(分区)名。 */
    public static final String[] ZONE_NAME = {
        "随机", "中心", "上方", "下方", "左上", "右上", "左下", "右下"
    };

    // ── 全局参数键 ─────────────────────────────────────────────
    public static final String K_HAPTIC_MS = "hapticMs";
    public static final String K_HAPTIC_AMP = "hapticAmp";

    // ── 字段 ───────────────────────────────────────────────────
    public boolean enabled       = true;
    public boolean respectLpm    = false;
    public boolean randomEffect  = false;
    public boolean haptic        = true;
    /** 震动模式: 0 或 1, 默认 1。 */
    public int     hapticMode    = 1;
    /** 音效开关, 缺省 true。 */
    public boolean sound         = true;
    /** 当前选择的效果(UI 索引,下标指向 FX_KEY/FX_NAME)。 */
    public int     effect        = 0;

    /** 来源方向: 0=随机 1=中心 2上 3下 4左上 5右上 6左下 7右下。缺省 1(中心)。 */
    public int     zone          = 1;

    public boolean hideIcon       = false;   // true = 隐藏图标
    public boolean showInSettings = true;    // true = 在设置中显示(默认)

    /**
     * 已勾选的效果(UI 索引)。空数组时 pool() 返回全部效果。
     */
    public int[]   sel           = new int[0];

    // ── 参数覆盖值 ──────────────────────────────────────────────
    // 参数键 → 浮点值; 未设置的键取 Defs.DEFAULTS。
    public final HashMap<String, Float> p = new HashMap<>();

    public Config() {}

    /** UI 索引 → 效果 type(越界取第一个)。 */
    public static int typeOf(int ui) {
        // Out-of-range indices fall back to the first type, e.g. typeOf(8) and typeOf(-1) both
        // give 0.
        if (ui < 0 || ui >= FX_TYPE.length) return FX_TYPE[0];
        return FX_TYPE[ui];
    }

    /** 效果 type → 它的 UI 索引(找不到返 -1)。 */
    public static int uiOfType(int type) {
        // Linear search; a type absent from the table, such as 3, gives -1, which fromJson maps to
        // 0 or drops.
        for (int i = 0; i < FX_TYPE.length; i++) if (FX_TYPE[i] == type) return i;
        return -1;
    }

    // ── 效果参数定义(默认值 + 范围) ───────────────────────────
    public static final class Spec {
        public final String key;
        public final String label;   // UI 中文名
        public final String unit;    // 单位, 空=无
        public final float min, max, def;
        public final int  kind;      // 0=连续 1=整数 2=开关(0/1)
        Spec(String k, String l, String u, float mn, float mx, float d, int kd) {
            key = k; label = l; unit = u; min = mn; max = mx; def = d; kind = kd;
        }
    }

    public static final class Defs {
        /**
         * A LinkedHashMap keeps registration order: the two global keys first, then the effect
         * keys in the order listed.
         */
        public static final Map<String, Float> DEFAULTS = new LinkedHashMap<>();
        public static final Map<String, float[]> RANGE  = new HashMap<>();
        private static final List<List<Spec>> BY_FX = new ArrayList<>();
        public static final List<Spec> GLOBAL = new ArrayList<>();
        static {
            // The per-effect lists must exist before add() indexes into them.
            for (int i = 0; i < FX_KEY.length; i++) BY_FX.add(new ArrayList<Spec>());
            // 全局参数
            global(K_HAPTIC_MS, "震动时长", "毫秒", 10, 150, 40,  1);
            global(K_HAPTIC_AMP, "震动强度", "", 20, 255, 200, 1);
            // 各效果参数
            add(0,"rays","裂片","",6,18,11,1);
            add(0,"rings","冲击圈","",3,8,5,1);
            add(0,"gravity","重力","",0.3f,2.5f,1f,0);
            add(0,"crackTime","裂开","秒",0.05f,0.30f,0.12f,0);
            add(0,"fallTime","坠落","秒",0.2f,1.2f,0.45f,0);
            add(0,"crackLines","裂纹线","",0,1,0,2);
            add(0,"glow","光晕","",0,1,1,2);
            add(1,"pixelSize","格子","pt",6,96,40,0);
            add(1,"pixelShrink","残留","%",0,90,10,0);
            add(1,"pixelJitter","随机","%",0,100,30,0);
            add(1,"pixelTime","时长","秒",0.25f,1.2f,0.6f,0);
            add(2,"sliceCount","条数","",6,30,14,1);
            add(2,"sliceSkew","错开","%",0,100,50,0);
            add(2,"sliceTilt","倾斜","°",0,20,5,0);
            add(2,"sliceTime","时长","秒",0.2f,1.0f,0.5f,0);
            add(3,"crtSquash","压扁","%",0.05f,6,0.6f,0);
            add(3,"crtLineW","亮线","pt",1,8,2,0);
            add(3,"crtTime","时长","秒",0.2f,1.2f,0.55f,0);
            add(4,"ashSize","颗粒","pt",4,34,22,0);
            add(4,"ashTime","时长","秒",0.4f,1.2f,0.95f,0);
            add(5,"sandSize","颗粒","pt",4,34,24,0);
            add(5,"sandTime","时长","秒",0.4f,1.2f,0.95f,0);
            add(6,"meltCount","条数","",4,26,12,1);
            add(6,"meltDrop","距离","%",60,180,105,0);
            add(6,"meltTilt","倾斜","°",0,20,3,0);
            add(6,"meltTime","时长","秒",0.25f,1.2f,0.6f,0);
            add(7,"thanosSize","颗粒","pt",3,30,8,0);
            add(7,"thanosTime","时长","秒",0.4f,1.6f,1f,0);
        }
        private static void add(int fx, String k, String l, String u, float mn, float mx, float d, int kd) {
            BY_FX.get(fx).add(new Spec(k, l, u, mn, mx, d, kd));
            // Globals and all effects share one flat key namespace; a repeated key would overwrite
            // earlier default and range entries while still appearing in both spec lists.
            DEFAULTS.put(k, d); RANGE.put(k, new float[]{ mn, mx });
        }
        private static void global(String k, String l, String u, float mn, float mx, float d, int kd) {
            GLOBAL.add(new Spec(k, l, u, mn, mx, d, kd));
            DEFAULTS.put(k, d); RANGE.put(k, new float[]{ mn, mx });
        }
        public static List<Spec> of(int fx) {
            // Invalid indices are treated as effect 0, so of(99) returns the crack specs instead
            // of failing.
            if (fx < 0 || fx >= BY_FX.size()) fx = 0;
            return BY_FX.get(fx);
        }
        public static List<String> keysOf(int fx) {
            List<String> out = new ArrayList<>();
            for (Spec s : of(fx)) out.add(s.key);
            return out;
        }
        public static Spec find(int fx, String key) {
            for (Spec s : of(fx)) if (s.key.equals(key)) return s;
            return null;
        }
        private Defs(){}
    }

    /** 取参数值, 限制在定义范围内。 */
    public float f(String key) {
        Float ov = p.get(key);
        // An override wins; otherwise the registered default is used; a key with neither yields 0.
        float v = (ov == null) ? (Defs.DEFAULTS.get(key) == null ? 0f : Defs.DEFAULTS.get(key)) : ov;
        float[] r = Defs.RANGE.get(key);
        // Clamping applies to overrides and defaults alike: with hapticMs overridden to 500, f
        // returns 150. A key with no range is returned unclamped.
        if (r != null) { if (v < r[0]) v = r[0]; if (v > r[1]) v = r[1]; }
        return v;
    }
    /**
     * Rounds the clamped value, e.g. rays stored as 11.6 gives 12.
     */
    public int i(String key) { return Math.round(f(key)); }
    /**
     * Switches count as on only above 0.5, so exactly 0.5 reads as off.
     */
    public boolean b(String key) { return f(key) > 0.5f; }

    /**
     * Stores the raw value; clamping happens only when read through f.
     */
    public void put(String key, float v) { p.put(key, v); }
    /** 重置某效果的参数为默认值(删除覆盖值)。 */
    public void resetEffect(int fx) {
        // Removes only that effect's keys; global keys and other effects' overrides stay.
        for (String k : Defs.keysOf(fx)) p.remove(k);
    }
    public void resetAll() { p.clear(); }

    public Config copy() {
        Config c = new Config();
        c.enabled = enabled;
        c.respectLpm = respectLpm;
        c.randomEffect = randomEffect;
        c.haptic = haptic;
        c.hapticMode = hapticMode;
        c.sound = sound;
        c.effect = effect;
        c.zone = zone;
        c.hideIcon = hideIcon;
        c.showInSettings = showInSettings;
        // sel is cloned and the overrides are copied into the new object's own map, so edits to
        // the copy do not reach this one.
        c.sel = sel.clone();
        c.p.putAll(p);
        return c;
    }

    /** 该效果是否被勾选。 */
    public boolean isSelected(int idx) {
        for (int i : sel) if (i == idx) return true;
        return false;
    }

    /** 效果池: 已勾选集合; 为空时为全部效果。 */
    public int[] pool() {
        // Returns the sel array itself, not a copy, when it is non-empty; otherwise builds a fresh
        // {0,…,7}.
        if (sel.length > 0) return sel;
        int[] all = new int[FX_KEY.length];
        for (int i = 0; i < all.length; i++) all[i] = i;
        return all;
    }

    // ── JSON 序列化 ────────────────────────────────────────────
    public String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("enabled",     enabled);
            o.put("lpm",         respectLpm);
            o.put("random",      randomEffect);
            o.put("haptic",      haptic);
            o.put("hmode",       hapticMode);
            o.put("sound",       sound);
            o.put("effect",      effect);
            o.put("zone",        zone);
            o.put("hideIcon",    hideIcon);
            o.put("inSettings",  showInSettings);
            o.put("fxv",         2);                 // 2 = effect/sel 为 UI 索引
            JSONArray sa = new JSONArray();
            for (int i : sel) sa.put(i);
            o.put("sel",         sa);
            JSONObject po = new JSONObject();
            for (Map.Entry<String, Float> e : p.entrySet())
                po.put(e.getKey(), (double) e.getValue());
            o.put("p", po);
            return o.toString();
        } catch (JSONException e) { return "{}"; }
    }

    public static Config fromJson(String json) {
        Config c = new Config();
        if (json == null || json.isEmpty()) return c;
        try {
            JSONObject o = new JSONObject(json);
            // Each opt default matches the field initializer, so a missing key leaves that default
            // in place.
            c.enabled    = o.optBoolean("enabled", true);
            c.respectLpm = o.optBoolean("lpm", false);
            c.randomEffect = o.optBoolean("random", false);
            c.haptic     = o.optBoolean("haptic", true);
            c.hapticMode = o.optInt("hmode", 1);
            c.sound      = o.optBoolean("sound", true);
            c.zone       = o.optInt("zone", 1);
            c.hideIcon   = o.optBoolean("hideIcon", false);
            c.showInSettings = o.optBoolean("inSettings", true);
            // fxv < 2(含缺省): effect/sel 存的是效果 type, 经 uiOfType 转成 UI 索引。
            boolean oldNum = o.optInt("fxv", 1) < 2;
            int ef = o.optInt("effect", 0);
            // Example with fxv absent and effect 16: uiOfType gives 7 (thanos). An unknown old
            // type such as 3 gives -1, which the next line resets to 0.
            c.effect = oldNum ? uiOfType(ef) : ef;
            if (c.effect < 0) c.effect = 0;
            JSONArray sa = o.optJSONArray("sel");
            if (sa != null) {
                // TreeSet removes duplicates and sorts, so sel [5,2,5] becomes [2,5]. Entries
                // outside 0..7, non-numeric entries (read as -1) and unmatched old types are
                // dropped.
                TreeSet<Integer> s = new TreeSet<>();
                for (int i = 0; i < sa.length(); i++) {
                    int v = sa.optInt(i, -1);
                    if (oldNum) v = uiOfType(v);            // 效果 type → UI 索引
                    if (v >= 0 && v < FX_KEY.length) s.add(v);
                }
                c.sel = new int[s.size()];
                int j = 0; for (int i : s) c.sel[j++] = i;
            }
            JSONObject po = o.optJSONObject("p");
            if (po != null) {
                Iterator<String> it = po.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // Keys are not checked against Defs; a non-numeric value becomes 0, which f()
                    // clamps into range if the key has one.
                    c.p.put(k, (float) po.optDouble(k, 0));
                }
            }
        } catch (JSONException ignored) { }
        // Also reached after a parse failure, keeping the fields set before it. Effect, zone and
        // hapticMode are then forced into valid ranges, e.g. zone 9 becomes 1.
        if (c.effect < 0 || c.effect >= FX_KEY.length) c.effect = 0;
        if (c.zone < 0 || c.zone >= ZONE_NAME.length) c.zone = 1;
        if (c.hapticMode < 0 || c.hapticMode > 1) c.hapticMode = 1;
        return c;
    }
}
