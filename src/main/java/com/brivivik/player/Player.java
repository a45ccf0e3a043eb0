/*
 * Plays a full-screen effect over a still frame of the current screen. start checks that the
 * default display is on, then a background thread tries several capture routes in turn, falls back
 * to a drawn gradient, and posts the frame to the main thread. There attach wraps the frame in an
 * EffectView inside a window that takes neither focus nor touches and broadcasts PLAYING with the
 * duration. Unless forced, it also polls for the user turning the screen back on, so abort can
 * remove the overlay at once. When the animation ends, finish broadcasts DONE and keeps the
 * overlay until the display leaves the on state or a grace period passes. A shared generation
 * counter, the playing flag and the current view tie these steps together, and any callback whose
 * captured generation no longer matches does nothing.
 */
package com.brivivik.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.hardware.HardwareBuffer;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.brivivik.Config;
import com.brivivik.ConfigIO;
import com.brivivik.LockFx;
import com.brivivik.Trace;
import com.brivivik.fx.EffectView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;

/**
 * 原生播放器：抓取当前画面，挂全屏遮罩播放 EffectView，并发送 PLAYING / DONE / ABORT 广播。
 */
public final class Player {

    private static final String TAG = "BriviVik";

    private Player() {}

    /**
     * Window types tried in this order by addWithBestType; the second is used only when adding
     * with the first throws.
     */
    private static final int TYPE_TOP = 2018;
    private static final int TYPE_DISPLAY_OVERLAY = 2026;

    /** 动画结束后屏幕一直亮着时，最多等这么久再淡出遮罩。 */
    private static final long LIT_GRACE_MS = 9000L;
    /**
     * In finish, a display state equal to STATE_DIM releases the overlay only once this many
     * milliseconds have passed since the animation ended.
     */
    private static final long DIM_HOLD_MS = 800L;
    /**
     * Length of the alpha fade in finish; release runs 40 ms after it, so 190 ms after the fade
     * starts.
     */
    private static final long FADE_OUT_MS = 150L;

    /** WindowManager 抓帧的时间预算。 */
    private static final long WM_BUDGET_MS = 260L;

    /** 亮屏看门狗的轮询间隔。 */
    private static final long WAKE_POLL_MS = 80L;

    // ===== 镜像抓屏 =====
    private static final long MIRROR_BUDGET_MS = 420L;
    /**
     * Upper bound on how long each mirror attempt waits for its first frame; the real wait is also
     * capped by what is left of MIRROR_BUDGET_MS.
     */
    private static final int PER_TRY_WAIT_MS = 130;

    /**
     * Interval between display-state checks in finish, after its first check at 60 ms.
     */
    private static final int POLL_MS = 100;

    // ===== 镜像重试 =====
    private static final int RETRY_WAIT_MS = 150;
    /**
     * Budget for the second, shorter mirror pass that capture runs after every other route fails;
     * when the first flag set waits its full 150 ms, the remaining 30 ms is under the 60 ms floor
     * in captureByMirror, so no further flag set is tried.
     */
    private static final long RETRY_BUDGET_MS = 180L;

    /** 从 start 到挂上窗口的最长等待；超时放弃本次播放。 */
    private static final long WATCHDOG_MS = 2500L;

    // Display 状态值
    private static final int STATE_DIM = 3;
    /**
     * These match the values Display.getState returns and are compared with it directly; ST_ON is
     * the only state treated as lit.
     */
    private static final int ST_UNKNOWN = 0;
    private static final int ST_OFF = 1;
    private static final int ST_ON = 2;
    private static final int ST_DOZE = 3;
    private static final int ST_DOZE_SUSPEND = 4;

    /**
     * wmReady is set once wmPrepare has cached all the reflective handles below. wmDead turns the
     * IWindowManager route off for the rest of the process after a preparation failure, a
     * permission failure or an empty-buffer failure.
     */
    private static volatile boolean wmReady;
    private static volatile boolean wmDead;
    /**
     * Filled by wmPrepare and only read after wmReady is true; wmMissingPerm may stay null, and
     * the capture thread then treats the permission as not missing.
     */
    private static Object wmService;
    private static Method wmCapture;
    private static Method wmCreateSync;
    private static Method wmGetBuffer;
    private static Method wmAsBitmap;
    private static Method wmMissingPerm;
    private static Class<?> wmSyncCls;
    private static Class<?> wmBufCls;
    // ScreenCapture 路径首次失败后不再尝试。
    private static volatile boolean scDead;

    /** 本次播放的起点，用于打印各阶段耗时。 */
    public static volatile long t0;

    /** 当前挂着的遮罩 View。 */
    private static volatile View current;

    /** 是否正在播放。 */
    private static volatile boolean playing;

    /** 递增代数，用来废弃过期回调。 */
    private static volatile int gen;

    /**
     * Reflects the volatile flag set by start and cleared by the abort, reset, failure and release
     * paths.
     */
    public static boolean isPlaying() {
        return playing;
    }

    /**
     * Same as start(context, cfg, false), so the screen must be on and the wake watchdog runs.
     */
    public static void start(Context context, Config cfg) {
        start(context, cfg, false);
    }

    /** force=true 时跳过「屏幕是否 ON」的检查，也不起亮屏看门狗。 */
    public static void start(Context context, Config cfg, boolean force) {
        // A leftover session is torn down synchronously and DONE is sent for it before the new one
        // begins, so listeners see a close for the earlier start.
        if (playing) {
            note("上一次播放没收尾（playing 仍为 true），强制复位后重来");
            hardReset(context);
            done(context);
        }
        // Unless forced, a default display in any state other than on skips playing; DONE is still
        // broadcast so receivers are not left waiting. Errors from this check are swallowed and
        // playing proceeds.
        if (!force) {
            try {
                DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                Display dd = dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
                if (dd != null && dd.getState() != ST_ON) {
                    note("skip play: 屏幕已不在 ON（state=" + dd.getState() + "），这次不播");
                    done(context);
                    return;
                }
            } catch (Throwable ignored) {}
        }
        // Later callbacks compare their copy of myGen with gen; any gen++ elsewhere, in hardReset
        // or the watchdog below, turns this session's pending work into no-ops.
        final int myGen = ++gen;
        playing = true;

        // t0 marks the start for the elapsed times logged after capture and after attach.
        t0 = SystemClock.uptimeMillis();

        // The capture thread and attach use the application context when there is one; the
        // watchdog and its done call still use the caller's context.
        final Context appCtx = context.getApplicationContext() == null
                ? context : context.getApplicationContext();
        // 超时还没挂上窗口就放弃本次播放。
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Gives up only if this session is still current, still playing and has no view
            // attached after 2500 ms; bumping gen means a frame that arrives later is recycled
            // instead of shown.
            if (myGen != gen || !playing || current != null) return;
            note("抓帧超过 " + WATCHDOG_MS + "ms 还没挂上窗口，放弃本次播放");
            gen++;
            playing = false;
            done(context);
        }, WATCHDOG_MS);

        // Capture runs off the main thread because its routes can block for hundreds of
        // milliseconds and include sleeps.
        new Thread(() -> {
            try {
                // Raising the priority is best-effort; a failure to set it is ignored.
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_DISPLAY);
            } catch (Throwable ignored) {}
            Bitmap shot;
            // Any throwable from capture becomes a null frame, which attach turns into a DONE
            // broadcast without showing anything.
            try {
                shot = capture(appCtx);
            } catch (Throwable t) {
                note("capture failed: " + t);
                shot = null;
            }
            note("capture done in " + (SystemClock.uptimeMillis() - t0) + "ms");
            final Bitmap selfShot = shot;
            // Back on the main thread, where the view is added and where the watchdogs and
            // finish's handlers also run.
            new Handler(Looper.getMainLooper()).post(() -> {
                // A changed gen means the watchdog, an abort or a newer start has already moved
                // on; the frame is recycled here because nothing else holds it.
                if (myGen != gen) {
                    note("本次播放已被放弃，丢弃这一帧");
                    if (selfShot != null && !selfShot.isRecycled()) selfShot.recycle();
                    return;
                }
                // force is passed on so attach skips the wake watchdog and finish releases at
                // once.
                attach(appCtx, selfShot, cfg, force);
            });
        }, "brivivik-capture").start();
    }

    /** 同步关闭当前 View，不触发任何回调。 */
    private static void hardReset(Context context) {
        // Bumping gen first invalidates the watchdogs and posted capture results of the session
        // being reset; no DONE or ABORT is sent from here.
        gen++;
        playing = false;
        try {
            View v = current;
            if (v != null) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // removeViewImmediate takes the view off synchronously, so the screen is clear
                // when this returns.
                if (wm != null) wm.removeViewImmediate(v);
            }
        } catch (Throwable ignored) {}
        // Cleared even if removal threw, so the next start does not see a stale view.
        current = null;
    }

    /** 立即撤掉遮罩并发送 ABORT 广播。 */
    public static void abort(Context context) {
        // Nothing to do when neither playing nor showing a view, which keeps repeated abort calls
        // from resending ABORT.
        if (!playing && current == null) return;
        note("动画被打断（屏幕被点亮），立刻让路");
        hardReset(context);
        try {
            // ABORT goes once to the android package and once more through sendAny; a failure in
            // either is ignored because the overlay is already gone.
            ConfigIO.sendTo(context, ConfigIO.ACTION_ABORT, ConfigIO.PKG_SYS, null);
            ConfigIO.sendAny(context, ConfigIO.ACTION_ABORT);
        } catch (Throwable ignored) {}
    }

    /**
     * 轮询交互状态和屏幕状态；先见过「非交互 / 非 ON」再回到「交互 / ON」时，认定用户开屏并 abort。
     */
    private static void startWakeWatchdog(Context context) {
        // Posts to the main looper, the same thread attach and finish use, so its state checks are
        // ordered with theirs.
        final Handler h = new Handler(Looper.getMainLooper());
        // Captured after attach, so an abort, reset or new start stops the polling at the next
        // tick.
        final int myGen = gen;
        // One-element arrays let the anonymous Runnable keep state across ticks.
        final boolean[] sawNotInteractive = {false};
        final boolean[] sawDim = {false};
        final DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        h.postDelayed(new Runnable() {
            @Override public void run() {
                if (myGen != gen) return;
                if (!playing) return;
                // A null PowerManager counts as non-interactive, while an exception from the
                // lookup leaves interactive true.
                boolean interactive = true;
                try {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    interactive = pm != null && pm.isInteractive();
                } catch (Throwable ignored) {}
                // -1 stands for an unreadable state and is never counted as dim or lit.
                int state = -1;
                try {
                    Display d = dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
                    if (d != null) state = d.getState();
                } catch (Throwable ignored) {}
                if (!interactive) sawNotInteractive[0] = true;
                if (state != -1 && state != ST_ON) sawDim[0] = true;
                // Both signals need an earlier opposite reading. For example, ticks reading OFF
                // then ON set sawDim on the first and litAgain on the second, while a screen that
                // stays on and interactive throughout never triggers.
                boolean wokeUp = interactive && sawNotInteractive[0];
                boolean litAgain = state == ST_ON && sawDim[0];
                if (!wokeUp && !litAgain) {
                    // Re-posts itself every 80 ms until a wake is seen or gen or playing changes.
                    h.postDelayed(this, WAKE_POLL_MS);
                    return;
                }
                note("检测到用户开屏（isInteractive=" + interactive
                        + ", display=" + state + "），中止动画");
                // abort removes the overlay and sends ABORT; the chain ends here since nothing is
                // re-posted.
                abort(context);
            }
        }, WAKE_POLL_MS);
    }

    /** 在后台线程里通过 IWindowManager.captureDisplay 抓帧，超过预算就放弃。 */
    private static Bitmap captureByWindowManager() {
        // Once wmDead is set, this route returns null immediately on every later capture.
        if (wmDead) return null;
        // A failed preparation marks the route dead, so reflection is not retried on each play.
        if (!wmPrepare()) { wmDead = true; return null; }
        long t = SystemClock.uptimeMillis();
        // The worker writes either a Bitmap into slot 0 or a reason string into slot 1; the caller
        // reads them after join.
        final Object[] out = new Object[2]; // [0]=Bitmap，[1]=失败原因
        Thread w = new Thread(() -> {
            try {
                // A synchronous listener is created and handed to captureDisplay with 0 as the int
                // argument and null in the middle; then it is asked for its buffer.
                Object listener = wmCreateSync.invoke(null);
                wmCapture.invoke(wmService, 0, null, listener);
                boolean missing = false;
                if (wmMissingPerm != null) {
                    // The missing-permission query is optional; it only changes the wording of the
                    // reason when no buffer comes back.
                    try { missing = Boolean.TRUE.equals(wmMissingPerm.invoke(listener)); }
                    catch (Throwable ignored) {}
                }
                Object hw = wmGetBuffer.invoke(listener);
                if (hw == null) {
                    out[1] = missing ? "服务端拒绝（isMissingPermission=true）"
                                     : "服务端没有返回缓冲区";
                    return;
                }
                Object bm = wmAsBitmap.invoke(hw);
                if (bm instanceof Bitmap) {
                    // The result is copied out of HARDWARE config so callers can read pixels, as
                    // meanLuma does with getPixel.
                    out[0] = toSoftware((Bitmap) bm);
                } else {
                    out[1] = "asBitmap 返回 " + (bm == null ? "null" : bm.getClass().getName());
                }
            } catch (Throwable e) {
                // 反射调用会包一层 InvocationTargetException，取出真正的原因。
                Throwable c = e;
                // Only one level is unwrapped; a Throwable without a cause is reported as itself.
                if (c.getCause() != null) c = c.getCause();
                out[1] = c.getClass().getSimpleName() + ": " + c.getMessage();
            }
        }, "brivivik-wmcap");
        // Daemon, so a capture that never returns does not keep the process alive; join waits at
        // most 260 ms and leaves the thread running on timeout.
        w.setDaemon(true);
        w.start();
        try { w.join(WM_BUDGET_MS); } catch (InterruptedException ignored) {}

        if (out[0] instanceof Bitmap) {
            Bitmap b = (Bitmap) out[0];
            note("capture via IWindowManager " + b.getWidth() + "x" + b.getHeight()
                    + " in " + (SystemClock.uptimeMillis() - t) + "ms mean=" + meanLuma(b));
            return b;
        }
        // A thread still alive after join means a timeout, which replaces any reason and does not
        // disable the route, so the next play tries again.
        if (w.isAlive()) out[1] = "超过 " + WM_BUDGET_MS + "ms 没返回";
        note("wm capture 失败: " + out[1]);
        // 权限被拒或服务端不给缓冲区时，之后不再尝试这条路径。
        String why = String.valueOf(out[1]);
        // Classification works by substring of the reason text, so these checks depend on the
        // exact messages built above.
        if (why.contains("SecurityException") || why.contains("isMissingPermission=true")
                || why.contains("没有返回缓冲区")) {
            wmDead = true;
            note("wm capture 判定不可用，后续熄屏不再尝试");
        }
        return null;
    }

    /** 8×8 网格采样的平均亮度；出错返回 -1。 */
    private static int meanLuma(Bitmap b) {
        // Samples an 8×8 grid at ninths of the width and height, skipping the edges: with width
        // 1080 the columns fall at x=120, 240 … 960. Each sample uses the BT.601 luma weights
        // 299/587/114, so a mid-grey 0xFF808080 gives 128·1000/1000 = 128.
        try {
            int w = b.getWidth();
            int h = b.getHeight();
            int n = 0;
            int sum = 0;
            for (int gx = 1; gx <= 8; gx++) {
                for (int gy = 1; gy <= 8; gy++) {
                    int px = b.getPixel(w * gx / 9, h * gy / 9);
                    sum += ((px >> 16 & 0xFF) * 299 + (px >> 8 & 0xFF) * 587 + (px & 0xFF) * 114) / 1000;
                    n++;
                }
            }
            // n is always 64 once the loops finish, so -1 comes only from an exception.
            return n != 0 ? sum / n : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** 反射准备 IWindowManager 抓帧需要的类和方法，只成功一次。 */
    private static synchronized boolean wmPrepare() {
        // synchronized keeps two threads from filling the cached fields at once; after a success
        // the early return skips all reflection.
        if (wmReady) return true;
        try {
            // Any missing class or method throws into the catch below, which returns false.
            Class<?> sc = Class.forName("android.window.ScreenCaptureInternal");
            wmSyncCls = Class.forName("android.window.ScreenCaptureInternal$SynchronousScreenCaptureListener");
            Class<?> listenerCls = Class.forName("android.window.ScreenCaptureInternal$ScreenCaptureListener");
            wmBufCls = Class.forName("android.window.ScreenCaptureInternal$ScreenshotHardwareBuffer");
            wmCreateSync = sc.getDeclaredMethod("createSyncCaptureListener");
            wmCreateSync.setAccessible(true);
            wmGetBuffer = wmSyncCls.getDeclaredMethod("getBuffer");
            wmGetBuffer.setAccessible(true);
            try {
                // isMissingPermission is optional; if it is absent, wmMissingPerm stays null and
                // preparation does not fail.
                wmMissingPerm = wmSyncCls.getDeclaredMethod("isMissingPermission");
                wmMissingPerm.setAccessible(true);
            } catch (Throwable ignored) { wmMissingPerm = null; }
            wmAsBitmap = wmBufCls.getDeclaredMethod("asBitmap");
            wmAsBitmap.setAccessible(true);

            // captureDisplay is matched by name and shape, not by exact signature: three
            // parameters, an int first and the listener type third, with the middle type
            // unchecked.
            Object wm = windowManagerService();
            if (wm == null) { note("wm capture: 拿不到 IWindowManager"); return false; }
            Method capture = null;
            for (Method m : wm.getClass().getMethods()) {
                if (!"captureDisplay".equals(m.getName())) continue;
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length == 3 && pt[0] == int.class && pt[2] == listenerCls) {
                    capture = m; break;
                }
            }
            if (capture == null) {
                note("wm capture: IWindowManager 没有 captureDisplay(int,CaptureArgs,Listener)");
                return false;
            }
            // These are set only after every lookup succeeded, so wmReady being true implies every
            // handle is non-null except possibly wmMissingPerm.
            wmService = wm;
            wmCapture = capture;
            wmReady = true;
            note("wm capture 就绪");
            return true;
        } catch (Throwable t) {
            note("wm capture 准备失败: " + t);
            return false;
        }
    }

    /** 取 system_server 的 IWindowManager。 */
    private static Object windowManagerService() {
        try {
            // First route: the process-wide WindowManagerGlobal accessor. A null result or any
            // exception falls through to the service registry.
            Method gm = Class.forName("android.view.WindowManagerGlobal").getDeclaredMethod("getWindowManagerService");
            gm.setAccessible(true);
            Object s = gm.invoke(null);
            if (s != null) return s;
        } catch (Throwable ignored) {}
        try {
            // Second route: look up the binder registered as window and convert it with the stub's
            // asInterface; a missing binder returns null without logging.
            Object bin = Class.forName("android.os.ServiceManager")
                    .getDeclaredMethod("getService", String.class).invoke(null, "window");
            if (bin == null) return null;
            Method asIf = Class.forName("android.view.IWindowManager$Stub")
                    .getDeclaredMethod("asInterface", IBinder.class);
            asIf.setAccessible(true);
            return asIf.invoke(null, bin);
        } catch (Throwable t) {
            Log.w(TAG, "IWindowManager 获取失败: " + t);
            return null;
        }
    }

    /** 同时写 logcat 和 Trace。 */
    private static void note(String s) {
        // Diagnostics go to both logcat under TAG and Trace; some success messages in capture use
        // Log.i only.
        Log.i(TAG, s);
        Trace.note(s);
    }

    /** HARDWARE bitmap 拷贝成软件 bitmap；失败时原样返回。 */
    private static Bitmap toSoftware(Bitmap src) {
        // Only HARDWARE bitmaps are copied and any other config comes back as the same object; on
        // failure the HARDWARE original is returned, which usable still accepts.
        if (src == null) return null;
        try {
            if (src.getConfig() == Bitmap.Config.HARDWARE)
                return src.copy(Bitmap.Config.ARGB_8888, false);
            return src;
        } catch (Throwable t) {
            Log.w(TAG, "toSoftware failed: " + t);
            return src;
        }
    }

    /**
     * Reflective route through a ScreenCapture class under one of two package names. It finds a
     * nested argument class, builds an instance of it with buildArgs, calls the one-argument
     * static captureDisplay, and pulls a bitmap out of the result with bitmapFrom. Any failure
     * goes through scFail, which turns this route off for the rest of the process.
     */
    private static Bitmap captureByScreenCapture() {
        if (scDead) return null;
        try {
            Class<?> scCls = findClass("android.window.ScreenCapture", "android.view.ScreenCapture");
            if (scCls == null) return scFail("类不存在（这个 ROM 没有 ScreenCapture）");
            // 在嵌套类里找参数类：CaptureArgs 或以 Params 结尾的类
            Class<?> argsCls = null;
            // The first nested class named CaptureArgs or ending in Params wins, in whatever order
            // getDeclaredClasses returns them.
            for (Class<?> c : scCls.getDeclaredClasses()) {
                String n = c.getSimpleName();
                if ("CaptureArgs".equals(n) || n.endsWith("Params")) { argsCls = c; break; }
            }
            if (argsCls == null) return scFail("没找到参数类，嵌套类=" + names(scCls.getDeclaredClasses()));
            Object args = buildArgs(argsCls, scCls);
            // The failure note lists the argument class's constructors, primitive fields and
            // self-returning static methods, to show how it might be built.
            if (args == null) return scFail("造不出 " + argsCls.getSimpleName()
                    + " | ctor=" + ctors(argsCls)
                    + " | fields=" + fields(argsCls)
                    + " | 静态工厂=" + statics(argsCls));

            Method capture = null;
            for (Method m : scCls.getDeclaredMethods()) {
                // Takes the first declared captureDisplay with exactly one parameter. The invoke
                // passes null as the receiver, so a non-static match throws into scFail.
                if ("captureDisplay".equals(m.getName()) && m.getParameterCount() == 1) {
                    capture = m;
                    break;
                }
            }
            if (capture == null) return scFail("没有 captureDisplay(1 参)");
            capture.setAccessible(true);
            Object r = capture.invoke(null, args);
            Bitmap b = bitmapFrom(r);
            if (b == null) return scFail("结果对象里没有位图，类型="
                    + (r == null ? "null" : r.getClass().getSimpleName()));
            return b;
        } catch (Throwable t) {
            return scFail(String.valueOf(t));
        }
    }

    /** 记一次失败就关掉，返回 null */
    private static Bitmap scFail(String why) {
        // scDead is never cleared, so one failure of any kind disables this route until the
        // process restarts.
        scDead = true;
        note("ScreenCapture 不可用（已关闭这条回退）: " + why);
        return null;
    }

    /**
     * Tries three ways to get an instance without knowing its fields and returns the first that
     * works, or null. Builders come first, from the argument class and then from the ScreenCapture
     * class; a Builder that needs constructor arguments or lacks a public build throws and is
     * skipped.
     */
    private static Object buildArgs(Class<?> argsCls, Class<?> scCls) {
        // 1) 参数类或容器类里的嵌套 Builder，用 build() 构造
        for (Class<?> owner : new Class<?>[]{argsCls, scCls}) {
            for (Class<?> c : owner.getDeclaredClasses()) {
                if (!"Builder".equals(c.getSimpleName())) continue;
                try {
                    Object b = c.getDeclaredConstructor().newInstance();
                    return c.getMethod("build").invoke(b);
                } catch (Throwable ignored) {}
            }
        }
        // 2) 零参构造
        try {
            // Zero-argument constructor, made accessible so a private one works too.
            Constructor<?> c = argsCls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Throwable ignored) {}
        // 3) 零参静态工厂
        for (String name : new String[]{"create", "of", "obtain", "newInstance"}) {
            // Each name must be a declared zero-argument method; a non-static one with that name
            // is skipped rather than invoked.
            try {
                Method f = argsCls.getDeclaredMethod(name);
                f.setAccessible(true);
                if (Modifier.isStatic(f.getModifiers())) return f.invoke(null);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /** 列出构造器签名，用于诊断日志。 */
    private static String ctors(Class<?> c) {
        // Produces text such as (int,Rect) / (Builder), or the placeholder string when there are
        // none or reflection fails.
        StringBuilder s = new StringBuilder();
        try {
            for (Constructor<?> k : c.getDeclaredConstructors()) {
                if (s.length() > 0) s.append(" / ");
                s.append('(');
                Class<?>[] p = k.getParameterTypes();
                for (int i = 0; i < p.length; i++) {
                    if (i > 0) s.append(',');
                    s.append(p[i].getSimpleName());
                }
                s.append(')');
            }
        } catch (Throwable ignored) {}
        return s.length() == 0 ? "无" : s.toString();
    }

    /** 列出非静态的基本类型字段，用于诊断日志。 */
    private static String fields(Class<?> c) {
        // Only instance fields of primitive type are listed, as type and name pairs such as int
        // displayId.
        StringBuilder s = new StringBuilder();
        try {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (!f.getType().isPrimitive()) continue;
                if (s.length() > 0) s.append(',');
                s.append(f.getType().getSimpleName()).append(' ').append(f.getName());
            }
        } catch (Throwable ignored) {}
        return s.length() == 0 ? "无" : s.toString();
    }

    /** 列出返回自身类型的零参静态方法，用于诊断日志。 */
    private static String statics(Class<?> c) {
        // A method qualifies only if it is static, parameterless and returns a subtype of c, which
        // makes it a candidate factory.
        StringBuilder s = new StringBuilder();
        try {
            for (Method m : c.getDeclaredMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) continue;
                if (m.getParameterCount() != 0) continue;
                if (!c.isAssignableFrom(m.getReturnType())) continue;
                if (s.length() > 0) s.append(',');
                s.append(m.getName());
            }
        } catch (Throwable ignored) {}
        return s.length() == 0 ? "无" : s.toString();
    }

    /**
     * Turns a capture result into a software bitmap: directly if it is one, otherwise through a
     * public asBitmap or getBitmap, then through getHardwareBuffer wrapped with no color space.
     * Returns null when none of these yields a bitmap.
     */
    private static Bitmap bitmapFrom(Object r) {
        if (r == null) return null;
        if (r instanceof Bitmap) return toSoftware((Bitmap) r);
        // asBitmap() / getBitmap() 任取其一
        for (String m : new String[]{"asBitmap", "getBitmap"}) {
            try {
                // getMethod finds only public methods, inherited ones included.
                Object b = r.getClass().getMethod(m).invoke(r);
                if (b instanceof Bitmap) return toSoftware((Bitmap) b);
            } catch (Throwable ignored) {}
        }
        // 否则尝试 getHardwareBuffer() 再包装
        try {
            Object hb = r.getClass().getMethod("getHardwareBuffer").invoke(r);
            // Last attempt: a HardwareBuffer is wrapped and toSoftware copies the HARDWARE bitmap
            // that results.
            if (hb instanceof HardwareBuffer)
                return toSoftware(Bitmap.wrapHardwareBuffer((HardwareBuffer) hb, null));
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Returns the first class that loads among the given names, in argument order, or null.
     */
    private static Class<?> findClass(String... names) {
        for (String n : names) {
            try { return Class.forName(n); } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Formats simple names as [A, B] for log text; an empty array gives [].
     */
    private static String names(Class<?>[] cs) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < cs.length; i++) {
            if (i > 0) s.append(", ");
            s.append(cs[i].getSimpleName());
        }
        return s.append("]").toString();
    }

    /** SurfaceControl.screenshot(Rect,int,int,int)。 */
    private static Bitmap captureBySurfaceControlRect() {
        // Calls screenshot with an empty Rect and three zero ints; a Bitmap result is made
        // software, and anything else is logged and null is returned.
        try {
            Method m = Class.forName("android.view.SurfaceControl")
                    .getDeclaredMethod("screenshot", Rect.class, int.class, int.class, int.class);
            m.setAccessible(true);
            Object r = m.invoke(null, new Rect(), 0, 0, 0);
            if (r instanceof Bitmap) return toSoftware((Bitmap) r);
            note("SC(Rect) 返回了非 Bitmap: " + (r == null ? "null" : r.getClass().getName()));
        } catch (Throwable t) {
            note("SC(Rect) 不可用: " + t);
        }
        return null;
    }

    /** 取默认屏的 display token，再逐个尝试 SurfaceControl.captureDisplay 的各个重载。 */
    private static Bitmap captureByDisplayToken() {
        Class<?> scCls;
        try {
            scCls = Class.forName("android.view.SurfaceControl");
        } catch (Throwable t) {
            note("captureDisplay: 找不到 SurfaceControl " + t);
            return null;
        }
        Object token = null;
        String tokenGetter = null;
        // Each getter is tried first with the int argument 0, then with no argument; the first
        // non-null token fixes tokenGetter for the log line.
        for (String gm : new String[]{
                "getInternalDisplayToken", "getDefaultDisplayToken", "getPhysicalDisplayToken"}) {
            try {
                Method g = scCls.getDeclaredMethod(gm, int.class);
                g.setAccessible(true);
                token = g.invoke(null, 0);
            } catch (Throwable ignored) {}
            if (token == null) {
                try {
                    Method g = scCls.getDeclaredMethod(gm);
                    g.setAccessible(true);
                    token = g.invoke(null);
                } catch (Throwable ignored) {}
            }
            if (token != null) {
                tokenGetter = gm;
                break;
            }
        }
        if (token == null) {
            note("captureDisplay: 拿不到 display token");
            return null;
        }

        // 第一个参数放 token，其余参数填默认值
        String why = "";
        try {
            // Each declared captureDisplay overload is tried in turn, with arguments built from
            // its parameter types: the token first, then an empty Rect, false, 0, 1f or null. For
            // example, a (token, Rect, int, int, boolean) overload is called as (token, new
            // Rect(), 0, 0, false).
            for (Method m : scCls.getDeclaredMethods()) {
                if (!m.getName().equals("captureDisplay")) continue;
                Class<?>[] p = m.getParameterTypes();
                Object[] args = new Object[p.length];
                for (int i = 0; i < p.length; i++) {
                    Class<?> c = p[i];
                    if (i == 0) args[i] = token;
                    else if (c == Rect.class) args[i] = new Rect();
                    else if (c == boolean.class) args[i] = false;
                    else if (c == int.class) args[i] = 0;
                    else if (c == float.class) args[i] = 1f;
                    else args[i] = null;
                }
                try {
                    m.setAccessible(true);
                    Object r = m.invoke(null, args);
                    Bitmap b = bitmapFromCaptureResult(r);
                    // The first overload whose result converts to a usable bitmap wins, and the
                    // rest are not called.
                    if (usable(b)) {
                        note("captureDisplay ok via " + tokenGetter + " / " + p.length + " 参数重载");
                        return b;
                    }
                    // Each failure appends its parameter count and either the result type or the
                    // exception name, so the final note shows every overload tried.
                    why += p.length + "参→" + (r == null ? "null" : r.getClass().getName()) + "; ";
                } catch (Throwable t) {
                    why += p.length + "参→" + t.getClass().getSimpleName() + "; ";
                }
            }
        } catch (Throwable t) {
            // An exception outside a single invoke, such as from getDeclaredMethods, ends the loop
            // and is appended with its message.
            why += t.getClass().getSimpleName() + ": " + t.getMessage();
        }
        note("captureDisplay 全部重载失败: " + why);
        return null;
    }

    /** 把 captureDisplay 的结果转成软件 Bitmap：直接是 Bitmap，或取出 HardwareBuffer 包装后拷贝。 */
    private static Bitmap bitmapFromCaptureResult(Object r) {
        // A HardwareBuffer result is used as is; any other object is asked for getHardwareBuffer
        // and getColorSpace, and the color space is passed on only if it really is a ColorSpace.
        if (r == null) return null;
        if (r instanceof Bitmap) return toSoftware((Bitmap) r);
        try {
            Object hb = null;
            Object cs = null;
            if (r instanceof HardwareBuffer) {
                hb = r;
            } else for (String m : new String[]{"getHardwareBuffer"}) {
                try {
                    Method gm = r.getClass().getMethod(m);
                    gm.setAccessible(true);
                    hb = gm.invoke(r);
                } catch (Throwable ignored) {}
                try {
                    Method g = r.getClass().getMethod("getColorSpace");
                    g.setAccessible(true);
                    cs = g.invoke(r);
                } catch (Throwable ignored) {}
            }
            if (hb instanceof HardwareBuffer) {
                ColorSpace csObj = null;
                if (cs instanceof ColorSpace) csObj = (ColorSpace) cs;
                Bitmap wrapped = Bitmap.wrapHardwareBuffer((HardwareBuffer) hb, csObj);
                if (wrapped == null) return null;
                // 包装出来的是 HARDWARE bitmap，拷贝成软件 bitmap。
                Bitmap sw = wrapped.copy(Bitmap.Config.ARGB_8888, false);
                // The HARDWARE wrapper is recycled once the software copy exists, so only the copy
                // is handed back.
                wrapped.recycle();
                return sw;
            }
        } catch (Throwable t) {
            note("captureDisplay 结果转换失败: " + t);
        }
        return null;
    }

    // =====================  镜像抓屏  =====================

    /** Mirrors the default display into a virtual display and reads one frame from an ImageReader. */
    private static Bitmap captureByMirror(Context context) {
        // Full-budget pass: 420 ms in total, at most 130 ms of frame wait for each flag set.
        return captureByMirror(context, MIRROR_BUDGET_MS, PER_TRY_WAIT_MS);
    }

    /** 依次尝试几组虚拟屏 flags，总耗时不超过 budgetMs。 */
    private static Bitmap captureByMirror(Context context, long budgetMs, int waitMs) {
        // Returns null early when DisplayManager, the default display or a positive size is
        // unavailable.
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) { note("mirror: 拿不到 DisplayManager"); return null; }
        Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
        if (display == null) { note("mirror: getDisplay(DEFAULT) 为 null"); return null; }

        int[] g = screenGeo(context, display);
        int width = g[0], height = g[1], dpi = g[2];
        if (width <= 0 || height <= 0) {
            note("mirror: 取不到屏幕尺寸 " + width + "x" + height);
            return null;
        }
        String orient = width + "x" + height + " dpi=" + dpi;

        // Flag sets go from most to least mirroring: auto-mirror, auto-mirror plus public, public,
        // then none. flagNames must stay index-aligned with flagSets for the logs.
        final int[] flagSets = {
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR
                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                0,
        };
        final String[] flagNames = {
                "AUTO_MIRROR", "AUTO_MIRROR|PUBLIC", "PUBLIC", "none",
        };

        // 预算在入口记一次；每次尝试的等待时间按剩余预算收缩。
        long deadline = SystemClock.uptimeMillis() + budgetMs;
        StringBuilder why = new StringBuilder();
        for (int i = 0; i < flagSets.length; i++) {
            // With the defaults, the first three sets can wait 130 ms each. If each uses its full
            // wait plus a few ms of setup, fewer than 30 ms remain before the fourth and the loop
            // stops, since no wait under 60 ms is attempted.
            long left = deadline - SystemClock.uptimeMillis();
            if (left < 60) { why.append("预算用尽，跳过 ").append(flagNames[i]).append(" 及之后组合; "); break; }
            int w = (int) Math.min(waitMs, left);
            long t = SystemClock.uptimeMillis();
            try {
                Bitmap b = mirrorOnce(dm, width, height, dpi, flagSets[i], flagNames[i], w, why);
                // null from mirrorOnce moves on to the next set; its reason was already appended
                // inside mirrorOnce.
                if (usable(b)) {
                    note("mirror ok flags=" + flagNames[i] + " " + orient
                            + " in " + (SystemClock.uptimeMillis() - t) + "ms");
                    return b;
                }
            } catch (Throwable t2) {
                why.append(flagNames[i]).append("→").append(t2.getClass().getSimpleName())
                   .append(':').append(t2.getMessage()).append("; ");
            }
        }
        note("mirror 全部失败 (" + orient + ") " + why);
        return null;
    }

    /** 屏幕宽、高、dpi：先用 getRealSize / getRealMetrics，拿不到再用 getMaximumWindowMetrics()。 */
    private static int[] screenGeo(Context context, Display display) {
        // dpi stays at 420 when no source reports a positive density.
        int w = 0, h = 0, dpi = 420;
        if (display != null) {
            try {
                Point p = new Point();
                display.getRealSize(p);
                w = p.x; h = p.y;
            } catch (Throwable t) { note("尺寸: getRealSize 失败 " + t); }
            // getRealSize gives the size; getRealMetrics is then consulted only for the density.
            if (w > 0 && h > 0) {
                try {
                    DisplayMetrics m = new DisplayMetrics();
                    display.getRealMetrics(m);
                    if (m.densityDpi > 0) dpi = m.densityDpi;
                } catch (Throwable ignored) {}
            }
            // If getRealSize gave no size, getRealMetrics supplies both size and density.
            if (w <= 0 || h <= 0) {
                try {
                    DisplayMetrics m = new DisplayMetrics();
                    display.getRealMetrics(m);
                    w = m.widthPixels; h = m.heightPixels;
                    if (m.densityDpi > 0) dpi = m.densityDpi;
                } catch (Throwable t) { note("尺寸: getRealMetrics 失败 " + t); }
            }
        }
        // The last resort uses the maximum window bounds and the resources' density, even with a
        // null display; the result may still hold zeros, which callers check.
        if (w <= 0 || h <= 0) {
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    Rect b = wm.getMaximumWindowMetrics().getBounds();
                    w = b.width(); h = b.height();
                    dpi = context.getResources().getDisplayMetrics().densityDpi;
                }
            } catch (Throwable t) { note("尺寸: getMaximumWindowMetrics 失败 " + t); }
        }
        return new int[]{w, h, dpi};
    }

    /** 所有抓帧路径都失败时，画一张暗色渐变兜底画面，让动画照常播放。 */
    private static Bitmap fallbackFrame(Context context) {
        // Size comes from screenGeo, with 1080 and 2400 used for any non-positive dimension, so a
        // frame is drawn even when the geometry is unknown.
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        int[] g = screenGeo(context, dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY));
        int w = g[0] > 0 ? g[0] : 1080, h = g[1] > 0 ? g[1] : 2400;
        try {
            // A vertical three-stop gradient drawn over a solid fill; any throwable here,
            // OutOfMemoryError included, yields null and attach then skips playing.
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(0xFF0B0D10);
            Paint p = new Paint();
            p.setShader(new LinearGradient(0, 0, 0, h,
                    new int[]{0xFF2A3038, 0xFF12161B, 0xFF04060A},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            note("抓帧全灭 → 退回暗色兜底画面 " + w + "x" + h + "（动画照播，只是没有屏幕内容）");
            return b;
        } catch (Throwable t) {
            note("兜底画面也建不出来: " + t);
            return null;
        }
    }

    /** 用一组 flags 建一次虚拟屏，在 waitMs 内等第一帧。 */
    private static Bitmap mirrorOnce(DisplayManager dm, int w, int h, int dpi,
                                     int flags, String name, int waitMs, StringBuilder why) {
        // Both resources are locals so the outer finally can release them on every exit path,
        // including when frame conversion throws.
        VirtualDisplay vd = null;
        ImageReader reader = null;
        try {
            long a0 = SystemClock.uptimeMillis();
            // RGBA_8888 with room for two images, the byte layout toBitmap expects.
            reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
            // Frames drawn on the virtual display land in the reader's surface.
            vd = dm.createVirtualDisplay("brivivik", w, h, dpi, reader.getSurface(), flags);
            long a1 = SystemClock.uptimeMillis();
            long tCreate = a1 - a0;
            if (vd == null) {
                why.append(name).append("→createVirtualDisplay 返回 null; ");
                return null;
            }
            Image img = null;
            // 轮询等第一帧，每次间隔 4ms。
            long deadline = a1 + waitMs;
            // acquireLatestImage returns null until a frame is queued; polling every 4 ms keeps
            // the wait close to waitMs, so 130 ms gives at most about 32 polls.
            while (SystemClock.uptimeMillis() < deadline) {
                img = reader.acquireLatestImage();
                if (img != null) break;
                try { Thread.sleep(4); } catch (InterruptedException ignored) {}
            }
            long a2 = SystemClock.uptimeMillis();
            long tWait = a2 - a1;
            if (img == null) {
                why.append(name).append("→").append(tWait).append("ms 内没出帧; ");
                return null;
            }
            try {
                // toBitmap copies the pixels, so the image can be closed in finally right after.
                Bitmap b = toBitmap(img, w, h);
                note("mirror: create=" + tCreate + " wait=" + tWait
                        + " copy=" + (SystemClock.uptimeMillis() - a2)
                        + "ms " + w + "x" + h + " flags=" + name);
                return b;
            } finally {
                img.close();
            }
        } finally {
            // Released on every path, success included, so no virtual display outlives one
            // attempt.
            if (vd != null) try { vd.release(); } catch (Throwable ignored) {}
            if (reader != null) try { reader.close(); } catch (Throwable ignored) {}
        }
    }

    /** RGBA_8888 Image → ARGB_8888 位图；行无填充时整块拷贝，否则逐像素转换。 */
    private static Bitmap toBitmap(Image img, int w, int h) {
        // Only the first plane is read, which for RGBA_8888 holds all four channels interleaved.
        Image.Plane p = img.getPlanes()[0];
        ByteBuffer buf = p.getBuffer();
        int rs = p.getRowStride();
        int ps = p.getPixelStride();
        Bitmap b;
        // On OutOfMemoryError one explicit gc comes before a second attempt; a second failure
        // propagates to captureByMirror's catch.
        try {
            b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError oom) {
            Log.w(TAG, "createBitmap OOM " + w + "x" + h + ", retry after gc");
            Runtime.getRuntime().gc();
            b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // Fast path: with 4-byte pixels and no row padding, the buffer already has ARGB_8888's
        // in-memory byte order R, G, B, A, so one bulk copy is enough. At width 1080 that needs a
        // row stride of exactly 4320.
        if (ps == 4 && rs == w * 4) {
            buf.rewind();
            b.copyPixelsFromBuffer(buf);
            return b;
        }
        // Slow path for padded rows, such as a stride of 4352 at width 1080. Each row is read from
        // y·rowStride, its R, G, B, A bytes are repacked into one ARGB int per pixel, and the
        // whole image is set at once.
        int[] row = new int[w];
        int[] all = new int[w * h];
        byte[] raw = new byte[rs];
        for (int y = 0; y < h; y++) {
            buf.position(y * rs);
            // The last row may be shorter than rowStride in the buffer, so only what remains is
            // read.
            int n = Math.min(rs, buf.remaining());
            buf.get(raw, 0, n);
            for (int x = 0; x < w; x++) {
                int o = x * ps;
                int r = raw[o] & 0xFF;
                int g = raw[o + 1] & 0xFF;
                int bl = raw[o + 2] & 0xFF;
                int a = raw[o + 3] & 0xFF;
                row[x] = (a << 24) | (r << 16) | (g << 8) | bl;
            }
            System.arraycopy(row, 0, all, y * w, w);
        }
        b.setPixels(all, 0, w, 0, 0, w, h);
        return b;
    }

    /** Legacy SurfaceControl.screenshot(int,int); returns null when unavailable. */
    private static Bitmap captureBySurfaceControl() {
        // Calls screenshot with two zero ints; unlike the Rect variant, its result is returned
        // without toSoftware.
        try {
            Method m = Class.forName("android.view.SurfaceControl")
                    .getDeclaredMethod("screenshot", int.class, int.class);
            m.setAccessible(true);
            Object r = m.invoke(null, 0, 0);
            if (r instanceof Bitmap) return (Bitmap) r;
            note("SC(legacy) 返回了非 Bitmap: " + (r == null ? "null" : r.getClass().getName()));
        } catch (Throwable t) {
            note("SC(legacy) 不可用: " + t);
        }
        return null;
    }

    // =====================  attach → EffectView  =====================

    /**
     * 把抓到的画面包成 EffectView 挂到窗口上，发送 PLAYING 广播；播放结束后回调 finish。
     */
    private static void attach(Context context, final Bitmap bitmap, Config cfg, final boolean force) {
        // A null frame means even fallbackFrame failed, so playing is cleared and DONE is sent to
        // end the session here.
        if (bitmap == null) {
            note("attach skipped: 抓帧和兜底画面都没拿到（本次真的没法播）");
            playing = false;
            done(context);
            return;
        }
        EffectView v;
        try {
            final WindowManager wm = (WindowManager)
                    context.getSystemService(Context.WINDOW_SERVICE);
            // With no WindowManager, the session ends the same way.
            if (wm == null) { playing = false; done(context); return; }
            // finish, run when the view reports its end, takes over removing the view and
            // recycling the frame.
            v = new EffectView(context, bitmap, cfg, !force, () -> finish(context, wm, bitmap, force));
            // current is set only after addView succeeded, so from here the start watchdog, which
            // waits for a non-null current, no longer fires for this session.
            addWithBestType(wm, v);
            current = v;
            long ms = v.durationMs();
            note("playing real=" + ms + "ms effect=" + cfg.effect + " type=" + Config.typeOf(cfg.effect)
                    + " p=" + cfg.p);
            // PLAYING carries the effect duration in ms, sent to android and then generally, in
            // the same two steps as done and abort.
            ConfigIO.sendMs(context, ConfigIO.ACTION_PLAYING, ConfigIO.PKG_SYS, ms);
            ConfigIO.sendMsAny(context, ConfigIO.ACTION_PLAYING, ms);
            // When sound is on, LockFx is armed for the duration plus 900 ms.
            if (cfg.sound) LockFx.armSuppress(ms + 900L);
            note("view attached at " + (SystemClock.uptimeMillis() - t0) + "ms");
            // Forced plays skip the watchdog, so turning the screen on does not cut them short.
            if (!force) startWakeWatchdog(context);
        } catch (Throwable t) {
            // Any failure while building, adding or broadcasting clears playing and sends DONE.
            Log.w(TAG, "addView failed: " + t);
            playing = false;
            done(context);
        }
    }

    /** Try TYPE_TOP first, then TYPE_DISPLAY_OVERLAY. */
    private static void addWithBestType(WindowManager wm, final View v) {
        // Each type is tried with fresh params; the first addView that does not throw wins,
        // otherwise the last error is rethrown for attach's catch.
        final int[] TYPES = {TYPE_TOP, TYPE_DISPLAY_OVERLAY};
        Throwable lastErr = null;
        for (int type : TYPES) {
            try { wm.addView(v, params(type)); return; }
            catch (Throwable t) { lastErr = t; }
        }
        if (lastErr != null) throw new RuntimeException(lastErr);
    }

    /**
     * Full-screen overlay that takes no focus or touch, so input reaches what lies below. It keeps
     * the screen on while shown, may appear over the lock screen and extends into cutouts; on R
     * and later no insets are applied.
     */
    private static LayoutParams params(int type) {
        LayoutParams p = new LayoutParams();
        p.width = LayoutParams.MATCH_PARENT;
        p.height = LayoutParams.MATCH_PARENT;
        p.gravity = Gravity.TOP | Gravity.START;
        // TRANSLUCENT lets the fade-out in finish reveal what is underneath.
        p.format = PixelFormat.TRANSLUCENT;
        p.type = type;
        p.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_NOT_TOUCHABLE
                | LayoutParams.FLAG_KEEP_SCREEN_ON
                | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | LayoutParams.FLAG_HARDWARE_ACCELERATED;
        p.screenBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        p.layoutInDisplayCutoutMode =
                LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            p.setFitInsetsTypes(0);
        }
        return p;
    }

    /**
     * 动画播完：先发 DONE，再等屏幕熄灭后撤掉遮罩；屏幕一直亮着时，超过 LIT_GRACE_MS 淡出遮罩。
     */
    private static void finish(Context context, WindowManager wm, Bitmap bitmap, boolean force) {
        // Dropping keep-screen-on first lets the display time out or turn off, which the polling
        // below waits for.
        try {
            View vv = current;
            if (vv != null) vv.setKeepScreenOn(false);
        } catch (Throwable ignored) {}

        // DONE is sent as soon as the animation ends, before the overlay goes, so receivers do not
        // wait for the screen to turn off.
        done(context);

        // Forced plays remove the view and recycle the frame at once, with no polling.
        if (force) { releaseNow(wm, bitmap); return; }

        // Armed for 900 ms before polling starts.
        LockFx.armHaptic(900L);

        final Handler h = new Handler(Looper.getMainLooper());
        // 保证 release 只执行一次
        final boolean[] released = {false};
        // The times below are measured from here, when the animation reported its end.
        final long animEnd = SystemClock.uptimeMillis();
        // Starts at a value getState does not return, so the first tick always logs the state.
        final int[] lastSt = {Integer.MIN_VALUE};
        // Once a newer start or an abort bumps gen, current belongs to another session, so this
        // finish only recycles its own frame.
        final int myGen = gen;
        final DisplayManager wdDm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        final Runnable release = new Runnable() {
            @Override public void run() {
                // released makes release run only once across the fade path and the polling path;
                // clearing the handler drops any pending tick or delayed release.
                if (released[0]) return;
                released[0] = true;
                h.removeCallbacksAndMessages(null);
                if (myGen == gen) releaseNow(wm, bitmap);
                else if (!bitmap.isRecycled()) bitmap.recycle();
            }
        };
        final Runnable fadeOut = new Runnable() {
            @Override public void run() {
                if (released[0]) return;
                boolean animated = false;
                View v2 = current;
                if (v2 != null) {
                    try {
                        // Release follows 40 ms after the 150 ms fade so the alpha reaches zero
                        // first; it runs at once if the animation threw or no view is current.
                        v2.animate().alpha(0).setDuration(FADE_OUT_MS).start();
                        animated = true;
                    } catch (Throwable ignored) {}
                }
                if (animated) h.postDelayed(release, FADE_OUT_MS + 40);
                else release.run();
            }
        };
        final Runnable[] tickRef = new Runnable[1];
        tickRef[0] = new Runnable() {
            @Override public void run() {
                if (released[0]) return;
                if (myGen != gen) { release.run(); return; }
                long elapsed = SystemClock.uptimeMillis() - animEnd;
                DisplayManager dm = wdDm;
                Display d = dm == null ? null
                        : dm.getDisplay(Display.DEFAULT_DISPLAY);
                // A missing display reads as ST_UNKNOWN, which matches none of the branches, so
                // only the grace timeout can end the wait.
                int st = d == null ? ST_UNKNOWN : d.getState();
                if (st != lastSt[0]) {
                    lastSt[0] = st;
                    note("display state " + st + " (+" + elapsed + "ms)");
                }

                // Off or either doze state releases at once, removing the view without a fade.
                if (st == ST_OFF || st == ST_DOZE || st == ST_DOZE_SUSPEND) {
                    note("屏幕已熄灭 state=" + st + " (+" + elapsed + "ms)，撤黑帧");
                    release.run();
                    return;
                }
                if (st == STATE_DIM && elapsed >= DIM_HOLD_MS) {
                    note("屏幕停在暗态 state=" + st + " (+" + elapsed
                            + "ms)（息屏显示中），撤黑帧露出时钟");
                    release.run();
                    return;
                }
                // For example, a screen that stays on is checked at 60 ms and then every 100 ms
                // until elapsed reaches 9000, and then fades out.
                if (elapsed >= LIT_GRACE_MS) {
                    note("等了 " + elapsed + "ms 屏幕仍亮着 (state=" + st + ")，保险丝断了，淡出撤黑帧");
                    fadeOut.run();
                    return;
                }
                h.postDelayed(tickRef[0], POLL_MS);
            }
        };
        // The first check runs 60 ms after the end and later ones every POLL_MS.
        h.postDelayed(tickRef[0], 60);
    }

    /** 立即移除遮罩并回收位图。 */
    private static void releaseNow(WindowManager wm, Bitmap bitmap) {
        // Ends the session: the view is removed synchronously, current and playing are cleared and
        // the frame is recycled. Each step swallows its own exception, so the fields are reset
        // even if removal fails.
        try {
            View vv = current;
            if (vv != null) wm.removeViewImmediate(vv);
        } catch (Throwable ignored) {}
        current = null;
        playing = false;
        if (bitmap != null) try { if (!bitmap.isRecycled()) bitmap.recycle(); } catch (Throwable ignored) {}
    }

    /** 发送 DONE 广播（定向 android 一次，再广播一次）。 */
    private static void done(Context context) {
        // Same two-step delivery as ABORT and PLAYING: once to the android package, then to any
        // receiver.
        ConfigIO.sendTo(context, ConfigIO.ACTION_DONE, ConfigIO.PKG_SYS, null);
        ConfigIO.sendAny(context, ConfigIO.ACTION_DONE);
    }

    /** 按顺序尝试各抓帧路径，全部失败时返回兜底画面。 */
    private static Bitmap capture(Context context) {
        // Routes run in a fixed order and return on the first usable bitmap; routes marked dead
        // return null at once, so later plays pass straight over them.
        Bitmap wm = captureByWindowManager();
        if (usable(wm)) return wm;

        // Mirror pass with the full budget.
        Bitmap mirror = captureByMirror(context);
        if (usable(mirror)) return mirror;

        Bitmap scDisplay = captureByDisplayToken();
        if (usable(scDisplay)) {
            note("capture via SurfaceControl.captureDisplay " + scDisplay.getWidth() + "x" + scDisplay.getHeight());
            return scDisplay;
        }

        Bitmap sce = captureByScreenCapture();
        if (usable(sce)) {
            Log.i(TAG, "capture via ScreenCapture " + sce.getWidth() + "x" + sce.getHeight());
            return sce;
        }
        Bitmap sc2 = captureBySurfaceControlRect();
        if (usable(sc2)) {
            Log.i(TAG, "capture via SurfaceControl(Rect) " + sc2.getWidth() + "x" + sc2.getHeight());
            return sc2;
        }
        Bitmap sc = captureBySurfaceControl();
        if (usable(sc)) {
            Log.i(TAG, "capture via SurfaceControl(legacy) " + sc.getWidth()
                    + "x" + sc.getHeight());
            return sc;
        }
        // 稍等一下再用较小预算重试一次镜像抓屏。
        try { Thread.sleep(60); } catch (InterruptedException ignored) {}
        // After a 60 ms pause, a shorter mirror pass with a 180 ms budget.
        Bitmap retry = captureByMirror(context, RETRY_BUDGET_MS, RETRY_WAIT_MS);
        if (usable(retry)) {
            Log.i(TAG, "capture retry ok " + retry.getWidth() + "x" + retry.getHeight());
            return retry;
        }
        note("capture FAILED: 六条路径都没拿到帧（wm / mirror / captureDisplay / ScreenCapture / SC(Rect) / SC(legacy)）");
        // Ends with a drawn frame so the animation still plays; the result is null only if even
        // that cannot be built.
        return fallbackFrame(context);
    }

    /** 非空、未回收且宽高都大于 0。 */
    private static boolean usable(Bitmap b) {
        // Checks each route's result; a HARDWARE bitmap also passes.
        return b != null && !b.isRecycled() && b.getWidth() > 0 && b.getHeight() > 0;
    }
}
