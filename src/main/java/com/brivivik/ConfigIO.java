package com.brivivik;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * Config file IO + propagation.
 *
 *  • FILE  (files/cfg.json)  primary storage.
 *  • SP    (SharedPreferences) mirror / fallback.
 *  • BROADCAST push          hooks receive the JSON via their own receiver.
 *
 * Hooks read the in-memory cache, refreshed by push or by pulling from the provider.
 */
public final class ConfigIO {

    public static final String PREFS = "brivivik";
    public static final String KEY_JSON = "cfg";
    public static final String FILE_JSON = "cfg.json";

    // --- broadcast actions ---
    public static final String ACTION_CFG = "com.brivivik.action.CFG";
    public static final String ACTION_PING = "com.brivivik.action.PING";
    public static final String ACTION_PONG = "com.brivivik.action.PONG";
    public static final String ACTION_QUERY = "com.brivivik.action.QUERY";
    public static final String ACTION_HELLO = "com.brivivik.action.HELLO";
    public static final String ACTION_TEST = "com.brivivik.action.TEST";
    public static final String ACTION_TRACE = "com.brivivik.action.TRACE";
    public static final String ACTION_UILOG = "com.brivivik.action.UILOG";
    public static final String ACTION_DONE = "com.brivivik.action.DONE";
    public static final String ACTION_ABORT = "com.brivivik.action.ABORT";
    public static final String ACTION_PLAY = "com.brivivik.action.PLAY";
    public static final String ACTION_PLAYING = "com.brivivik.action.PLAYING";
    public static final String ACTION_SUPPRESS = "com.brivivik.action.SUPPRESS";
    public static final String ACTION_HAPTIC = "com.brivivik.action.HAPTIC";
    public static final String ACTION_RESTART = "com.brivivik.action.RESTART";
    public static final String ACTION_SYSLOG = "com.brivivik.action.SYSLOG";

    public static final String MODULE_BUILD = "b79";

    /**
     * Shared heartbeat in Settings.Global.
     *
     * Format: "BUILD|timestamp_ms"
     */
    public static final String HB_KEY = "brivivik_hb";

    public static final String EXTRA_JSON = "json";
    public static final String EXTRA_BUILD = "build";
    public static final String EXTRA_MS = "ms";
    public static final String EXTRA_VERSION = "version";
    public static final String EXTRA_SCOPE = "scope";
    public static final String SCOPE_ANDROID = "android";
    public static final String SCOPE_SETTINGS = "settings";
    public static final String SCOPE_SYSUI = "systemui";
    // Package targets.
    public static final String PKG_SYSUI = "com.android.systemui";
    public static final String PKG_SYS = "android";
    public static final String PKG_SETTINGS = "com.android.settings";
    public static final String PKG_APP = "io.github.example.brivivik";
    public static final String PKG_ANY = null;

    private ConfigIO() {}

    // --- in-memory cache, read directly by hooks ---
    private static volatile Config remote = new Config();
    private static volatile long remoteAt = 0;

    public static Config remote() { return remote; }

    public static long remoteAge() {
        return remoteAt == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - remoteAt;
    }

    public static void setRemote(String json) {
        if (json == null) return;
        remote = Config.fromJson(json);
        remoteAt = System.currentTimeMillis();
    }

    // --- load: file → sp → default ---

    public static Config load(Context ctx) {
        String s = readFile(ctx);
        if (s != null && s.length() > 1) {
            try { return Config.fromJson(s); } catch (Throwable ignored) {}
        }
        try {
            String j = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_JSON, null);
            if (j == null) return new Config();
            Config c = Config.fromJson(j);
            save(ctx, c);  // migrate
            return c;
        } catch (Throwable ignored) {
            return new Config();
        }
    }

    public static File fileOf(Context ctx) {
        return new File(ctx.getFilesDir(), FILE_JSON);
    }

    private static String readFile(Context ctx) {
        FileInputStream in = null;
        try {
            File f = fileOf(ctx);
            if (!f.exists() || f.length() == 0) return null;
            in = new FileInputStream(f);
            byte[] buf = new byte[(int) f.length()];
            int read = 0, n;
            while (read < buf.length && (n = in.read(buf, read, buf.length - read)) > 0) {
                read += n;
            }
            return new String(buf, 0, read, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
        }
    }

    // --- save: file (durable) + sp (mirror) ---

    // Atomic write: tmp file + rename, so readers see either the full old or the full new config.

    public static void save(Context ctx, Config c) {
        String json = c.toJson();

        FileOutputStream out = null;
        try {
            File dir = ctx.getFilesDir();
            if (dir != null && !dir.exists()) dir.mkdirs();

            File tmp = new File(dir, FILE_JSON + ".tmp");
            out = new FileOutputStream(tmp);
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.getFD().sync();
            out.close();

            File target = new File(dir, FILE_JSON);
            if (!tmp.renameTo(target)) {
                // rename failed — direct write as last resort
                FileOutputStream fallback = new FileOutputStream(target);
                try {
                    fallback.write(json.getBytes(StandardCharsets.UTF_8));
                    fallback.flush();
                    fallback.getFD().sync();
                } finally {
                    fallback.close();
                }
                tmp.delete();
            }
        } catch (Throwable t) {
            // swallow — SP mirror still written below
        } finally {
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
        }

        // SharedPreferences mirror (sync commit).
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
               .edit().putString(KEY_JSON, json).commit();
        } catch (Throwable ignored) {}
    }

    // --- broadcast push ---

    public static void push(Context ctx, Config c) {
        String json = c.toJson();
        sendTo(ctx, ACTION_CFG, PKG_SYSUI, json);
        sendTo(ctx, ACTION_CFG, PKG_SYS, json);
        sendTo(ctx, ACTION_CFG, PKG_SETTINGS, json);

        // Safety net: broadcast to ANY process that has a receiver registered.
        sendAny(ctx, ACTION_CFG, json);
    }

    /**
     * Pull config from the config provider into the in-memory remote cache.
     * Returns true if the provider returned a non-empty config.
     */
    public static boolean pull(Context ctx) {
        if (ctx == null) return false;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(
                Uri.parse(CfgProvider.URI_STR),
                null, null, null, null);
            if (c == null || !c.moveToFirst()) {
                return false;
            }
            String json = c.getString(0);
            if (json == null || json.isEmpty()) return false;

            // Feed in-memory cache — hooks read from here, never from disk.
            setRemote(json);
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try { if (c != null) c.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Posts a pull on the given handler at each of the given delays.
     */
    public static void schedulePull(Supplier<Context> sc, Handler h, long[] delaysMs) {
        for (long delay : delaysMs) {
            h.postDelayed(() -> {
                try {
                    // Skip if the cache is fresh (< 60s)
                    if (remoteAge() < 60_000L) return;
                    Context ctx = sc.get();
                    if (ctx == null) return;
                    if (pull(ctx))
                        Log.i("BriviVik", "config pulled from provider at +" + delay + "ms");
                } catch (Throwable ignored) {}
            }, delay);
        }
    }

    // ── Broadcast helpers (all include stopped packages) ─────────────────

    /** Explicit-package broadcast carrying an ms value. */
    public static void sendMs(Context ctx, String action, String pkg, long ms) {
        try {
            Intent i = new Intent(action);
            i.setPackage(pkg);
            i.putExtra(EXTRA_MS, ms);
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    /** Implicit broadcast with no extras. */
    public static void sendAny(Context ctx, String action) {
        try {
            Intent i = new Intent(action);
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    /** Implicit broadcast carrying an optional JSON payload. */
    public static void sendAny(Context ctx, String action, String json) {
        try {
            Intent i = new Intent(action);
            if (json != null) i.putExtra(EXTRA_JSON, json);
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    /** Implicit broadcast carrying only an ms value. */
    public static void sendMsAny(Context ctx, String action, long ms) {
        try {
            Intent i = new Intent(action);
            i.putExtra(EXTRA_MS, ms);
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    /** Explicit-package broadcast carrying an optional JSON payload. */
    public static void sendTo(Context ctx, String action, String pkg, String json) {
        try {
            Intent i = new Intent(action);
            i.setPackage(pkg);
            if (json != null) i.putExtra(EXTRA_JSON, json);
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    /**
     * Handshake: fire PING to the given package, plus an implicit PING when a
     * package was given. Replies come back via ACTION_PONG.
     */
    public static void ping(Context ctx, String pkg) {
        sendTo(ctx, ACTION_PING, pkg, null);
        if (pkg != null) sendAny(ctx, ACTION_PING);
    }

    // ── Shared heartbeat (Settings.Global) ─────────────────────────────

    /**
     * Write the current build+timestamp to Settings.Global.
     * Returns true if the read-back value carries this build.
     */
    public static boolean writeHeartbeat(Context ctx) {
        if (ctx == null) return false;
        try {
            String val = MODULE_BUILD + "|" + System.currentTimeMillis();
            Settings.Global.putString(ctx.getContentResolver(), HB_KEY, val);
            // Read-back verify so caller knows if permission works.
            String readBack = Settings.Global.getString(
                ctx.getContentResolver(), HB_KEY);
            return readBack != null && readBack.startsWith(MODULE_BUILD + "|");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Build portion of the heartbeat. Returns null if absent or unreadable.
     */
    public static String heartbeatBuild(Context ctx) {
        if (ctx == null) return null;
        try {
            String raw = Settings.Global.getString(ctx.getContentResolver(), HB_KEY);
            if (raw == null) return null;
            int pipe = raw.indexOf('|');
            return pipe >= 0 ? raw.substring(0, pipe) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Timestamp portion of the heartbeat (ms since epoch), 0 if absent. */
    public static long heartbeatAt(Context ctx) {
        if (ctx == null) return 0L;
        try {
            String raw = Settings.Global.getString(ctx.getContentResolver(), HB_KEY);
            if (raw == null) return 0L;
            int pipe = raw.indexOf('|');
            if (pipe < 0) return 0L;
            return Long.parseLong(raw.substring(pipe + 1).trim());
        } catch (Throwable t) {
            return 0L;
        }
    }
}
