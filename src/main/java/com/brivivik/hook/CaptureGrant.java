/*
 * Lets SystemUI capture the screen for the animation's frame: in system_server, the permission
 * checks for READ_FRAME_BUFFER and the video-output capture permissions answer GRANTED when the
 * asking uid is SystemUI's.
 */
package com.brivivik.hook;

import android.content.Context;
import android.content.pm.PackageManager;

import com.brivivik.ConfigIO;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.util.Arrays;
import java.util.List;

final class CaptureGrant {

    private static final List<String> PERMS = Arrays.asList(
            "android.permission.READ_FRAME_BUFFER",
            "android.permission.CAPTURE_VIDEO_OUTPUT",
            "android.permission.CAPTURE_SECURE_VIDEO_OUTPUT");

    private CaptureGrant() {}

    /** log: report the number of hooked checks. */
    static void install(ClassLoader cl, boolean log) throws Throwable {
        Class<?> ams = Class.forName("com.android.server.am.ActivityManagerService", false, cl);
        int n = XposedBridge.hookAllMethods(ams, "checkPermission", new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam p) {
                if (p.args.length < 3 || !(p.args[0] instanceof String) || !(p.args[2] instanceof Integer)) return;
                if (!PERMS.contains(p.args[0])) return;
                if (isSystemUi((Integer) p.args[2])) p.setResult(PackageManager.PERMISSION_GRANTED);
            }
        }).size();
        if (log) XposedBridge.log("[BriviVik] capture grant hooked x" + n);
    }

    private static boolean isSystemUi(int uid) {
        try {
            Context c = android.app.ActivityThread.currentApplication();
            String[] pkgs = c == null ? null : c.getPackageManager().getPackagesForUid(uid);
            return pkgs != null && Arrays.asList(pkgs).contains(ConfigIO.PKG_SYSUI);
        } catch (Throwable t) {
            return false;
        }
    }
}
