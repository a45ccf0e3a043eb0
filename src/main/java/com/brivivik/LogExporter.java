/*
 * Builds a plain-text diagnostic report and saves it to the shared Downloads collection, or to the
 * app's external files directory if that fails. export collects device facts and module liveness,
 * using the caller's set of responding package names plus a stored heartbeat build stamp. It adds
 * root-only data read through a su shell and log text returned by ordered broadcasts to hooked
 * processes, then picks one verdict paragraph and writes the file. The first sh call runs probeSu,
 * which stores the first working su command form in suPrefix and a transcript in suTries. The
 * returned Result holds the saved location and a user message, and can open a share chooser.
 */
package com.brivivik;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class LogExporter {

    /**
     * Application context, set at the start of each export; ask sends its broadcasts through it,
     * so ask must run only after export has assigned it.
     */
    private static Context appCtx;
    private static final String TAG = "BriviVik";
    /**
     * Outcome of a successful export: path is a display path, uri is a MediaStore content URI or,
     * in the fallback case, a file URI, and hasSystemLog repeats the haveSys flag from export.
     */
    public static final class Result {
        public final String path;
        public final Uri uri;
        public final String message;
        public final boolean hasSystemLog;

        Result(String path, Uri uri, String message, boolean hasSystemLog) {
            this.path = path;
            this.uri = uri;
            this.message = message;
            this.hasSystemLog = hasSystemLog;
        }

        /**
         * Sends uri as a text/plain stream through a chooser; NEW_TASK lets it start from a
         * non-activity context, and the read grant lets the chosen app open a content URI. Any
         * failure, such as no activity handling the intent, is only logged.
         */
        public void share(Context ctx) {
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_STREAM, uri);
                i.putExtra(Intent.EXTRA_SUBJECT, "BriviVik 诊断日志");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(Intent.createChooser(i, "分享日志")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable t) {
                Log.w(TAG, "share failed: " + t);
            }
        }
    }

    /**
     * su argv without its final command slot, e.g. {"su", "-c"} for the first probe form; null
     * until a probe succeeds. It is volatile so a prefix set by probeSu is visible to sh on other
     * threads.
     */
    private static volatile String[] suPrefix;
    /**
     * Readable probe transcript, reset at each probe and copied into the report's root section;
     * empty means no probe has run in this process.
     */
    private static final StringBuilder suTries = new StringBuilder();
    /**
     * Exception text from the latest failed run, which probeSu shows for a form that produced no
     * output.
     */
    private static volatile String lastErr;

    private LogExporter() {}

    /**
     * Blocks for a long time, with shell calls of up to 20 s each and broadcast waits of up to 6
     * s. Broadcast replies are delivered on the main looper, so a call from the main thread would
     * stall each wait until its timeout. alivePkgs holds the short names of processes that
     * answered, such as "android", "systemui" and "settings". The method returns null only when
     * both save paths fail.
     */
    public static Result export(Context ctx, Set<String> alivePkgs, boolean inProcStale, String ui) {
        appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        StringBuilder sb = new StringBuilder(64 * 1024);
        String nowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Digits-and-dash form of the time, so the file name contains no colons.
        String suffix = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        String fileName = "BriviVik-log-" + suffix + ".txt";

        sb.append("==== 熄屏幻术 BriviVik 诊断日志 ====\n");
        sb.append("导出时间: ").append(nowStr).append('\n');
        sb.append("模块版本: ").append(versionName(ctx)).append(" (").append(versionCode(ctx)).append(")\n");
        sb.append("构建戳  : ").append(ConfigIO.MODULE_BUILD).append('\n');
        sb.append("界面状态: ").append(ui == null ? "?" : ui).append('\n');

        sb.append("\n---- 设备 ----\n");
        sb.append("品牌型号: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        sb.append("Android : ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("系统版本: ").append(Build.DISPLAY).append('\n');
        sb.append("指纹    : ").append(Build.FINGERPRINT).append('\n');
        sb.append("ABI     : ").append(Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : "?").append('\n');

        sb.append("\n---- 模块自检 ----\n");
        String stamp = ConfigIO.heartbeatBuild(ctx);
        long stampAt = ConfigIO.heartbeatAt(ctx);
        // A null stamp makes both stampOk and stampOld false, so a missing heartbeat counts as
        // neither matching nor stale.
        boolean stampOk = stamp != null && stamp.equals(ConfigIO.MODULE_BUILD);
        boolean stampOld = stamp != null && !stamp.equals(ConfigIO.MODULE_BUILD);
        long pkgStamp = packageStamp(ctx);
        // True when a mismatched heartbeat was written before the package's latest install or
        // update, so it says nothing about the current code; e.g. stampAt 1000 and pkgStamp 2000
        // give true. A zero for either time (unknown) makes it false.
        boolean stampOlderThanInstall = stampOld && stampAt > 0 && pkgStamp > 0 && stampAt < pkgStamp;
        // android 广播没应答时，当前构建的框架心跳也算框架存活。
        boolean frameworkAlive = ok(alivePkgs, ConfigIO.SCOPE_ANDROID) || stampOk;
        sb.append("系统框架(system_server): ").append(alive(frameworkAlive));
        if (!ok(alivePkgs, ConfigIO.SCOPE_ANDROID) && stampOk) {
            sb.append("（广播没应答，但心跳在，按存活计）");
        }
        sb.append('\n');
        sb.append("SystemUI               : ").append(alive(ok(alivePkgs, ConfigIO.SCOPE_SYSUI))).append('\n');
        sb.append("系统设置               : ").append(alive(ok(alivePkgs, ConfigIO.SCOPE_SETTINGS))).append('\n');
        sb.append("框架心跳               : ");
        if (stamp == null) {
            sb.append("没读到（还没熄过屏，或 ROM 禁止 framework 写 Settings）\n");
        } else {
            sb.append(stamp).append(" · ")
                    .append(stampAt > 0 ? new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
                            .format(new Date(stampAt)) : "?")
                    .append(stampOld ? (stampOlderThanInstall ? "（更新前的旧值，说明不了当前代码）"
                                                              : "（与当前构建不一致）") : "")
                    .append('\n');
        }
        // Reports consistent unless the process was flagged stale, or the heartbeat mismatches and
        // is newer than the install; e.g. stamp null and inProcStale false gives consistent.
        sb.append("进程内构建戳           : ")
                .append(!inProcStale && (!stampOld || stampOlderThanInstall) ? "一致"
                        : "不一致（进程还在跑旧代码，需整机重启）")
                .append('\n');

        String lsVer = null;
        // Reads the module's property file through root and takes the value after the 8-character
        // "version=" key on its first matching line.
        String mpTxt = sh("cat /data/adb/modules/zygisk_lsposed/module.prop");
        if (mpTxt != null) {
            for (String ln : mpTxt.split("\n")) {
                if (ln.startsWith("version=")) { lsVer = ln.substring(8).trim(); break; }
            }
        }
        if (lsVer == null) lsVer = "未读取到（需要 root；或模块目录不叫 zygisk_lsposed）";
        sb.append("LSPosed                : ").append(lsVer).append('\n');

        // Picks the newest modules_*.log by modification time; the suffix check rejects error text
        // or other non-path output before its last 900 lines are read.
        String lspdLogPath = sh("ls -t /data/adb/lspd/log/modules_*.log 2>/dev/null | head -1");
        String lspdLog = null;
        if (lspdLogPath != null && lspdLogPath.endsWith(".log")) {
            lspdLogPath = lspdLogPath.trim();
            lspdLog = sh("tail -n 900 " + lspdLogPath);
        }

        boolean fwOk = ok(alivePkgs, ConfigIO.SCOPE_ANDROID) || stampOk;
        boolean sysOk = ok(alivePkgs, ConfigIO.SCOPE_SYSUI);
        boolean settOk = ok(alivePkgs, ConfigIO.SCOPE_SETTINGS);
        boolean logShowsFail = lspdLog != null &&
                (lspdLog.contains("Cannot load module") ||
                 lspdLog.contains("Xposed API classes are compiled"));

        sb.append("\n---- 诊断结论 ----\n");
        // The first matching branch wins, so a load refusal in the log outranks every liveness
        // result. A heartbeat that predates the install softens the framework verdict before the
        // harder one, and a missing settings process is mentioned only when everything else
        // passed.
        if (logShowsFail) {
            sb.append("★ 关键：LSPosed 明确拒绝加载本模块（日志里有 Cannot load module /\n");
            sb.append("  The Xposed API classes are compiled into the module's APK）。\n");
            sb.append("  这意味着：管理器里显示「已启用、作用域已勾」也完全不会生效。\n");
            sb.append("  处理：卸掉当前 APK，装官方发布的最新版（新版已不再打包 Xposed API 类）。\n");
        } else if (!fwOk && !sysOk && !settOk) {
            sb.append("★ 三个进程都没应答 —— 模块根本没被注入。按顺序查：\n");
            sb.append("  1) LSPosed 里模块是否「已启用」；\n");
            sb.append("  2) 作用域是否三个都勾了（android / com.android.systemui / com.android.settings）；\n");
            sb.append("  3) 装完模块后是否整机重启过（只重启界面不够，system_server 换不掉旧代码）。\n");
        } else if (!fwOk && stampOlderThanInstall) {
            sb.append("△ 框架心跳是更新之前留下的旧值，说明不了当前代码 —— 先熄屏一次再导出。\n");
            sb.append("  如果按电源键本来就有动画，那功能是好的，这条可以忽略。\n");
        } else if (!fwOk) {
            sb.append("★ 系统框架进程没应答 —— 电源键那一刻拦不到，熄屏动画不会出现。\n");
            sb.append("  处理：作用域里勾上「android」（系统框架），然后整机重启。\n");
            sb.append("  注意：本条是「广播 + 心跳」都没读到才下的结论。若按电源键其实有动画，\n");
            sb.append("  说明只是这台 ROM 把发给 android 包的广播拦掉了，可以忽略。\n");
        } else if (!sysOk) {
            sb.append("★ 系统框架正常，但 SystemUI 没应答 —— 动画没人播。\n");
            sb.append("  处理：作用域里勾上「com.android.systemui」，然后重启手机或重启 SystemUI。\n");
        } else if (inProcStale || (stampOld && !stampOlderThanInstall)) {
            sb.append("★ 三个进程都在跑，但跑的是旧代码（构建戳不一致）。\n");
            sb.append("  处理：整机重启一次即可。\n");
        } else if (!settOk) {
            sb.append("没发现阻塞性问题。设置进程未应答属正常（没打开设置页时它不常驻）。\n");
        } else {
            sb.append("没发现阻塞性问题：三个进程都已应答，构建戳一致。\n");
            sb.append("若动画仍然不播，看下面「日志 → 熄屏现场记录」最后一轮的时间线：\n");
            sb.append("  没有 sleep attempt → 电源键没被拦到；\n");
            sb.append("  有 attempt 但没有 playing → 抓帧或开播失败，后面几行会写原因。\n");
        }

        sb.append("\n---- 当前配置 ----\n");
        try {
            sb.append(ConfigIO.load(ctx).toJson()).append('\n');
        } catch (Throwable t) {
            sb.append("读取失败: ").append(t).append('\n');
        }

        sb.append("\n---- root 探测 ----\n");
        // The sh calls above have already run a probe if no prefix was cached; once a prefix is
        // cached, this shows the transcript of that earlier probe.
        sb.append(suTries.length() == 0 ? "(未执行：还没调用过 root)\n" : suTries.toString());

        sb.append("\n---- 日志 ----\n");
        String usedSrc = null;

        // -d dumps the buffer and exits, and -s keeps only the listed tags at the given levels.
        String raw = sh("logcat -d -v time -s BriviVik:V LSPosedFramework:V AndroidRuntime:E");
        // System logs count as present if the root-read module log exists or logcat holds module
        // or framework lines; a non-empty reply from the hooked processes also sets it below.
        boolean haveSys = lspdLog != null || (raw != null && (raw.contains(" BriviVik") || raw.contains("LSPosedFramework")));

        // viaModule returns null rather than blank text, so a non-null appSide always adds exactly
        // one to gathered.
        String appSide = viaModule();
        int gathered = 0;
        if (appSide != null && !appSide.trim().isEmpty()) {
            sb.append(appSide).append('\n');
            gathered++;
            haveSys = true;
        }
        if (raw != null && !raw.trim().isEmpty()) {
            usedSrc = "logcat -d -s BriviVik/LSPosedFramework（root 授权，覆盖整个环形缓冲）";
            sb.append("[来源: ").append(usedSrc).append("]\n");
            for (String ln : raw.split("\n")) {
                if (ln.contains("BriviVik") || ln.contains("LSPosed")
                        || ln.contains("AndroidRuntime") || ln.contains("FATAL")
                        || ln.contains("brivivik")) {
                    sb.append(ln).append('\n');
                    gathered++;
                    // Subtracts the one app-side entry so that only logcat lines count toward the
                    // cap; the loop stops after the 2001st matching line.
                    if (gathered - (appSide != null ? 1 : 0) > 2000) {
                        sb.append("...(后续省略)\n");
                        break;
                    }
                }
            }
        }
        if (gathered == 0) {
            sb.append("(没有读到系统日志：root 未授权，且模块进程也没应答。)\n");
            sb.append("处理办法：① 先确认上面「诊断结论」不是红的（模块要真的注入进去了）；\n");
            sb.append("          ② 还不行就打开 KernelSU / Magisk → 超级用户 → 「熄屏幻术」→ 允许，再导出一次。\n");
            sb.append("电脑上也可以直接抓：adb logcat -d -v time | findstr /i \"brivivik lsposed\" > fc.txt\n");
            // Unprivileged fallback dump of the last 3000 lines, added only when neither the
            // broadcasts nor root produced anything.
            String own = ownLogcat();
            if (own != null) sb.append(own).append('\n');
        }

        if (gathered == 0) {
            sb.append("(没有匹配到 BriviVik / LSPosed 的日志行。)\n");
            sb.append("提示：先锁屏一次再解锁一次，然后立刻导出，日志里才会有钩子运行的记录。\n");
        }

        // LSPosed 自己落盘的模块日志。
        sb.append("\n---- LSPosed 模块日志 ----\n");
        if (lspdLog != null) {
            sb.append("[来源: ").append(lspdLogPath).append(" 最后 900 行]\n");
            int n = 0;
            for (String ln : lspdLog.split("\n")) {
                // 只挑模块自己的行。
                if (ln.contains("[BriviVik]")) {
                    sb.append(ln).append('\n');
                    // Pre-increment check, so at most 601 module lines are copied before the
                    // truncation marker.
                    if (++n > 600) { sb.append("...(后续省略)\n"); break; }
                }
            }
            if (n == 0) sb.append("(这份日志里没有 [BriviVik] 行 —— 说明模块一次都没在这个进程里跑起来，\n")
                    .append(" 或者刚重启还没触发过熄屏。先锁屏一次再导出。)\n");
        } else {
            sb.append("(没读到 /data/adb/lspd/log/modules_*.log —— root 未授权，或这不是 LSPosed 2.x)\n");
        }
        sb.append("\n==== 结束 ====\n");

        String full = sb.toString();

        String savedPath = null;
        Uri uri = null;
        // Any error in this block, including on systems without the Downloads collection, is
        // caught so that the app-private fallback below can run.
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            cv.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BriviVik");
            uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri != null) {
                try (OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
                    // UTF-8 keeps the Chinese report text readable in any viewer.
                    if (os != null) os.write(full.getBytes("UTF-8"));
                }
                savedPath = "下载/BriviVik/" + fileName;
            }
        } catch (Throwable t) {
            Log.w(TAG, "mediastore save failed: " + t);
            // A row that could not be written holds no report, so the fallback below runs.
            uri = null;
        }
        // Fallback for when no MediaStore row was written: writes to the app-specific external
        // directory under logs and shares it as a file URI, returning null if this also fails.
        if (uri == null) {
            try {
                File dir = new File(ctx.getExternalFilesDir(null), "logs");
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, fileName);
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(full.getBytes("UTF-8"));
                }
                savedPath = out.getAbsolutePath();
                uri = Uri.fromFile(out);
            } catch (Throwable t) {
                Log.w(TAG, "file save failed: " + t);
                return null;
            }
        }

        // The advice text depends only on haveSys; savedPath is the human-readable location, not
        // the URI.
        String msg = "已保存到：" + savedPath + "\n\n"
                + (haveSys
                    ? "包含系统日志（system_server / SystemUI / 系统设置），可以直接发出去。\n"
                    : "⚠️ 这次没读到系统日志（root 未授权）。\n"
                      + "处理办法：打开 KernelSU / Magisk → 超级用户 → 找到「熄屏幻术」→ 权限改成「允许」，"
                      + "回到这里重新导出。\n"
                      + "没有 root 授权的话，钩子那边的问题（电源键、抓帧、播放）完全看不出来。\n")
                + "\n点「分享」可以直接发到微信 / QQ。";
        return new Result(savedPath, uri, msg, haveSys);
    }

    /**
     * Null-safe membership test, so a missing set treats every process as not responding.
     */
    private static boolean ok(Set<String> s, String pkg) { return s != null && s.contains(pkg); }
    /**
     * Returns the later of the install and update times in epoch milliseconds, the same unit as
     * the heartbeat time, or 0 when the lookup fails.
     */
    private static long packageStamp(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ConfigIO.PKG_APP, 0);
            return Math.max(pi.lastUpdateTime, pi.firstInstallTime);
        } catch (Throwable ignored) { return 0; }
    }

    private static String alive(boolean b) { return b ? "已应答" : "未应答"; }

    private static String versionName(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Throwable t) { return "?"; }
    }
    private static int versionCode(Context ctx) {
        // Uses the older int versionCode field; -1 marks a failed lookup.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
        catch (Throwable t) { return -1; }
    }

    /**
     * Runs without su and reads for at most 4 s, returning whatever output arrived, or null if the
     * process could not start.
     */
    private static String ownLogcat() {
        try {
            Process p = new ProcessBuilder("logcat", "-d", "-v", "time", "-t", "3000")
                    .redirectErrorStream(true).start();
            String r = readAll(p, 4000);
            p.destroy();
            return r;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Probes lazily, then passes the whole command as one final argument so the shell handles
     * pipes, globs and redirection. A 20 s limit applies, and clean turns empty or denied output
     * into null.
     */
    private static String sh(String cmd) {
        if (suPrefix == null) probeSu();
        if (suPrefix == null) return null;
        String[] argv = new String[suPrefix.length + 1];
        System.arraycopy(suPrefix, 0, argv, 0, suPrefix.length);
        argv[argv.length - 1] = cmd;
        return clean(run(20_000, argv));
    }

    /**
     * Synchronized so that concurrent probes cannot interleave their transcripts. It tries each
     * form in order with "echo fc-ok" and accepts the first whose output contains the marker; e.g.
     * {"su","0","sh","-c","%s"} becomes the prefix {"su","0","sh","-c"}.
     */
    private static synchronized void probeSu() {
        suTries.setLength(0);
        final String[][] forms = new String[][]{
            {"su", "-c", "%s"},
            {"/system/bin/su", "-c", "%s"},
            {"su", "0", "sh", "-c", "%s"},
            {"/system/bin/su", "0", "sh", "-c", "%s"},
            {"magisk", "su", "-c", "%s"},
        };
        for (String[] f : forms) {
            // The transcript label shows "echo" in place of the command slot.
            String label = join(f).replace("%s", "echo");
            // Cleared per form so that an earlier form's exception is not reported for this one.
            lastErr = null;
            String out = run(15_000, fill(f, "echo fc-ok"));
            boolean ok = out != null && out.contains("fc-ok");
            suTries.append(ok ? "✓ " : "✗ ").append(label).append(" → ")
                    .append(out == null ? (lastErr == null ? "无输出" : lastErr)
                                        : out.trim().replace('\n', ' '))
                    .append('\n');
            if (ok) {
                // Drops the trailing placeholder slot, which sh later fills with the real command.
                suPrefix = Arrays.copyOf(f, f.length - 1);
                return;
            }
        }
        suTries.append("（所有形式都失败：root 未授权，或这台机器没有 KernelSU/Magisk）\n");
    }

    /**
     * Replaces the last element with cmd; this works because every probe form ends with its "%s"
     * slot.
     */
    private static String[] fill(String[] form, String cmd) {
        String[] out = new String[form.length];
        System.arraycopy(form, 0, out, 0, form.length);
        out[out.length - 1] = cmd;
        return out;
    }

    private static String join(String[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(a[i]);
        }
        return sb.toString();
    }

    /**
     * Returns null for empty output, output starting with "Permission denied", or output
     * containing "su: not found", so callers can treat any of these as no result.
     */
    private static String clean(String out) {
        if (out == null) return null;
        String s = out.trim();
        if (s.isEmpty()) return null;
        if (s.startsWith("Permission denied") || s.contains("su: not found")) return null;
        return s;
    }

    /**
     * Stderr is merged so that su's error messages count as output. destroy runs after reading,
     * whether reading finished or timed out, so a hung process does not outlive the call. An
     * exception records lastErr and returns null.
     */
    private static String run(long timeoutMs, String... argv) {
        Process p = null;
        try {
            p = new ProcessBuilder(argv).redirectErrorStream(true).start();
            String out = readAll(p, timeoutMs);
            p.destroy();
            return out;
        } catch (Throwable t) {
            if (p != null) p.destroy();
            lastErr = t.getClass().getSimpleName() + ": " + t.getMessage();
            return null;
        }
    }

    /**
     * Asks the framework first, targeted and then untargeted. The SystemUI query runs only when
     * that reply lacks a "[SystemUI]" marker. The replies are concatenated in that order, and
     * blank results become null.
     */
    private static String viaModule() {
        StringBuilder sb = new StringBuilder();
        String ui = ask(ConfigIO.ACTION_SYSLOG, ConfigIO.PKG_SYS, 6000);
        if (blank(ui)) ui = ask(ConfigIO.ACTION_SYSLOG, null, 4000);
        if (!blank(ui)) sb.append(ui);
        boolean uiHit = !blank(ui) && ui.contains("[SystemUI]");
        if (!uiHit) {
            String si = ask(ConfigIO.ACTION_UILOG, ConfigIO.PKG_SYSUI, 4000);
            if (blank(si)) si = ask(ConfigIO.ACTION_UILOG, null, 4000);
            if (!blank(si)) sb.append(si);
        }
        String s = sb.toString();
        return s.trim().isEmpty() ? null : s;
    }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    /**
     * The ordered broadcast ends at rec, which reads the result data left by earlier receivers, or
     * the initial null if none set it. A null pkg lets any matching receiver answer. Returns
     * whatever arrived within waitMs, null after a timeout or any error.
     */
    private static String ask(String action, String pkg, int waitMs) {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> out = new AtomicReference<>(null);
        try {
            Handler h = new Handler(Looper.getMainLooper());
            BroadcastReceiver rec = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    out.set(getResultData());
                    latch.countDown();
                }
            };
            Intent i = new Intent(action);
            if (pkg != null) i.setPackage(pkg);
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            appCtx.sendOrderedBroadcast(i, null, rec, h, 0, null, null);
            latch.await(waitMs, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
            return null;
        }
        return out.get();
    }

    /**
     * Reads on a helper thread so that the timeout can be enforced; join may return while reading
     * continues. Reading stops once more than 4 MiB is buffered, and the bytes buffered so far are
     * decoded as UTF-8.
     */
    private static String readAll(Process p, long timeoutMs) {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final Thread t = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                    if (buf.size() > 4 * 1024 * 1024) break;
                }
            } catch (Throwable ignored) {}
        }, "fc-log-read");
        t.start();
        try { t.join(timeoutMs); } catch (InterruptedException ignored) {}
        try { return buf.toString("UTF-8"); } catch (Throwable t2) { return null; }
    }
}
