/*
 * Plays the lock sound and haptic feedback and keeps two time-window latches, with all state
 * static and shared across the process. For sound, ensurePool finds the first existing Lock.ogg in
 * SOUND_PATHS and loads it into a SoundPool in the background; soundReady only turns true from the
 * load callback. Until then, playLock falls back to a fresh MediaPlayer per call. vibrate tries a
 * reflective system haptic when hapticMode is at least 1 and otherwise fires a clamped one-shot.
 * The suppress latch is cleared by its first consume, while the haptic latch stays set until its
 * deadline passes.
 */
package com.brivivik;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Lock sound (system Lock.ogg via SoundPool, MediaPlayer fallback), haptics,
 * and the suppress / haptic-mute latches.
 */
public final class LockFx {

    public static final String TAG = "BriviVik";

    private static SoundPool pool;
    /**
     * Stays -1 until load returns an id; the checks elsewhere treat any id of 0 or below as not
     * loaded.
     */
    private static int soundId = -1;
    private static volatile boolean initTried = false;
    /**
     * Written only from the load-complete callback, so it can lag behind soundId being set.
     */
    private static volatile boolean soundReady = false;
    private static volatile boolean primed = false;
    /**
     * Holds the last fallback player so the next fallback can release it first.
     */
    private static MediaPlayer mp;           // MediaPlayer fallback
    /**
     * Caches only a path that was found; while it is null, every lookup rescans SOUND_PATHS.
     */
    private static String soundPath;

    /**
     * Checked in this order, and the first file that exists wins.
     */
    private static final String[] SOUND_PATHS = {
        "/product/media/audio/ui/Lock.ogg",
        "/system/media/audio/ui/Lock.ogg",
        "/system_ext/media/audio/ui/Lock.ogg",
        "/vendor/media/audio/ui/Lock.ogg",
    };

    private LockFx() {}

    /** Pre-load the OGG and prime the audio output. */
    public static void warmup() {
        ensurePool();
        // Loading finishes asynchronously, so on a first warmup this may return early without
        // priming; a later warmup after the load completes primes once.
        primeOutput();
    }

    /** One-shot silent play to prime the audio output. */
    private static void primeOutput() {
        try {
            final SoundPool p = pool;
            final int id = soundId;
            if (!soundReady || p == null || id <= 0 || primed) return;
            // Arguments are left and right volume, priority, loop count and rate; no loop is used,
            // and rate 1 is normal speed.
            p.play(id, 0f, 0f, 0, 0, 1f);   // vol 0 = no audible pop
            primed = true;
            Log.i(TAG, "audio output primed");
        } catch (Throwable ignored) {}
    }

    /**
     * Play lock sound.
     *
     * Primary: SoundPool.
     * Fallback: MediaPlayer.
     */
    public static void playLock(Context ctx) {
        if (ctx == null) return;
        try {
            if (!lockSoundEnabled(ctx)) {
                Log.i(TAG, "lock sound disabled by system setting");
                return;
            }

            ensurePool();
            // If the load is still pending or failed, control falls through to MediaPlayer, so
            // early lock events still make a sound.
            if (soundReady && pool != null && soundId > 0) {
                int streamId = pool.play(soundId, 1f, 1f, 1, 0, 1.0f);
                Log.i(TAG, "lock sound played via SoundPool, stream=" + streamId);
                return;
            }

            // Fallback: MediaPlayer
            playViaMediaPlayer();

        } catch (Throwable t) {
            Log.w(TAG, "playLock failed: " + t);
        }
    }

    private static void playViaMediaPlayer() {
        try {
            final String path = soundPath();
            if (path == null) {
                Log.w(TAG, "no Lock.ogg on this device, skip sound");
                return;
            }
            // Releases any player left from a previous fallback before a new one is created.
            if (mp != null) {
                try { mp.release(); } catch (Throwable ignore) {}
                mp = null;
            }
            MediaPlayer p = new MediaPlayer();
            p.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            p.setDataSource(path);
            // This prepare is synchronous and blocks the calling thread until the file is ready.
            p.prepare();
            p.setOnCompletionListener(mediaPlayer -> {
                try { mediaPlayer.release(); } catch (Throwable ignore) {}
            });
            p.start();
            mp = p;
            Log.i(TAG, "lock sound played via MediaPlayer: " + path);
        } catch (Throwable t) {
            Log.w(TAG, "MediaPlayer fallback failed: " + t);
        }
    }

    /**
     * Get the sound file path, trying multiple locations.
     */
    private static String soundPath() {
        if (soundPath != null) return soundPath;
        for (String path : SOUND_PATHS) {
            try {
                File f = new File(path);
                if (f.exists()) {
                    soundPath = path;
                    return path;
                }
            } catch (Throwable ignore) {}
        }
        return null;
    }

    /**
     * Check lock screen sounds;
     * When disabled, don't play lock screen sound.
     */
    private static boolean lockSoundEnabled(Context ctx) {
        try {
            // Defaults to 1, so a missing setting counts as enabled; a read error is also treated
            // as enabled.
            int v = Settings.System.getInt(ctx.getContentResolver(), "lockscreen_sounds_enabled", 1);
            return v != 0;
        } catch (Throwable t) {
            return true;
        }
    }

    private static synchronized void ensurePool() {
        // Skips rebuilding once a valid id exists; the pool is only rebuilt if an earlier attempt
        // did not get that far.
        if (pool != null && soundId > 0) return;
        try {
            final String path = soundPath();
            if (path == null) return;
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            SoundPool newPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(aa).build();
            // The listener is attached before load so the completion is not missed; a status of 0
            // marks success.
            newPool.setOnLoadCompleteListener((sp, sampleId, status) -> {
                soundReady = (status == 0);
                Log.i(TAG, "lock sound loaded status=" + status + " path=" + soundPath);
            });
            int loadedId = newPool.load(path, 1);
            pool = newPool;
            soundId = loadedId;
            initTried = true;
        } catch (Throwable t) {
            Log.w(TAG, "SoundPool init failed: " + t);
        }
    }

    // --- vibration ---

    public static void vibrate(Context ctx, Config cfg) {
        if (ctx == null) return;
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) {
                Log.w(TAG, "no vibrator");
                return;
            }
            String pkg = ctx.getPackageName();

            // hapticMode >= 1: try the system haptic first, one-shot as fallback.
            int mode = cfg == null ? 0 : cfg.hapticMode;
            // The system haptic is tried with constant 1, and the method returns only if it was
            // accepted; otherwise the one-shot below runs.
            if (mode >= 1) {
                if (systemHaptic(v, 1, pkg)) return;
                Log.w(TAG, "system haptic unavailable, fallback to oneShot");
            }

            // When no config is given, these default to 40 ms at amplitude 200.
            int ms  = cfg == null ? 40  : cfg.i(Config.K_HAPTIC_MS);
            int amp = cfg == null ? 200 : cfg.i(Config.K_HAPTIC_AMP);

            // amp 1..255
            if (ms < 1) ms = 1;
            // Keeps amplitude in the 1..255 range that createOneShot accepts, for example 300
            // becomes 255 and 0 becomes 1; the duration is raised to at least 1 ms.
            if (amp < 1) amp = 1;
            if (amp > 255) amp = 255;
            VibrationEffect ve = VibrationEffect.createOneShot(ms, amp);
            // On API 33 and above the effect is tagged with a hardware-feedback usage; older
            // versions use the plain call.
            if (Build.VERSION.SDK_INT >= 33) {
                v.vibrate(ve, new VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_HARDWARE_FEEDBACK)
                    .build());
            } else {
                v.vibrate(ve);
            }
            Log.i(TAG, "haptic fired (" + ms + "ms/" + amp
                + (v.hasAmplitudeControl() ? "" : ", 硬件不支持振幅") + ")");
        } catch (Throwable t) {
            Log.w(TAG, "vibrate failed: " + t);
        }
    }

    /**
     * Calls the vibrator's hidden 5-argument performHapticFeedback overload via
     * reflection, matched by (int, ?, String, ?, ?) parameter types.
     */
    private static boolean systemHaptic(Vibrator v, int hapticConst, String pkg) {
        try {
            Method m = null;
            // The match uses the name and the types of parameters 0 and 2 only, so the first
            // public overload of that shape wins.
            for (Method mm : v.getClass().getMethods()) {
                if (!"performHapticFeedback".equals(mm.getName())) continue;
                Class<?>[] p = mm.getParameterTypes();
                if (p.length == 5 && p[0] == int.class && p[2] == String.class) { m = mm; break; }
            }
            if (m == null) {
                Log.w(TAG, "system haptic: no 5-arg overload on " + v.getClass().getName());
                return false;
            }
            m.setAccessible(true);
            // The remaining three arguments are passed as 0, and a null package is replaced with
            // "android".
            Object r = m.invoke(v, hapticConst, 0, pkg == null ? "android" : pkg, 0, 0);
            // A result that is not a Boolean, such as null from a void method, is counted as
            // accepted.
            boolean ok = (r instanceof Boolean) ? (Boolean) r : true;
            Log.i(TAG, "system haptic fired (constant=" + hapticConst + ", pkg=" + pkg
                + ", accepted=" + ok + ")");
            return ok;
        } catch (Throwable t) {
            Log.w(TAG, "system haptic failed: " + t);
            return false;
        }
    }

    /** SUPPRESS-FX latch: armed for a time window, consumed by the next lock event. */
    private static volatile long suppressUntil = 0;

    /** Arm: lock events within ~durationMs (lower bound 200) are suppressed. */
    public static void armSuppress(long durationMs) {
        // Enforces a floor of 200 ms, so armSuppress(50) still suppresses for 200 ms; re-arming
        // replaces the earlier deadline.
        long ms = Math.max(200L, durationMs);
        suppressUntil = System.currentTimeMillis() + ms;
        Log.i(TAG, "arm suppress " + durationMs + "ms");
    }

    /** Consume-once: true exactly once per arm, before it expires. */
    public static boolean consumeSuppress() {
        long until = suppressUntil;
        // A value of 0 means the latch is not armed.
        if (until == 0) return false;
        // An expired deadline is cleared on the next read, not by a timer.
        if (System.currentTimeMillis() > until) { suppressUntil = 0; return false; }
        // Clearing here means a second lock event in the same window is not suppressed.
        suppressUntil = 0;
        return true;
    }

    /** Non-destructive read: true while armed (unexpired); leaves the latch set. */
    public static boolean consumeSuppressPeek() {
        long until = suppressUntil;
        if (until == 0) return false;
        if (System.currentTimeMillis() > until) { suppressUntil = 0; return false; }
        return true;  // do not clear
    }

    // --- SUPPRESS-HAPTIC latch ---
    private static volatile long hapticUntil = 0;

    /**
     * Uses the same 200 ms floor as armSuppress, and re-arming moves the deadline.
     */
    public static void armHaptic(long durationMs) {
        long ms = Math.max(200L, durationMs);
        hapticUntil = System.currentTimeMillis() + ms;
        Log.i(TAG, "arm haptic mute " + durationMs + "ms");
    }

    public static boolean consumeHaptic() {
        // Every check inside the window returns true, and an expired deadline is reset to 0 on the
        // first check after it passes.
        long until = hapticUntil;
        if (until == 0) return false;
        if (System.currentTimeMillis() > until) { hapticUntil = 0; return false; }
        return true;  // do not clear — stays muted until expiry
    }
}
