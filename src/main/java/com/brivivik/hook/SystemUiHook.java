/*
 * The SystemUI side. Once SystemUI's Application is created it joins Bridge (CFG, PING as
 * "systemui") and answers: PLAY with the animation length in ms as result data while Player
 * starts, TEST with a forced play, SUPPRESS by arming LockFx's latch, UILOG with SystemUI's
 * timeline, and RESTART by ending the process. After each play its timeline goes to system_server
 * over TRACE.
 */
package com.brivivik.hook;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.brivivik.Config;
import com.brivivik.ConfigIO;
import com.brivivik.LockFx;
import com.brivivik.Trace;
import com.brivivik.fx.Renderer;
import com.brivivik.player.Player;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

final class SystemUiHook {

    private static boolean installed;

    private SystemUiHook() {}

    static void install(ClassLoader cl) {
        XposedBridge.hookAllMethods(Application.class, "onCreate", new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                try {
                    Application a = (Application) param.thisObject;
                    Context app = a.getApplicationContext() != null ? a.getApplicationContext() : a;
                    attach(app);
                } catch (Throwable t) {
                    XposedBridge.log("[BriviVik] systemui attach error: " + t);
                }
            }
        });
        XposedBridge.log("[BriviVik] systemui hooked");
    }

    static synchronized void attach(final Context ctx) {
        if (installed) return;
        installed = true;
        Bridge.init(ctx);
        Bridge.initPing(ctx, ConfigIO.SCOPE_SYSUI);
        final Handler main = new Handler(Looper.getMainLooper());
        IntentFilter f = new IntentFilter();
        for (String a : new String[]{ConfigIO.ACTION_PLAY, ConfigIO.ACTION_TEST, ConfigIO.ACTION_SUPPRESS,
                ConfigIO.ACTION_UILOG, ConfigIO.ACTION_RESTART}) f.addAction(a);
        Bridge.registerOn(ctx, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent it) {
                String action = it.getAction();
                if (ConfigIO.ACTION_PLAY.equals(action)) {
                    Config cfg = ConfigIO.remote();
                    long ms = Math.round(Renderer.durationOf(cfg) * 1000f);
                    setResultData(String.valueOf(ms));
                    main.post(() -> Player.start(ctx, cfg));
                    main.postDelayed(() -> ConfigIO.sendTo(ctx, ConfigIO.ACTION_TRACE, ConfigIO.PKG_SYS,
                            Trace.json()), ms + 1500);
                } else if (ConfigIO.ACTION_TEST.equals(action)) {
                    main.post(() -> Player.start(ctx, ConfigIO.remote(), true));
                } else if (ConfigIO.ACTION_SUPPRESS.equals(action)) {
                    LockFx.armSuppress(it.getLongExtra(ConfigIO.EXTRA_MS, 0));
                } else if (ConfigIO.ACTION_UILOG.equals(action)) {
                    setResultData("---- [SystemUI] 播放记录 ----\n" + Trace.text(null));
                } else if (ConfigIO.ACTION_RESTART.equals(action)) {
                    XposedBridge.log("[BriviVik] systemui restart on request");
                    main.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 150);
                }
            }
        }, f, main);
    }
}
