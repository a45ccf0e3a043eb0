/*
 * Holds screen-off requests in system_server long enough for SystemUI to play a lock animation,
 * then replays the held native call. A before-hook on the sleep entry points records the method,
 * target and arguments, returns a default result, and hands off to the worker thread. The worker
 * plays optional sound and haptics, asks SystemUI for the animation length over an ordered
 * broadcast, and arms a cap timer. DONE, an expired cap or a begin error then resumes the held
 * call, while ABORT or any wake-up drops it. The hold fields are shared across threads under the
 * class monitor, and a thread-local flag lets the replayed call through.
 */
package com.brivivik.hook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.brivivik.Config;
import com.brivivik.ConfigIO;
import com.brivivik.LockFx;
import com.brivivik.SysLog;
import com.brivivik.Trace;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 锁屏总开关：在 system_server 里钩住进入息屏的原生方法。
 *
 * 流程：
 *  1) beforeHook：挂起这次息屏调用（记下方法、对象、参数），返回空结果。
 *  2) worker 线程通知 SystemUI 起动画、拿回时长；主线不阻塞。
 *  3) 挂 cap 兜底；SystemUI 报 DONE → proceed，报 ABORT → 作废。
 *  4) proceed → 以原参数重新调用原生息屏。
 */
final class PowerHook {

    // mWakefulness 的 ASLEEP 值
    private static final int WAKEFULNESS_ASLEEP = 0;
    // 关机引起的息屏：不拦
    private static final int GO_TO_SLEEP_REASON_SHUTDOWN = 5;

    // goToSleep reason 值
    private static final int R_TIMEOUT = 2;
    private static final int R_LID = 3;
    private static final int R_POWER = 4;
    private static final int R_SLEEP_BUTTON = 7;

    /**
     * Each name is hooked with hookAllMethods, so every overload on PowerManagerService gets the
     * same before-hook; names absent on a platform add zero hooks.
     */
    private static final String[] POINTS = {
            "goToSleepInternal", "goToSleepNoUpdateLocked", "sleepPowerGroupLocked"
    };

    /**
     * Several wake-up names are listed so that at least some exist on a given platform; a name
     * that fails to hook is skipped silently, and any hook that fires clears the self-kept ASLEEP
     * state and cancels a held sleep.
     */
    private static final String[] WAKE_POINTS = {
            "wakeUpInternal", "wakeUpNoUpdateLocked", "wakePowerGroupLocked",
            "wakeUp", "wakeUpNoUpdate", "setAwake"
    };

    // 自维护 ASLEEP 状态的存活窗口（uptime）
    private static final long ASLEEP_TTL_MS = 8000L;

    private static Handler worker;      // 起动画 / 心跳 / syslog 收集的串行线程
    private static Handler main;
    /**
     * Runs broadcast results and the bridge receiver on its own thread, because requestPlay blocks
     * the worker while it waits for the reply; if replies were delivered on the worker, the wait
     * could never end early.
     */
    private static Handler resultHandler;
    /**
     * Cached by context() once ActivityThread can supply the system context; stays null until
     * then.
     */
    private static Context sysCtx;
    /**
     * Set before the Bridge calls, so later warm-up posts skip registration even if a Bridge call
     * throws.
     */
    private static boolean bridgeReady;

    private static boolean hbLoopOn;

    /**
     * Null when no instance int field named mWakefulness exists; the wakefulness read in
     * onSleepAttempt then stays at -1.
     */
    private static Field fWakefulness;
    // 最近一次拦下息屏的 uptime（0=已唤醒）
    private static volatile long asleepAt = 0;

    // 防重入：动画在播时不再拦新的 sleep
    private static volatile boolean pending;
    // cap 幂等（主线程 cap + worker 兜底两条线）
    private static volatile Runnable capTask;
    /**
     * Reason of the held call, or -1 when nothing is held; begin reads it to decide on the lock
     * sound.
     */
    private static volatile int pendReason = -1;
    /**
     * Set only for the duration of proceed's replay, so the re-entered before-hook on the same
     * thread returns without holding the call again.
     */
    private static final ThreadLocal<Boolean> PASS = new ThreadLocal<>();

    // 挂起的原生息屏调用
    private static Member pendMethod;
    /**
     * With pendMethod and pendArgs, written under the class monitor by proceed and
     * cancelPendingSleep; pendMethod being non-null means a call is held.
     */
    private static Object pendSelf;
    private static Object[] pendArgs;

    /**
     * Last TRACE payload forwarded, so an identical repeated payload is not written twice.
     */
    private static String lastTrace;

    // 迟到的锁屏振动静音窗口（uptime）
    private static volatile long muteHapticFrom;
    /**
     * SystemUI haptics are muted only while uptime lies between muteHapticFrom and
     * muteHapticUntil; zero in muteHapticUntil means disarmed.
     */
    private static volatile long muteHapticUntil;

    private PowerHook() { }

    // 心跳：开机后分批重试写入，首次成功后转入 60 秒循环
    private static void scheduleHeartbeat() {
        // All eight attempts are posted at once and each one runs whether or not an earlier one
        // succeeded; every success calls scheduleHeartbeatLoop, whose flag lets only the first of
        // them post the delayed write.
        final long[] delays = {0, 1000, 3000, 8000, 20000, 45000, 90000, 180000};
        final Handler h = worker;
        // Without a worker, a single synchronous write is attempted and no retries are scheduled.
        if (h == null) {
            try { ConfigIO.writeHeartbeat(context()); } catch (Throwable ignored) {}
            return;
        }
        for (final long d : delays) {
            h.postDelayed(() -> {
                try {
                    if (ConfigIO.writeHeartbeat(context())) {
                        XposedBridge.log("[FadeCraft] heartbeat \u5df2\u5199\u5165 (b79)");
                        scheduleHeartbeatLoop(h);
                    }
                } catch (Throwable ignored) {}
            }, d);
        }
    }

    private static void scheduleHeartbeatLoop(final Handler h) {
        // The class lock makes the check and set of hbLoopOn atomic, so several successful
        // attempts cannot each post a delayed write.
        synchronized (PowerHook.class) {
            if (hbLoopOn) return;
            hbLoopOn = true;
        }
        h.postDelayed(() -> {
            try { ConfigIO.writeHeartbeat(context()); } catch (Throwable ignored) {}
            scheduleHeartbeatLoop(h);
        }, 60000);
    }

    /**
     * Handlers are created first because every later step posts to worker, main or resultHandler.
     * Any throw escaping the inner try blocks is logged once and skips all steps after it,
     * including hooks and warm-ups.
     */
    static void install(ClassLoader cl) {
        try {
            HandlerThread hw = new HandlerThread("brivivik-power");
            hw.start();
            worker = new Handler(hw.getLooper());
            main = new Handler(Looper.getMainLooper());
            HandlerThread hr = new HandlerThread("brivivik-result");
            hr.start();
            resultHandler = new Handler(hr.getLooper());

            // Passing false loads the class through the system_server class loader without running
            // its static initializers.
            Class<?> pm = Class.forName(
                    "com.android.server.power.PowerManagerService", false, cl);

            fWakefulness = findWakefulness(pm);
            XposedBridge.log("[BriviVik] mWakefulness -> " + (fWakefulness == null
                    ? "not found (Android 16+ 正常，改用自维护状态，动画不受影响)"
                    : (fWakefulness.getDeclaringClass().getSimpleName() + "." + fWakefulness.getName())));

            int total = 0;
            for (String name : POINTS) {
                try {
                    // A throw inside onSleepAttempt is logged; if it happens before a result is
                    // set, the native call runs unchanged.
                    Set<XC_MethodHook.Unhook> s = XposedBridge.hookAllMethods(pm, name, new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(XC_MethodHook.MethodHookParam p) {
                            try {
                                onSleepAttempt(p);
                            } catch (Throwable t) {
                                XposedBridge.log("[BriviVik] hook error: " + t);
                            }
                        }
                    });
                    // A null set from hookAllMethods counts as zero hooks.
                    int n = (s == null) ? 0 : s.size();
                    total += n;
                    if (n > 0) XposedBridge.log("[BriviVik] hooked " + name + " x" + n + " " + describe(s));
                } catch (Throwable ignored) { }
            }
            // With no sleep point hooked, logs every declared method whose name contains "sleep"
            // to show what the platform offers.
            if (total == 0) {
                XposedBridge.log("[BriviVik] power hook NOT FOUND, available sleep methods: "
                        + listSleepMethods(pm));
            }
            XposedBridge.log("[BriviVik] system_server hooked (points=" + total + ")");

            try {
                // A failure here is logged and the install continues with the wake hooks.
                CaptureGrant.install(cl, true);
            } catch (Throwable t) {
                XposedBridge.log("[BriviVik] capture grant 安装失败: " + t);
            }

            int wakeTotal = 0;
            for (final String wn : WAKE_POINTS) {
                try {
                    Set<XC_MethodHook.Unhook> ws = XposedBridge.hookAllMethods(pm, wn,
                            new XC_MethodHook() {
                                @Override
                                protected void beforeHookedMethod(XC_MethodHook.MethodHookParam p) {
                                    asleepAt = 0;      // 真实开屏：清掉自维护的 ASLEEP
                                    onUserWakeUp();
                                }
                            });
                    wakeTotal += (ws == null) ? 0 : ws.size();
                } catch (Throwable ignored) { }
            }
            XposedBridge.log("[BriviVik] wake hooks=" + wakeTotal);

            installHapticMute(cl);
            installPowerKeyCancel(cl);

            scheduleHeartbeat();
            // Passes a context supplier, the worker and staged delays in milliseconds, so config
            // pulls retry until the system context exists.
            ConfigIO.schedulePull(PowerHook::context, worker,
                    new long[]{2500, 6000, 12000, 25000, 50000, 90000});
            // Bridge（动画通道）开机预热：幂等
            for (long d : new long[]{3000, 8000, 20000, 45000}) {
                // Staged retries, because context() can be null early in boot; ensureBridge
                // returns at once once bridgeReady is set.
                worker.postDelayed(() -> {
                    try { ensureBridge(); } catch (Throwable ignored) {}
                }, d);
            }
            // 锁屏效果预热（重复触发无害）
            for (long d : new long[]{4000, 15000, 45000}) {
                worker.postDelayed(() -> {
                    try { LockFx.warmup(); } catch (Throwable ignored) {}
                }, d);
            }
        } catch (Throwable t) {
            XposedBridge.log("[BriviVik] power install error: " + t);
        }
    }

    /**
     * Walks from the given class up through its superclasses and returns the first field named
     * mWakefulness that is an instance int, made accessible; a static or non-int match is skipped
     * and the search goes on upward.
     */
    private static Field findWakefulness(Class<?> pm) {
        Class<?> c = pm;
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField("mWakefulness");
                if (!Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                    f.setAccessible(true);
                    return f;
                }
            } catch (Throwable ignored) { }
            c = c.getSuperclass();
        }
        return null;
    }

    // ---------------- 迟到的锁屏振动静音 ----------------

    private static final XC_MethodHook MUTE_LATE_HAPTIC = new XC_MethodHook() {
        @Override
        protected void beforeHookedMethod(MethodHookParam p) {
            try {
                // Suppresses a call only if some String argument equals the SystemUI package and
                // the armed window currently covers now; the result is replaced with a default for
                // the return type, so the vibrator method body is skipped.
                if (!fromSystemUi(p.args)) return;
                if (!inHapticWindow()) return;
                // A hooked member that is not a Method gives a null type and falls through to a
                // null result.
                Class<?> rt = p.method instanceof Method
                        ? ((Method) p.method).getReturnType() : null;
                if (rt == boolean.class) p.setResult(Boolean.FALSE);
                else if (rt == int.class) p.setResult(0);
                else if (rt == long.class) p.setResult(0L);
                else p.setResult(null);
                XposedBridge.log("[BriviVik] mute late lock haptic (" + p.method.getName() + ")");
            } catch (Throwable ignored) { }
        }
    };

    // 钩住 VibratorManagerService 的振动入口（不含 vibrateCancel*）
    private static void installHapticMute(ClassLoader cl) {
        // Hooks each declared method whose name starts with "vibrate" or is one of the three
        // haptic feedback names; a method that fails to hook is skipped and the count reports only
        // successes.
        int hooked = 0;
        try {
            Method[] ms = Class.forName("com.android.server.vibrator.VibratorManagerService", false, cl)
                    .getDeclaredMethods();
            for (Method m : ms) {
                String n = m.getName();
                boolean haptic = n.startsWith("vibrate") || n.equals("performTouchPadHapticFeedback")
                        || n.equals("performHapticFeedback") || n.equals("performHapticFeedbackInternal");
                // vibrateCancel methods stay unhooked so stopping a vibration is never blocked by
                // the window.
                if (haptic && !n.startsWith("vibrateCancel")) {
                    try {
                        XposedBridge.hookMethod(m, MUTE_LATE_HAPTIC);
                        hooked++;
                    } catch (Throwable ignored) { }
                }
            }
        } catch (Throwable t) {
            XposedBridge.log("[BriviVik] haptic mute install error: " + t);
        }
        XposedBridge.log("[BriviVik] haptic mute hooked x" + hooked);
    }

    /**
     * The caller is identified only by a String argument equal to the package name, not by uid; a
     * null argument array never matches.
     */
    private static boolean fromSystemUi(Object[] args) {
        if (args == null) return false;
        for (Object a : args) {
            if (a instanceof String && ConfigIO.PKG_SYSUI.equals(a)) return true;
        }
        return false;
    }

    /**
     * A hit leaves the window armed, so every SystemUI haptic inside it is muted; the fields are
     * cleared only once uptime passes muteHapticUntil. Before muteHapticFrom the call passes
     * through.
     */
    private static boolean inHapticWindow() {
        long until = muteHapticUntil;
        if (until == 0) return false;
        long now = SystemClock.uptimeMillis();
        if (now > until) {
            muteHapticUntil = 0;
            muteHapticFrom = 0;
            return false;
        }
        return now >= muteHapticFrom;
    }

    /**
     * Example: playMs 1000 at uptime 50000 gives a window from 50750 to 51500, covering the end of
     * the animation plus half a second. With playMs 100, the start clamps to now and the end is
     * now+600. A non-positive playMs disarms the window.
     */
    private static void armHapticBand(long playMs) {
        if (playMs <= 0) {
            muteHapticFrom = 0;
            muteHapticUntil = 0;
            return;
        }
        long now = SystemClock.uptimeMillis();
        muteHapticFrom = now + Math.max(0, playMs - 250);
        muteHapticUntil = now + playMs + 500;
    }

    /**
     * Builds one bracketed signature per hooked Method, for example "[foo(long,int)]";
     * constructors add nothing, and any throw yields an empty string.
     */
    private static String describe(Set<XC_MethodHook.Unhook> s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (XC_MethodHook.Unhook u : s) {
                Member m = u.getHookedMethod();
                if (m instanceof Method) {
                    sb.append('[').append(m.getName()).append('(');
                    Class<?>[] pt = ((Method) m).getParameterTypes();
                    for (int i = 0; i < pt.length; i++) {
                        if (i > 0) sb.append(',');
                        sb.append(pt[i].getSimpleName());
                    }
                    sb.append(")]");
                }
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Case-insensitive match; names are joined with '/', including a trailing one, and an empty
     * result means no match or a reflection failure.
     */
    private static String listSleepMethods(Class<?> pm) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Method m : pm.getDeclaredMethods()) {
                String n = m.getName().toLowerCase();
                if (n.contains("sleep")) sb.append(m.getName()).append('/');
            }
        } catch (Throwable ignored) { }
        return sb.toString();
    }

    /**
     * Picks the first int parameter after any long. Example: (long,int,int) returns 1;
     * (int,long,int) returns 2. Without a long before an int, the first int is used, so (int,int)
     * returns 0. Returns -1 for constructors or when there are no int parameters.
     */
    private static int reasonIndex(Member m) {
        if (!(m instanceof Method)) return -1;
        Class<?>[] pt = ((Method) m).getParameterTypes();
        boolean afterLong = false;
        for (int i = 0; i < pt.length; i++) {
            Class<?> c = pt[i];
            if (c == long.class) { afterLong = true; continue; }
            if (afterLong && c == int.class) return i;   // goToSleep(long, int reason, int flags)
        }
        for (int i = 0; i < pt.length; i++) {            // 兜底：第一个 int 参数
            if (pt[i] == int.class) return i;
        }
        return -1;
    }

    // ---------------- 核心：进入锁屏事务 ----------------

    // 返回 ASLEEP 是否在生效期内（uptime TTL）
    private static boolean isAsleep() {
        // Example: asleepAt 10000 and uptime 17999 gives true; at 18000 the 8000 ms window has run
        // out and gives false.
        long t = asleepAt;
        return t != 0 && (SystemClock.uptimeMillis() - t) < ASLEEP_TTL_MS;
    }

    /**
     * Each guard returns before any result is set, so the native call runs untouched: replay in
     * progress, a call already held, the feature disabled, no arguments, or a reason that cannot
     * be found or is not an Integer.
     */
    private static void onSleepAttempt(final XC_MethodHook.MethodHookParam param) {
        if (Boolean.TRUE.equals(PASS.get())) return;
        if (pending) { diag("[BriviVik] skip(pending) " + param.method.getName()); return; }
        if (!ConfigIO.remote().enabled) { diag("[BriviVik] skip(disabled) " + param.method.getName()); return; }
        Object[] a = param.args;
        if (a == null) return;
        int ri = reasonIndex(param.method);
        if (ri < 0 || ri >= a.length || !(a[ri] instanceof Integer)) {
            diag("[BriviVik] reason unresolved: " + describeArgs(param.method, a));
            return;
        }

        int reason = (Integer) a[ri];

        // -1 means unknown, when the field is missing or unreadable, and never matches the asleep
        // check.
        int ws = -1;
        Field f = fWakefulness;
        if (f != null) {
            try {
                Object v = f.get(param.thisObject);
                if (v instanceof Integer) ws = (Integer) v;
            } catch (Throwable ignored) { }
        }

        // Resets the logcat allowance to 24 lines for each attempt; Trace still receives every
        // message.
        logBudget = 24;
        diag("[BriviVik] sleep attempt " + param.method.getName()
                + " reason=" + reason + " wake=" + ws + " args=" + describeArgs(param.method, a));

        // 关机息屏 → 放行
        if (reason == GO_TO_SLEEP_REASON_SHUTDOWN) return;

        // 已经是睡眠态 → 放行，绝不拦
        if (ws == WAKEFULNESS_ASLEEP) return;

        // 已是 ASLEEP 且在 TTL 内 → 放行
        if (isAsleep()) { diag("[BriviVik] skip(asleep) " + param.method.getName()); return; }

            // Set before the hand-off so a second sleep call arriving meanwhile passes straight
            // through instead of being held too.
            pending = true;
            // 自维护状态切 ASLEEP
            asleepAt = SystemClock.uptimeMillis();
            // Read by onUserWakeUp, which cancels on any wake-up within 4000 ms of this moment
            // even if the hold has already been resolved.
            lastSleepAttemptAt = asleepAt;
            pendMethod = param.method;
            pendSelf = param.thisObject;
            // Keeps a reference to the hook's own argument array, not a copy, for the later
            // replay.
            pendArgs = a;
            pendReason = reason;

            // 返回值按类型给默认值，跳过原生调用
            try {
                // The cast throws for a non-Method member; the catch then sets a null result,
                // which still skips the native call.
                Class<?> rt = ((Method) param.method).getReturnType();
                if (rt == boolean.class) {
                    param.setResult(Boolean.FALSE);
                } else if (rt == int.class) {
                    param.setResult(0);
                } else {
                    param.setResult(null);
                }
            } catch (Throwable t) {
                param.setResult(null);
            }

            // worker 上起动画；出错直接续接原生息屏
            worker.post(new Runnable() {
                @Override public void run() {
                    try {
                        // Runs on the worker so the power manager's calling thread is not blocked;
                        // if begin throws, proceed replays the held call so the screen still turns
                        // off.
                        begin();
                    } catch (Throwable t) {
                        XposedBridge.log("[BriviVik] begin error: " + t);
                        proceed();
                    }
                }
            });
    }

    /**
     * Prints primitive arguments by value and object arguments as '#', pairing types with values
     * up to the shorter of the two arrays; any throw, such as from a constructor, yields "?".
     */
    private static String describeArgs(Member m, Object[] a) {
        try {
            Class<?>[] pt = ((Method) m).getParameterTypes();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length && i < pt.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(pt[i].getSimpleName()).append('=')
                        .append(pt[i].isPrimitive() ? String.valueOf(a[i]) : "#");
            }
            return sb.toString();
        } catch (Throwable t) {
            return "?";
        }
    }

    // logcat 输出条数上限；诊断全部进 Trace
    private static volatile int logBudget = 30;

    /**
     * Strips the 12-character "[BriviVik] " prefix for Trace; logcat output stops once the budget
     * reaches zero and resumes when the next sleep attempt resets it.
     */
    private static void diag(String msg) {
        Trace.note(msg.startsWith("[BriviVik] ") ? msg.substring(12) : msg);
        if (logBudget <= 0) return;
        logBudget--;
        XposedBridge.log(msg);
    }

    /**
     * Order matters: the sound, the SUPPRESS broadcast with 1200 ms and the haptic run before the
     * power-save check, so they still happen when the call is then replayed at once; only the
     * animation is skipped.
     */
    private static void begin() {
        ensureBridge();
        Context c = context();
        Config cfg = ConfigIO.remote();

        if (c != null) { ConfigIO.writeHeartbeat(c);
            // 有声锁屏（不受 respectLpm 门控）
            if (cfg.sound && ringsOnSleep(pendReason)) {
                LockFx.playLock(c);
                ConfigIO.sendMs(c, ConfigIO.ACTION_SUPPRESS, ConfigIO.PKG_SYSUI, 1200L);
                diag("[BriviVik] lock sound now (reason=" + pendReason + ")");
            }
            if (cfg.haptic) LockFx.vibrate(c, cfg);
        }

        // 省电模式直接放行原生
        if (c != null && cfg.respectLpm) try {
            PowerManager pwr = (PowerManager)
                    c.getSystemService(Context.POWER_SERVICE);
            // In power-save mode the held call is replayed at once and no cap or haptic window is
            // armed.
            if (pwr != null && pwr.isPowerSaveMode()) { diag("[BriviVik] skip(lpm)"); proceed(); return; }
        } catch (Throwable ignored) { }

        // SystemUI 返回动画时长；无回复则直接续接
        long playMs = requestPlay();
        diag("[BriviVik] requestPlay -> " + playMs + "ms");
        // Zero comes from no context, a send error, a 400 ms timeout or an unparsable reply; the
        // held call is then replayed immediately.
        if (playMs <= 0) {
            proceed();
        } else {
            // Example: a 600 ms animation arms the cap at 1500 ms and mutes SystemUI haptics from
            // 350 to 1100 ms after now.
            armCap(900 + playMs);
            armHapticBand(playMs);
        }
    }

    // 动画播放中吞掉电源键按下（KEYCODE_POWER），播完后恢复正常
    private static void installPowerKeyCancel(ClassLoader cl) {
        // Hooks five PhoneWindowManager names with every overload; a name missing on the platform
        // is skipped. Only a power-key down event seen while a sleep is held is swallowed, by
        // setting the result to 1; key-up and other keys pass.
        try {
            Class<?> pwm = Class.forName("com.android.server.policy.PhoneWindowManager", false, cl);
            for (final String name : new String[]{"interceptKeyBeforeDispatching",
                    "interceptKeyBeforeQueueing", "interceptKeyBeforeQueueingLocked",
                    "powerKeyDown", "powerKeyUp"}) {
                try {
                    XposedBridge.hookAllMethods(pwm, name, new XC_MethodHook() {
                        @Override protected void beforeHookedMethod(MethodHookParam p) {
                            try {
                                // Overloads whose first argument is not a KeyEvent, or whose
                                // argument list is empty, are left alone.
                                Object a0 = p.args.length > 0 ? p.args[0] : null;
                                if (!(a0 instanceof KeyEvent)) return;
                                KeyEvent e = (KeyEvent) a0;
                                if (e.getAction() != KeyEvent.ACTION_DOWN) return;   // 只吞按下
                                if (e.getKeyCode() != KeyEvent.KEYCODE_POWER) return;
                                if (!isSleepHeld()) return;
                                XposedBridge.log("[BriviVik] 动画播放中，电源键已忽略（"
                                        + name + "），播完再响应");
                                p.setResult(1);
                            } catch (Throwable ignored) { }
                        }
                    });
                } catch (Throwable ignored) { }
            }
            XposedBridge.log("[BriviVik] 电源键取消钩子已装");
        } catch (Throwable t) {
            XposedBridge.log("[BriviVik] 电源键取消钩子安装失败: " + t);
        }
    }

    // 息屏序列是否被我们拿住（动画播放中）
    private static boolean isSleepHeld() {
        // A sleep counts as held while a call is pending or a cap is armed, so the key stays
        // blocked until both are cleared.
        synchronized (PowerHook.class) { return pendMethod != null || capTask != null; }
    }

    // 唤醒 → 作废挂起的息屏序列
    private static volatile long lastSleepAttemptAt;
    /**
     * Example: an attempt at uptime 20000 and a wake-up at 23500 cancel even with nothing held; at
     * 24000 the 4000 ms window has passed and nothing held means no action.
     */
    private static void onUserWakeUp() {
        boolean hasPending;
        synchronized (PowerHook.class) { hasPending = (pendMethod != null || capTask != null); }
        boolean recentAttempt = (SystemClock.uptimeMillis() - lastSleepAttemptAt) < 4000;
        if (!hasPending && !recentAttempt) return;
        cancelPendingSleep("用户开屏");
    }

    /**
     * Drops the held call without replaying it, so the native sleep never happens; clearing
     * pending lets the next sleep attempt be held again. The log line appears only when a call was
     * actually held.
     */
    private static void cancelPendingSleep(String why) {
        boolean hadMethod;
        synchronized (PowerHook.class) {
            hadMethod = (pendMethod != null);
            pendMethod = null; pendSelf = null; pendArgs = null;
            pendReason = -1;
            pending = false;
        }
        // The cap is removed from both queues so neither copy can later replay a sleep.
        if (capTask != null) {
            if (main != null) {
                main.removeCallbacks(capTask);
                if (worker != null) worker.removeCallbacks(capTask);
                capTask = null;
            }
        }
        if (hadMethod) XposedBridge.log("[BriviVik] 作废这一次挂起的睡眠（" + why + "）");
    }

    // 兜底：SystemUI 报告缺失时按时长续接息屏；主线程与 worker 双挂，只执行一次
    private static void armCap(long delay) {
        // Each call replaces any earlier cap: the old task is removed from both queues before the
        // new one is posted. The delay is at least 200 ms.
        if (main == null) return;
        if (capTask != null) {
            main.removeCallbacks(capTask);
            if (worker != null) worker.removeCallbacks(capTask);
        }
        final long d = Math.max(200, delay);
        final Runnable task = new Runnable() {
            private boolean fired;
            @Override public void run() {
                // The fired flag belongs to this task instance, so whichever of its two posted
                // copies runs first replays and the other returns.
                synchronized (this) { if (fired) return; fired = true; }   // 两条链只执行一次
                // Clears the shared reference only if no newer cap has replaced this one.
                if (capTask == this) capTask = null;
                XposedBridge.log("[BriviVik] sleep cap fired (animation report missing)");
                proceed();
            }
        };
        capTask = task;
        main.postDelayed(task, d);
        // The worker copy runs 400 ms later and fires only if the main-thread copy has not run,
        // for example when the main thread is busy.
        if (worker != null) worker.postDelayed(task, d + 400);    // 主线卡住时 worker 接住
    }

    // SystemUI 上报真实时长 → 重挂 cap
    private static long lastPlayingMs = -1;
    private static long lastPlayingAt;
    /**
     * Ignored unless a call is held. Each report re-arms the cap from now, for example 800 ms
     * gives a 2300 ms cap, and re-arms the haptic window; the duplicate check only suppresses the
     * log line.
     */
    private static void onPlayingReport(long ms) {
        if (!pending) return;
        armCap(1500 + ms);
        armHapticBand(ms);
        long now = SystemClock.uptimeMillis();
        if (ms == lastPlayingMs && (now - lastPlayingAt) < 800) return;   // 去重：重复上报不刷日志
        lastPlayingMs = ms;
        lastPlayingAt = now;
        diag("[BriviVik] real duration " + ms + "ms, cap re-armed");
    }

    // 哪些 reason 响锁屏音
    private static boolean ringsOnSleep(int reason) {
        // Reason codes compared with the one taken from the held call's arguments; any other
        // reason plays no lock sound.
        return reason == R_POWER || reason == R_TIMEOUT || reason == R_LID || reason == R_SLEEP_BUTTON;
    }

    // 发 PLAY，拿回动画时长（失败/超时返回 0）
    private static long requestPlay() {
        // Sends an ordered PLAY broadcast to SystemUI and blocks the worker for up to 400 ms; the
        // final receiver stores the result data and releases the latch. A timeout leaves the
        // result null and returns 0, and a reply that arrives later is ignored.
        Context c = context();
        if (c == null) { diag("[BriviVik] requestPlay: no context"); return 0; }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> out = new AtomicReference<>(null);
        try {
            BroadcastReceiver rx = new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent it) {
                    out.set(getResultData());
                    latch.countDown();
                }
            };
            Intent it = new Intent(ConfigIO.ACTION_PLAY);
            it.setPackage(ConfigIO.PKG_SYSUI);
            it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // Runs the final receiver on resultHandler's thread, since the worker is the thread
            // waiting on the latch.
            c.sendOrderedBroadcast(it, null, rx, resultHandler, 0, null, null);
            latch.await(400, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            XposedBridge.log("[BriviVik] requestPlay error: " + t);
            return 0;
        }
        String s = out.get();
        if (s == null) return 0;
        // Trims and parses the reply; a non-numeric reply returns 0, and a negative one is later
        // treated the same as 0 by begin.
        try { return Long.parseLong(s.trim()); } catch (Throwable t) { return 0; }
    }

    /**
     * Does nothing until a context exists; after that it runs at most once. The receiver runs on
     * resultHandler and dispatches on the action: PLAYING re-arms timers, SYSLOG answers
     * asynchronously, ABORT drops the hold, DONE replays it and TRACE forwards diagnostics.
     */
    private static void ensureBridge() {
        if (bridgeReady) return;
        Context c = context();
        if (c == null) return;
        bridgeReady = true;
        Bridge.init(c);
        Bridge.initPing(c, ConfigIO.SCOPE_ANDROID);
        Bridge.registerOn(c, new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent it) {
                if (ConfigIO.ACTION_PLAYING.equals(it.getAction())) {
                    onPlayingReport(it.getLongExtra(ConfigIO.EXTRA_MS, 0));
                } else if (ConfigIO.ACTION_SYSLOG.equals(it.getAction())) {
                    // goAsync keeps the broadcast open while logs are collected off the receiver
                    // thread; finish is always called, and the result is set only when collection
                    // returned something.
                    final PendingResult pr = goAsync();           // 收集系统日志放入 resultData
                    final Runnable r = () -> {
                        String log = null;
                        try { log = SysLog.collect(); } catch (Throwable ignored) { }
                        if (log != null) try { pr.setResultData(log); pr.setResultCode(Activity.RESULT_OK); } catch (Throwable ignored) { }
                        try { pr.finish(); } catch (Throwable ignored) { }
                    };
                    // Without a worker, a one-off thread does the collection.
                    if (worker != null) worker.post(r); else new Thread(r, "brivivik-syslog").start();
                } else if (ConfigIO.ACTION_ABORT.equals(it.getAction())) {
                    // 动画被打断：挂起的睡眠作废
                    cancelPendingSleep("SystemUI 报告动画被打断");
                } else if (ConfigIO.ACTION_DONE.equals(it.getAction())) {
                    // proceed returns immediately when nothing is held, so a late or duplicate
                    // DONE is harmless.
                    if (pending) diag("[BriviVik] done recv -> proceed");
                    proceed();
                } else if (ConfigIO.ACTION_TRACE.equals(it.getAction())) {
                    String j = it.getStringExtra(ConfigIO.EXTRA_JSON);
                    if (j != null && !j.equals(lastTrace)) {
                        lastTrace = j;
                        Trace.raw(j);
                    }
                } else {
                    // Any other delivered action is treated the same as DONE.
                    proceed();
                }
            }
        }, filter(ConfigIO.ACTION_DONE, ConfigIO.ACTION_PLAYING,
                ConfigIO.ACTION_SYSLOG, ConfigIO.ACTION_TRACE,
                ConfigIO.ACTION_ABORT),
                resultHandler);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) f.addAction(a);
        return f;
    }

    // 动画播完 → 续接原生息屏
    private static void proceed() {
        // Snapshots and clears the hold under the class monitor, so when DONE, the cap and an
        // error race, only the first caller replays and the rest find pendMethod null.
        Member m;
        Object self;
        Object[] args;
        synchronized (PowerHook.class) {
            m = pendMethod;
            if (m == null) return;
            self = pendSelf;
            args = pendArgs;
            pendMethod = null;
            pendSelf = null;
            pendArgs = null;
            pendReason = -1;
            pending = false;
        }
        if (capTask != null) {
            if (main != null) {
                main.removeCallbacks(capTask);
                if (worker != null) worker.removeCallbacks(capTask);
                capTask = null;
            }
        }
        diag("[BriviVik] resume sleep " + m.getName());
        // The reflective invoke goes through the installed hook again; this flag makes that nested
        // call, and any hooked sleep point it reaches on this thread, pass straight through.
        PASS.set(Boolean.TRUE);
        try {
            if (m instanceof Method) {
                Method mm = (Method) m;
                // 原生方法可能非 public
                try { mm.setAccessible(true); } catch (Throwable ignored) { }
                mm.invoke(self, args);
            } else {
                // A non-Method member is replayed through Xposed's original-method call, which
                // does not run the hook.
                XposedBridge.invokeOriginalMethod(m, self, args);
            }
        } catch (Throwable t) {
            XposedBridge.log("[BriviVik] resume sleep error: " + t);
            // If the replay throws, the screen is turned off through the public PowerManager
            // service instead.
            forceSleepFallback();
        } finally {
            // Removed in finally so a later sleep attempt on this thread is held normally.
            PASS.remove();
        }
    }

    // 续接失败兜底：调用隐藏的 PowerManager.goToSleep(long)
    private static void forceSleepFallback() {
        // Looks up the hidden goToSleep(long) by reflection and passes the current uptime as the
        // event time; a missing context, service or method is only logged.
        try {
            Context c = context();
            if (c == null) throw new IllegalStateException("no context");
            PowerManager pm = (PowerManager)
                    c.getSystemService(Context.POWER_SERVICE);
            if (pm == null) throw new IllegalStateException("no PowerManager");
            Method goToSleep = PowerManager.class
                    .getMethod("goToSleep", long.class);
            goToSleep.setAccessible(true);
            goToSleep.invoke(pm, SystemClock.uptimeMillis());
            XposedBridge.log("[BriviVik] fallback goToSleep ok");
        } catch (Throwable e2) {
            XposedBridge.log("[BriviVik] fallback goToSleep failed: " + e2);
        }
    }

    /**
     * Fetches the system context through ActivityThread and caches it; returns null while no
     * ActivityThread exists, and a failure leaves the cache empty so the next call tries again.
     */
    private static Context context() {
        if (sysCtx != null) return sysCtx;
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Method cur = at.getDeclaredMethod("currentActivityThread");
            cur.setAccessible(true);
            Object thread = cur.invoke(null);
            if (thread == null) return null;
            Method sys = at.getDeclaredMethod("getSystemContext");
            sys.setAccessible(true);
            sysCtx = (Context) sys.invoke(thread);
        } catch (Throwable t) {
            XposedBridge.log("[BriviVik] get system context failed: " + t);
        }
        return sysCtx;
    }
}
