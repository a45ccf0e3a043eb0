/*
 * Robolectric tests that load the module through Entry for a given package and then drive its
 * hooks by calling hooked members through the stub XposedBridge.callHooked, as the host would.
 * Results are read back from broadcasts recorded by the shadow application, from Player state,
 * from pixels drawn by EffectView, from log lines and from views. Broadcast checks poll with
 * await, which advances the main looper so that posted work and delayed timers run.
 * ConfigIO.setRemote and Player are used as static state, so one test's configuration or playback
 * can still be present when another test runs.
 */
package com.brivivik.hook;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;

import com.brivivik.Config;
import com.brivivik.ConfigIO;
import com.brivivik.fx.EffectView;
import com.brivivik.player.Player;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HookTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Hands Entry the test's own class loader, so any class its hooks look up resolves against the
     * test classpath and the stubs.
     */
    private static void load(String pkg) {
        XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
        lp.packageName = pkg;
        lp.classLoader = HookTest.class.getClassLoader();
        new Entry().handleLoadPackage(lp);
    }

    /**
     * Polls against a wall-clock deadline, and each round first runs 50 ms of main-looper time so
     * queued and delayed messages fire; with ms=3000 that is at most about 43 rounds of 50 ms
     * idling and 20 ms real sleep. The condition is checked once more after the deadline.
     */
    private static boolean await(BooleanSupplier ok, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (ok.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return ok.getAsBoolean();
    }

    /**
     * Counts the recorded broadcasts whose action equals the given one.
     */
    private int count(String action) {
        List<Intent> l = Shadows.shadowOf(app).getBroadcastIntents();
        l.removeIf(i -> !action.equals(i.getAction()));
        return l.size();
    }

    @Test public void systemUiAnswersPlayAndPlayerShowsEffect() throws Throwable {
        load(ConfigIO.PKG_SYSUI);
        // Runs Application.onCreate through callHooked, so any hook that load registered on it
        // fires for this app.
        XposedBridge.callHooked(Application.class.getDeclaredMethod("onCreate"), app);
        Config c = new Config(); c.effect = 3;
        ConfigIO.setRemote(c.toJson());
        final String[] answer = new String[1];
        // The ordered broadcast's final receiver reads the result data that the hooked SystemUI
        // side set, which must parse as a positive long.
        app.sendOrderedBroadcast(new Intent(ConfigIO.ACTION_PLAY).setPackage(ConfigIO.PKG_SYSUI), null,
                new android.content.BroadcastReceiver() {
                    @Override public void onReceive(Context x, Intent i) { answer[0] = getResultData(); }
                }, null, 0, null, null);
        assertTrue(await(() -> answer[0] != null, 3000));
        assertTrue(Long.parseLong(answer[0]) > 0);
        assertTrue("PLAYING sent", await(() -> count(ConfigIO.ACTION_PLAYING) > 0, 8000));
        assertTrue(Player.isPlaying());
    }

    @Test public void playStartedWhileLastFinishWaitsKeepsItsOverlay() throws Throwable {
        Config c = new Config(); c.effect = 3;
        // Takes a baseline so that only PLAYING broadcasts sent after this point are counted.
        int played = count(ConfigIO.ACTION_PLAYING);
        Player.start(app, c);
        assertTrue(await(() -> count(ConfigIO.ACTION_PLAYING) > played, 8000));
        int done = count(ConfigIO.ACTION_DONE);
        assertTrue("first finish", await(() -> count(ConfigIO.ACTION_DONE) > done, 15000));
        // The second start comes only after the first run has sent DONE; the 9.5 s of looper time
        // that follows must still leave Player.isPlaying() true.
        Player.start(app, c);
        assertTrue(await(() -> count(ConfigIO.ACTION_PLAYING) > played + 1, 8000));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
        assertTrue(Player.isPlaying());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void everyEffectDrawsChangingFrames() {
        Bitmap shot = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        // Fills the image with an opaque gradient: red is x*2, green is y and blue is fixed at
        // 0x80, so pixel (10,20) is 0xFF141480. An effect that moves or fades content therefore
        // changes the pixels.
        for (int y = 0; y < 200; y++) for (int x = 0; x < 120; x++) shot.setPixel(x, y, 0xFF000000 | (x * 2 << 16) | (y << 8) | 0x80);
        for (int fx = 0; fx < Config.FX_KEY.length; fx++) {
            Config c = new Config(); c.effect = fx;
            final boolean[] ended = {false};
            EffectView v = new EffectView(app, shot, c, false, () -> ended[0] = true);
            v.layout(0, 0, 120, 200);
            Bitmap a = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(a));
            // Frames are compared at time zero and at half of the effect's own duration. The end
            // callback only sets a flag, which is never asserted.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(v.durationMs() / 2));
            Bitmap b = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            assertFalse(Config.FX_KEY[fx] + " frame changes", a.sameAs(b));
        }
    }

    @Test public void powerHookHoldsSleepUntilDone() throws Throwable {
        Config c = new Config();
        ConfigIO.setRemote(c.toJson());
        load(ConfigIO.PKG_SYS);
        Class<?> pms = Class.forName("com.android.server.power.PowerManagerService");
        Method m = null;
        // If several overloads exist, the last one declared is kept.
        for (Method x : pms.getDeclaredMethods()) if (x.getName().equals("goToSleepInternal")) m = x;
        assertNotNull(m);
        Class<?>[] pt = m.getParameterTypes();
        Object[] args = new Object[pt.length];
        boolean afterLong = false; boolean reasonSet = false;
        // Builds arguments by type: each long gets the current uptime, the first int after a long
        // gets 4, every other int gets 0, booleans get false, and any other type stays null. For
        // (long, int, int) that gives (uptime, 4, 0).
        for (int i = 0; i < pt.length; i++) {
            if (pt[i] == long.class) { args[i] = SystemClock.uptimeMillis(); afterLong = true; }
            else if (pt[i] == int.class) { args[i] = afterLong && !reasonSet ? 4 : 0; if (afterLong) reasonSet = true; }
            else if (pt[i] == boolean.class) args[i] = false;
        }
        java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        // Allocates the service without running a constructor, so all its fields hold default
        // values.
        Object self = ((sun.misc.Unsafe) f.get(null)).allocateInstance(pms);
        // The original would fail on this bare instance: returning means the call was held.
        XposedBridge.callHooked(m, self, args);
        assertTrue("PLAY asked", await(() -> count(ConfigIO.ACTION_PLAY) > 0, 4000));
        // No SystemUI answers here, so the held call is resumed at once.
        assertTrue("sleep resumed", await(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("Xposed").stream()
                .anyMatch(l -> l.msg.contains("resume sleep goToSleepInternal")), 4000));
    }

    @Test public void settingsRowIsInsertedAfterAnchorAndOpensApp() throws Throwable {
        load(ConfigIO.PKG_SETTINGS);
        XposedBridge.callHooked(Application.class.getDeclaredMethod("onCreate"), app);
        com.android.settings.MainSettings a =
                org.robolectric.Robolectric.buildActivity(com.android.settings.MainSettings.class).setup().get();
        // onResume is called through callHooked so the hook runs on the resumed activity.
        XposedBridge.callHooked(com.android.settings.MainSettings.class.getDeclaredMethod("onResume"), a);
        android.view.ViewGroup list = a.findViewById(com.android.settings.MainSettings.LIST_ID);
        // The stub list has five titles, so six children means exactly one row was added. The
        // checks that follow expect it at index 3, directly ahead of the row that held index 3
        // before.
        assertTrue(await(() -> list.getChildCount() == 6, 3000));
        android.view.View ours = list.getChildAt(3);
        assertEquals("熄屏幻术", ((android.widget.TextView) ours.findViewById(android.R.id.title)).getText().toString());
        assertEquals("显示", ((android.widget.TextView) list.getChildAt(4).findViewById(android.R.id.title)).getText().toString());
        // Clicking the added row must start an activity whose component class is
        // com.brivivik.MainActivity.
        ours.performClick();
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("com.brivivik.MainActivity", open.getComponent().getClassName());
    }

    @Test public void bridgeAnswersPing() {
        // The reply is expected to carry the scope string given here and the module's build
        // constant.
        Bridge.initPing(app, "probe");
        app.sendBroadcast(new Intent(ConfigIO.ACTION_PING));
        // Idling the looper delivers the PING to the receiver that initPing registered.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<Intent> pong = Shadows.shadowOf(app).getBroadcastIntents();
        pong.removeIf(i -> !ConfigIO.ACTION_PONG.equals(i.getAction()));
        assertEquals("probe", pong.get(0).getStringExtra(ConfigIO.EXTRA_SCOPE));
        assertEquals(ConfigIO.MODULE_BUILD, pong.get(0).getStringExtra(ConfigIO.EXTRA_BUILD));
    }
}
