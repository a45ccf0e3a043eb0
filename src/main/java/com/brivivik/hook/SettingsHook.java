/*
 * Adds an extra entry row to the settings home list by hooking the list's RecyclerView adapter.
 * One position reports a borrowed view type and is bound here, and every later real position is
 * shifted down by one. Hooks on the home Activity's onCreate and onResume start attach after 400
 * ms. attach finds the list, locates the row whose title contains the anchor text, reads a
 * template type, installs the adapter and ViewHolder hooks once and sets ourPos; if the anchor
 * never appears, fallbackAppend places the row at the end. The static fields are the state shared
 * by all hooks, and ready() gates every remap on the on/off setting and on ourPos >= 0. A hook on
 * Application onCreate sets up Bridge, a restart receiver and a background config pull, and each
 * config change re-notifies the adapter on the main thread.
 */
package com.brivivik.hook;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.ConfigIO;
import com.brivivik.R;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 在系统设置首页的列表（id scroll_headers）里，紧跟"我的设备"卡插入一张"熄屏幻术"入口卡。
 *
 * 做法：hook 列表 adapter 的 item 数、类型、id 与绑定，把我们的卡当作多出的一项插进去，
 * 其余真 item 的位置相应减一。设置首页 Activity 的 onCreate / onResume 后延迟起步，
 * 列表或锚点还没就绪就短延迟重试，重试用尽仍找不到锚点则退回到末尾位置。
 */
final class SettingsHook {

    /**
     * Sentinel view type; the onCreateViewHolder hook swaps it for ourType so the host adapter
     * builds the holder.
     */
    private static final int OUR_VIEW_TYPE = -1_000;
    private static final String LIST_ID = "scroll_headers";
    // 找不到锚点时取模板类型用的位置
    private static final int TEMPLATE_POS = 2;
    /**
     * Last unmodified count returned by the host adapter's getItemCount. fallbackAppend uses it as
     * the end position, and attach clamps to it.
     */
    private static volatile int realCount;
    private static volatile boolean adapterHooked;
    /**
     * Adapter seen by the last attach or fallback. The holder position hooks compare against it by
     * identity, so holders of other lists in the process are left unchanged.
     */
    private static volatile Object adapterRef;
    private static volatile boolean decoHooked;
    private static volatile android.view.View listRef;
    /**
     * Host view type that our row borrows, -1 until a template is read. Our holder is created and
     * laid out like that real row.
     */
    private static volatile int ourType = -1;
    /**
     * Adapter position of our row, -1 until placed. While it is -1, ready() is false and every
     * adapter hook passes calls through unchanged.
     */
    private static volatile int ourPos = -1;
    /**
     * Set before registering and reset on failure, so the receiver is registered at most once per
     * process while a failed attempt can still be repeated.
     */
    private static volatile boolean restartRegistered = false;
    private SettingsHook() {}

    /**
     * Matched as a substring of a visible row's android.R.id.title text.
     */
    private static final String ANCHOR_CN = "我的设备";
    // 可能承载设置首页的 Activity 类
    private static final String[] HOME = {
            "com.android.settings.MainSettings",
            "com.android.settings.MiuiSettings",
            "com.android.settings.Settings",
    };

    static void install(final ClassLoader cl) {
        // 设置进程启动时初始化 Bridge、ping 一次并拉取配置
        try {
            // Prefers the application context over the Application object when one is available.
            XposedBridge.hookAllMethods(Application.class, "onCreate", new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        Application a = (Application) param.thisObject;
                        Context host = a;
                        Context app = a.getApplicationContext();
                        if (app != null) host = app;
                        Bridge.init(host);
                        // Every config change reported through Bridge goes to onConfigChanged,
                        // which reposts the work to the main thread.
                        Bridge.cfgListener = s -> onConfigChanged();
                        Bridge.initPing(host, ConfigIO.SCOPE_SETTINGS);
                        registerRestart(host);
                        pullConfig(host); // 冷起拉一次配置，拿到后刷新
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}

        // n sums the methods hooked across every HOME class that loads; classes absent on the
        // device are skipped silently.
        int n = 0;
        for (String clsName : HOME) {
            Class<?> c;
            try { c = Class.forName(clsName, false, cl); } catch (Throwable t) { continue; }
            for (String m : new String[]{"onCreate", "onResume"}) {
                try {
                    n += XposedBridge.hookAllMethods(c, m, new XC_MethodHook() {
                        @Override protected void afterHookedMethod(MethodHookParam param) {
                            if (!(param.thisObject instanceof Activity)) return;
                            final Activity a = (Activity) param.thisObject;
                            // Repeated on each onCreate and onResume; registerRestart ignores
                            // calls after its first success.
                            Bridge.initPing(a.getApplicationContext(), ConfigIO.SCOPE_SETTINGS);
                            registerRestart(a.getApplicationContext());
                            final android.view.View dv = a.getWindow().getDecorView();
                            // 延迟起步重试，等列表 inflate 出来
                            dv.postDelayed(new Runnable() {
                                @Override public void run() { attempt(a, 0); }
                            }, 400);
                        }
                    }).size();
                } catch (Throwable ignored) {}
            }
        }
        XposedBridge.log("[BriviVik] settings hooked x" + n);
    }

    private static void registerRestart(Context app) {
        if (restartRegistered || app == null) return;
        restartRegistered = true;
        try {
            IntentFilter f = new IntentFilter(ConfigIO.ACTION_RESTART);
            app.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    XposedBridge.log("[BriviVik] settings restart on request");
                    // On the broadcast, the process kills itself 150 ms later from the main
                    // looper.
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> android.os.Process.killProcess(android.os.Process.myPid()), 150);
                }
            }, f);
        } catch (Throwable t) { restartRegistered = false; }
    }

    /**
     * The first call comes 400 ms after onCreate or onResume, and each false result reschedules
     * another try after 120 ms with tries+1. With tries running from 0 to 25, that gives 26 attach
     * calls over about 3 s, after which fallbackAppend takes over. An exception from attach is
     * logged and ends the chain without a fallback.
     */
    private static void attempt(final Activity a, final int tries) {
        boolean ok;
        try { ok = attach(a); } catch (Throwable t) {
            XposedBridge.log("[BriviVik] settings attach error: " + t);
            return;
        }
        if (!ok && tries < 25) {
            try { a.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override public void run() { attempt(a, tries + 1); }
            }, 120); } catch (Throwable ignored) {}
        } else if (!ok) {
            fallbackAppend(a);
        }
    }

    private static void fallbackAppend(final Activity a) {
        // Does nothing once a position exists, so it never overrides an anchor-based placement.
        if (ourPos >= 0) return;
        try {
            Resources r = a.getResources();
            int listId = r.getIdentifier(LIST_ID, "id", ConfigIO.PKG_SETTINGS);
            if (listId == 0) return;
            android.view.View list = a.findViewById(listId);
            Object adapter = list == null ? null : call(list, "getAdapter");
            if (adapter == null) return;
            adapterRef = adapter;
            // realCount is the last count the getItemCount hook saw, so with 10 real rows our row
            // goes to position 10, after the last one; max keeps the value non-negative.
            ourPos = Math.max(realCount, 0);
            // Full refresh, so the hooked getItemCount now reports realCount + 1.
            call(adapter, "notifyDataSetChanged");
            XposedBridge.log("[BriviVik] settings 找不到锚点，退回末尾位置 = " + ourPos);
        } catch (Throwable t) {
            XposedBridge.log("[BriviVik] fallback error: " + t);
        }
    }

    /** 一次挂载尝试。true=结果已定型（无需再试）；false=adapter 或锚点还没好，调用方继续重试。 */
    private static boolean attach(Activity a) {
        // Returns true when retrying cannot help or nothing more is needed: no list id, no view,
        // feature off, no template type, or a kept position while the anchor is off screen.
        // Returns false while the adapter is missing or the anchor row is not yet visible.
        Resources res = a.getResources();
        int listId = res.getIdentifier(LIST_ID, "id", ConfigIO.PKG_SETTINGS);
        if (listId == 0) return true; // 该机型无此 id，放弃注入，不再重试
        android.view.View l = a.findViewById(listId);
        if (l == null) return true;
        // Stored before the enabled check so onConfigChanged can still relayout this list.
        listRef = l;

        // 功能开关关闭时不注入入口卡
        if (!enabled()) return true;

        Object adapter = call(l, "getAdapter");
        if (adapter == null) return false; // 还没挂 adapter，稍后重试

        adapterRef = adapter;
        // 以"我的设备"卡的 adapter 位置做锚点，我们的卡插在它后面
        int anchor = findAnchor(l);
        // Previous position, used below to tell a first insertion from a move.
        int prev = ourPos;
        // 首次见到 adapter：取锚点后一项（找不到锚点则 TEMPLATE_POS）的类型作模板，并 hook adapter
        if (!adapterHooked) {
            // The row after the anchor supplies the template type: an anchor at 2 probes position
            // 3, and with no anchor, position 2 is probed. These reads run before the adapter is
            // hooked, so they return the host's own types.
            int probe = anchor >= 0 ? anchor + 1 : TEMPLATE_POS;
            Object t0 = call(adapter, "getItemViewType", new Class[]{int.class}, probe);
            ourType = t0 instanceof Integer ? (Integer) t0 : -1;
            if (ourType < 0) {
                XposedBridge.log("[BriviVik] settings: 拿不到模板 item 类型，放弃注入");
                return true;
            }
            // Hooks the adapter class, so every instance of it in the process is affected, always
            // gated by ready().
            hookAdapter(adapter.getClass());
            adapterHooked = true;
            XposedBridge.log("[BriviVik] settings adapter hooked: " + adapter.getClass().getName()
                    + " type=" + ourType);
        }
        // 只做一次：关掉列表的 item 动画
        if (!decoHooked) { decoHooked = true; call(l, "setItemAnimator", new Class[]{Object.class}, new Object[]{null}); }
        // 按锚点定插入位置，位置变了才刷新
        boolean geomChanged = false;
        if (anchor >= 0) {
            int pos = anchor + 1;
            // Once our row sits before the anchor, the anchor's reported position already counts
            // our row. For example, ourPos 1 with the anchor reported at 4 means the real anchor
            // is row 3, so pos becomes 4, directly after it.
            if (ourPos >= 0 && anchor > ourPos) pos = anchor;   // 锚点位置已含我们的卡，扣掉
            // Clamps to the end; with realCount 10, a computed 11 becomes 10.
            if (realCount > 0 && pos > realCount) pos = realCount;
            if (pos != ourPos) {
                // On first placement ready() is false, so this reads the raw type of the real row
                // now at pos, the one our row will push down; on later moves the hook remaps using
                // the old ourPos.
                Object at = call(adapter, "getItemViewType", new Class[]{int.class}, pos);
                int newType = at instanceof Integer ? (Integer) at : -1;
                if (newType >= 0 && newType != ourType) {
                    ourType = newType; // 跟第 pos 项的类型一致
                    XposedBridge.log("[BriviVik] settings 卡片类型 = " + ourType + "（跟第 " + pos + " 项一致）");
                }
                ourPos = pos;
                XposedBridge.log("[BriviVik] settings 插入位置 = " + ourPos + "（锚点 我的设备 在第 " + anchor + " 项）");
                geomChanged = true;
            }
        } else {
            if (ourPos >= 0) return true; // 锚点暂缺：沿用上次定好的位置
        }
        if (geomChanged) {
            // A first placement is announced as one inserted row; a move uses a full refresh
            // because two positions change.
            if (prev < 0 && ourPos >= 0) {
                call(adapter, "notifyItemInserted", new Class[]{int.class}, ourPos);
            } else {
                call(adapter, "notifyDataSetChanged");
            }
            l.postDelayed(new Runnable() {
                @Override public void run() { l.requestLayout(); }
            }, 150);
        }
        // True only when the anchor was seen; with no anchor and no position yet, false keeps
        // attempt retrying.
        return anchor >= 0;
    }

    /** 在列表当前可见的子项里找"我的设备"卡，返回它的 adapter 位置；找不到返回 -1。 */
    private static int findAnchor(android.view.View list) {
        // Scans only attached children, so the anchor is found only while its row is on screen.
        // Children without an adapter position or a title view are skipped, and the first match
        // wins.
        int n = toInt(call(list, "getChildCount"));
        for (int i = 0; i < n; i++) {
            Object child = call(list, "getChildAt", new Class[]{int.class}, i);
            if (!(child instanceof android.view.View)) continue;
            int pos = toInt(call(list, "getChildAdapterPosition", new Class[]{android.view.View.class}, child));
            if (pos < 0) continue;
            TextView t = ((android.view.View) child).findViewById(android.R.id.title);
            if (t == null) continue;
            CharSequence s = t.getText();
            if (s != null && s.toString().contains(ANCHOR_CN)) return pos;
        }
        return -1;
    }

    private static int insertPos() { return ourPos; }

    private static void pullConfig(final Context ctx) {
        // 后台线程拉配置，最多 8 次、每次间隔 1.5s；拉到即刷新
        try {
            // Tries ConfigIO.pull up to 8 times, sleeping 1.5 s after each failure, so about 12 s
            // at most. The first success refreshes the list and ends the thread, and any
            // exception, including an interrupt, ends it quietly.
            Thread t = new Thread(new Runnable() { public void run() {
                for (int i = 0; i < 8; i++) {
                    try {
                        if (ConfigIO.pull(ctx)) {
                            Log.i("BriviVik", "settings cfg pulled (第 " + (i + 1) + " 次)");
                            onConfigChanged();
                            return;
                        }
                        Thread.sleep(1500);
                    } catch (Throwable ignored) { return; }
                }
            }}, "brivivik-cfg-settings");
            // Daemon, so this thread never keeps the process alive.
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignored) {}
    }

    // 配置变更后在主线程刷新列表
    private static void onConfigChanged() {
        // Callers can run off the main thread, as pullConfig's worker does, so adapter and view
        // calls are posted to the main looper. The refresh makes the hooked getItemCount re-read
        // enabled(), so toggling the setting shows or hides the row.
        try { new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                try {
                    Object ad = adapterRef;
                    if (ad != null) call(ad, "notifyDataSetChanged");
                    android.view.View l = listRef;
                    if (l != null) l.postDelayed(new Runnable() { public void run() { l.requestLayout(); } }, 120);
                } catch (Throwable ignored) {}
            }
        }); } catch (Throwable ignored) {}
    }


    private static boolean enabled() {
        // If the remote config cannot be read, the row is treated as enabled.
        try { return ConfigIO.remote().showInSettings; } catch (Throwable ignored) { return true; }
    }
    /**
     * Gate checked by every adapter and holder hook.
     */
    private static boolean ready() { return enabled() && ourPos >= 0; }

    // ===================== adapter 改 item 数 + 重绑 =====================

    private static void hookAdapter(Class<?> cls) {
        // Records the host's count, then adds one for our row while ready; for example, 10 real
        // rows are reported as 11.
        XposedBridge.hookAllMethods(cls, "getItemCount", new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam p) {
                Object r = p.getResult();
                if (!(r instanceof Integer)) return;
                realCount = (Integer) r;
                p.setResult(ready() ? realCount + 1 : realCount);
            }
        });

        // Runs before the host method: our position answers ourType without calling it, and later
        // positions are shifted back. For example, with ourPos 3, position 5 is asked as 4 and
        // position 2 passes through.
        XposedBridge.hookAllMethods(cls, "getItemViewType", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!ready()) return;
                if (!(p.args[0] instanceof Integer)) return;
                int pos = (Integer) p.args[0];
                int ins = insertPos();
                if (pos == ins) p.setResult(ourType);     // 我们的卡用模板类型
                else if (pos > ins) p.args[0] = pos - 1;  // 真 item 往后挪一位
            }
        });

        // 遇到 OUR_VIEW_TYPE 时换成模板类型，交给原 adapter 建 holder
        XposedBridge.hookAllMethods(cls, "onCreateViewHolder", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (p.args.length < 2 || !(p.args[1] instanceof Integer)) return;
                if ((Integer) p.args[1] == OUR_VIEW_TYPE) p.args[1] = ourType;
            }
        });

        // Applies the same remap as getItemViewType to the position argument. For our position,
        // setResult(null) skips the host bind, and bind fills the holder that the host created
        // from ourType.
        XposedBridge.hookAllMethods(cls, "onBindViewHolder", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!ready() || p.args.length < 2 || !(p.args[1] instanceof Integer)) return;
                int pos = (Integer) p.args[1];
                int ins = insertPos();
                if (pos < ins) return;                    // 原逻辑
                if (pos > ins) { p.args[1] = pos - 1; return; }
                // pos == ins：我们的卡，跳过原绑定
                p.setResult(null);
                // applyCard is true only when our row is first in the list, so it gets the card
                // background there; at any other position, padding saved earlier on that view is
                // restored.
                try { bind(p.args[0], ins == 0); } catch (Throwable t) {
                    XposedBridge.log("[BriviVik] settings bind error: " + t);
                }
            }
        });

        // 我们的卡固定用 id -2；其后的真 item 读 pos-1 的 id
        XposedBridge.hookAllMethods(cls, "getItemId", new XC_MethodHook() {
            // The shift keeps each real row's id tied to its real index, while our row always
            // reports -2.
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!ready() || !(p.args[0] instanceof Integer)) return;
                int pos = (Integer) p.args[0];
                int ins = insertPos();
                if (pos == ins) p.setResult(-2L);          // 我们的卡：固定 id
                else if (pos > ins) p.args[0] = pos - 1;   // 真 item 往后挪一位（我们的卡占位）
            }
        });

        // The ViewHolder base class is resolved through the adapter's class loader, where the
        // androidx classes live.
        hookHolderPosition(cls.getClassLoader());
    }

    // ViewHolder 报告的位置：属于本 adapter 且在我们的卡之后的，减一还原成真 item 的位置
    private static void hookHolderPosition(final ClassLoader cl) {
        // Hooks the shared ViewHolder base class, so every holder in the process passes through.
        // Only holders whose getBindingAdapter is adapterRef and whose position is past ourPos get
        // one subtracted, turning, for example, 6 back into real index 5 for host code that looks
        // up its data.
        Class<?> base;
        try { base = Class.forName("androidx.recyclerview.widget.RecyclerView$ViewHolder", false, cl); }
        catch (Throwable t) { XposedBridge.log("[BriviVik] settings: 没有 ViewHolder 基类，跳过位置修正"); return; }
        int n = 0;
        // The deprecated getAdapterPosition returns getBindingAdapterPosition, so calls nest on
        // one thread; only the outermost one subtracts.
        final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);
        for (String m : new String[]{"getBindingAdapterPosition", "getAbsoluteAdapterPosition", "getAdapterPosition"}) {
            try {
                n += XposedBridge.hookAllMethods(base, m, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam p) { depth.get()[0]++; }
                    @Override protected void afterHookedMethod(MethodHookParam p) {
                        if (--depth.get()[0] > 0) return;
                        Object r = p.getResult();
                        if (!(r instanceof Integer)) return;
                        int pos = (Integer) r;
                        int ins = insertPos();
                        if (!ready() || pos <= ins) return;
                        Object adapter = call(p.thisObject, "getBindingAdapter");
                        if (adapter != null && adapter == adapterRef) p.setResult(pos - 1);
                    }
                }).size();
            } catch (Throwable ignored) {}
        }
        XposedBridge.log("[BriviVik] settings holder pos fixed x" + n);
    }

    // ===================== 绑定 =====================

    private static void bind(Object holder, boolean applyCard) {
        // Reads the public itemView field through reflection; without it, nothing is bound.
        android.view.View v = (android.view.View) field(holder, "itemView");
        if (v == null) return;
        Context ctx = v.getContext();

        // 处在首项时画圆角卡片底，否则恢复原 padding
        if (applyCard) applyCardBackground(v, ctx); else restorePadding(v);

        TextView title = v.findViewById(android.R.id.title);
        if (title != null) { title.setText("熄屏幻术"); title.setVisibility(android.view.View.VISIBLE); }
        TextView summary = v.findViewById(android.R.id.summary);
        if (summary != null) {
            // Holders are reused, so summary text left by a previous bind of the template type is
            // cleared and hidden.
            summary.setText("");
            summary.setVisibility(android.view.View.GONE);
        }
        ImageView icon = v.findViewById(android.R.id.icon);
        if (icon != null) {
            boolean pkgOk = false;
            // First tries the drawable from the module package's own resources, then that
            // package's application icon.
            try {
                Resources moduleRes = ctx.getPackageManager().getResourcesForApplication(ConfigIO.PKG_APP);
                icon.setImageDrawable(moduleRes.getDrawable(R.drawable.ic_app, null));
                pkgOk = true;
            } catch (Throwable ignored) {}
            if (!pkgOk) {
                try {
                    icon.setImageDrawable(ctx.getPackageManager().getApplicationIcon(ConfigIO.PKG_APP));
                } catch (Throwable ignored) {}
            }
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setVisibility(android.view.View.VISIBLE);
            // 28dp，按边长 20% 的圆角裁剪
            int px = Math.round(28 * ctx.getResources().getDisplayMetrics().density);
            Bitmap rounded = roundIcon(ctx, R.drawable.ic_app, px, px * 0.2f);
            // The rounded bitmap replaces either drawable when it is available; it is already side
            // by side pixels, so CENTER shows it unscaled.
            if (rounded != null) {
                icon.setImageBitmap(rounded);
                icon.setScaleType(ImageView.ScaleType.CENTER);
            }
        }
        // 隐藏 widget_frame，显示右侧箭头
        android.view.View frame = v.findViewById(
                ctx.getResources().getIdentifier("widget_frame", "id", "android"));
        if (frame != null) frame.setVisibility(android.view.View.GONE);
        android.view.View arrow = v.findViewById(ctx.getResources().getIdentifier(
                "arrow_right", "id", ConfigIO.PKG_SETTINGS));
        if (arrow != null) arrow.setVisibility(android.view.View.VISIBLE);

        // 点击打开本应用主界面；非 Activity 的 Context 需要 NEW_TASK
        v.setClickable(true);
        // The listener captures ctx, the row's view context, which decides whether NEW_TASK is
        // added; a failure to start is only logged.
        v.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View w) {
                try {
                    Intent i = new Intent();
                    i.setClassName(ConfigIO.PKG_APP, "com.brivivik.MainActivity");
                    if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                } catch (Throwable t) {
                    XposedBridge.log("[BriviVik] open settings failed: " + t);
                }
            }
        });
    }

    private static void restorePadding(android.view.View v) {
        // The tag holds the original padding saved by applyCardBackground; without it, this view
        // was never changed here and is left as it is.
        Object orig = v.getTag();
        if (!(orig instanceof int[])) return;
        int[] o = (int[]) orig;
        v.setPadding(o[0], o[1], o[2], o[3]);
        // Also drops the card background.
        v.setBackground(null);
    }

    // ===================== 次级圆角底 + 按压态 =====================

    private static void applyCardBackground(android.view.View v, Context ctx) {
        // Night mode is read from the current configuration's uiMode, so colors follow the theme
        // in effect at bind time.
        android.content.res.Configuration cfg = ctx.getResources().getConfiguration();
        boolean night = (cfg.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        float density = ctx.getResources().getDisplayMetrics().density;

        // 面板底：暗 #000000 / 亮 #F3F3F3；卡片：暗 #242424 / 亮 #FFFFFF；按压叠半透明层。
        // 圆角 20dp、上下留白 6dp。
        int panelBg = night ? 0xFF000000 : 0xFFF3F3F3;
        int cardBg  = night ? 0xFF242424 : 0xFFFFFFFF;
        int pressed = night ? 0x1FFFFFFF : 0x1F000000;
        float radius = 20f * density;
        // For example, density 3 gives a 60 px radius and an 18 px vertical gap.
        int vPad = Math.round(6f * density);

        GradientDrawable rest = new GradientDrawable();
        rest.setShape(GradientDrawable.RECTANGLE);
        rest.setColor(cardBg);
        rest.setCornerRadius(radius);

        GradientDrawable press = new GradientDrawable();
        press.setShape(GradientDrawable.RECTANGLE);
        press.setColor(pressed);
        press.setCornerRadius(radius);

        // The pressed state draws the translucent layer over the resting card, so both share one
        // rounded shape. The empty default state is added last because the first matching state
        // wins.
        StateListDrawable ripple = new StateListDrawable();
        ripple.addState(new int[]{android.R.attr.state_pressed},
                new LayerDrawable(new Drawable[]{rest, press}));
        ripple.addState(new int[]{}, rest);
        // 按下时淡入快、松手时淡出慢
        ripple.setEnterFadeDuration(80);
        ripple.setExitFadeDuration(180);

        GradientDrawable outer = new GradientDrawable();
        outer.setShape(GradientDrawable.RECTANGLE);
        outer.setColor(panelBg);
        // The panel color fills the whole row, and layer 1, the card, is inset by vPad at top and
        // bottom, leaving a panel-colored gap.
        LayerDrawable bg = new LayerDrawable(new Drawable[]{outer, ripple});
        bg.setLayerInset(1, 0, vPad, 0, vPad); // 卡片上下留白 6dp
        v.setBackground(bg);

        // Original padding is saved once in the view tag, so repeated binds add vPad to the
        // original values instead of stacking it.
        Object orig = v.getTag();
        int[] o;
        if (orig instanceof int[]) o = (int[]) orig;
        else {
            o = new int[]{v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), v.getPaddingBottom()};
            v.setTag(o);
        }
        // 在原 padding 基础上竖向加高，左右不动
        v.setPadding(o[0], o[1] + vPad, o[2], o[3] + vPad);
    }

    /** 把应用图标按中心裁满 side×side 并画成圆角方图（结果缓存）。 */
    private static Bitmap iconCache; private static int iconCacheSide;
    /**
     * Scales the source to cover side×side, centers it, and draws it through a shader clipped by
     * the rounded rect. For example, a 200×100 source at side 84 scales by 0.84 to 168×84 and
     * shifts left by 42 px. The cache is keyed only by side and reused while not recycled; any
     * failure returns null, so the caller keeps its plain icon.
     */
    private static Bitmap roundIcon(Context ctx, int resId, int side, float radius) {
        if (side <= 0) return null;
        if (iconCache != null && iconCacheSide == side && !iconCache.isRecycled()) return iconCache;
        try {
            Resources res = ctx.getPackageManager().getResourcesForApplication(ConfigIO.PKG_APP);
            Bitmap src = BitmapFactory.decodeResource(res, resId);
            if (src == null) return null;
            Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader sh = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            float s = Math.max(side / (float) src.getWidth(), side / (float) src.getHeight());
            m.setScale(s, s);
            m.postTranslate((side - src.getWidth() * s) / 2f, (side - src.getHeight() * s) / 2f);
            sh.setLocalMatrix(m);
            p.setShader(sh);
            c.drawRoundRect(new RectF(0, 0, side, side), radius, radius, p);
            // The source is recycled once drawn, since out holds its own pixels.
            src.recycle();
            iconCache = out; iconCacheSide = side;
            return out;
        } catch (Throwable t) { return null; }
    }

    // ===================== 工具 =====================

    private static int toInt(Object o) { return o instanceof Integer ? (Integer) o : -1; }

    /** 读公开字段（含继承的），失败返回 null。 */
    private static Object field(Object obj, String name) {
        // Uses getField, so only public fields are found, inherited ones included; any failure
        // yields null.
        if (obj == null) return null;
        try {
            Field f = obj.getClass().getField(name);
            f.setAccessible(true);
            return f.get(obj);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Looks up a zero-argument method through find and returns null for a null target, a missing
     * method or any exception, so callers treat null as not available.
     */
    private static Object call(Object obj, String name) {
        if (obj == null) return null;
        try {
            Method m = find(obj.getClass(), name, 0);
            if (m == null) return null;
            m.setAccessible(true);
            return m.invoke(obj);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Tries the exact signature first, then any method of that name taking args.length parameters.
     * For example, setItemAnimator with Object.class misses the exact lookup, and the
     * one-parameter fallback matches. Passing new Object[]{null} makes args a single null argument
     * rather than a null array.
     */
    private static Object call(Object obj, String name, Class<?>[] types, Object... args) {
        if (obj == null) return null;
        try {
            Method m;
            try { m = obj.getClass().getMethod(name, types); }
            catch (Throwable e) { m = find(obj.getClass(), name, args.length); }
            if (m == null) return null;
            m.setAccessible(true);
            return m.invoke(obj, args);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Searches public methods first, inherited ones included, then methods declared on c itself,
     * so non-public methods of superclasses are not found. The first match on name and parameter
     * count wins over any overloads.
     */
    private static Method find(Class<?> c, String name, int params) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == params) return m;
        }
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == params) return m;
        }
        return null;
    }
}
