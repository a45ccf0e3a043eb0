package com.brivivik;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<Intent> sent(String action) {
        List<Intent> all = Shadows.shadowOf(app).getBroadcastIntents();
        all.removeIf(i -> !action.equals(i.getAction()));
        return all;
    }

    @Test public void configJsonRoundTripAndLegacyMigration() {
        Config c = new Config();
        c.effect = 5; c.sel = new int[]{1, 4}; c.put("rays", 13);
        Config back = Config.fromJson(c.toJson());
        assertEquals(5, back.effect);
        assertArrayEquals(new int[]{1, 4}, back.sel);
        assertEquals(13, back.i("rays"));
        Config old = Config.fromJson("{\"effect\":16,\"sel\":[16,4,3]}");
        assertEquals(7, old.effect);
        assertArrayEquals(new int[]{3, 7}, old.sel);
    }

    @Test public void providerServesSavedConfigToPull() {
        Robolectric.setupContentProvider(CfgProvider.class, CfgProvider.AUTHORITY);
        Config c = new Config(); c.effect = 3;
        ConfigIO.save(app, c);
        Cursor cur = app.getContentResolver().query(Uri.parse(CfgProvider.URI_STR), null, null, null, null);
        assertTrue(cur.moveToFirst());
        assertEquals(3, Config.fromJson(cur.getString(cur.getColumnIndex(CfgProvider.COL_JSON))).effect);
        assertTrue(ConfigIO.pull(app));
        assertEquals(3, ConfigIO.remote().effect);
    }

    @Test public void bootReceiverPushesConfig() {
        Config c = new Config(); c.zone = 4;
        ConfigIO.save(app, c);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<Intent> cfg = sent(ConfigIO.ACTION_CFG);
        assertFalse(cfg.isEmpty());
        assertEquals(4, Config.fromJson(cfg.get(0).getStringExtra(ConfigIO.EXTRA_JSON)).zone);
    }

    private static View findRow(View v, String title) {
        if (v instanceof android.widget.TextView && title.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findRow(g.getChildAt(i), title);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The row view whose label is title: label → texts column → row. */
    private static View row(Activity a, String title) {
        View label = findRow(a.getWindow().getDecorView(), title);
        assertNotNull(title, label);
        View p = (View) label.getParent();
        return p.hasOnClickListeners() ? p : (View) p.getParent();
    }

    @Test public void enableSwitchSavesAndPushes() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(a, "启用熄屏动画").performClick();
        assertFalse(ConfigIO.load(app).enabled);
        List<Intent> cfg = sent(ConfigIO.ACTION_CFG);
        assertFalse(Config.fromJson(cfg.get(cfg.size() - 1).getStringExtra(ConfigIO.EXTRA_JSON)).enabled);
    }

    @Test public void effectPickResultIsStored() {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ctl.get();
        row(a, "动画").performClick();
        Intent pick = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PickActivity.class.getName(), pick.getComponent().getClassName());
        PickActivity p = Robolectric.buildActivity(PickActivity.class, pick).setup().get();
        row(p, Config.FX_NAME[6]).performClick();
        assertTrue(p.isFinishing());
        Shadows.shadowOf(a).receiveResult(pick, Shadows.shadowOf(p).getResultCode(), Shadows.shadowOf(p).getResultIntent());
        assertEquals(6, ConfigIO.load(app).effect);
    }

    @Test public void subPageEditsSurviveLaterSwitchOnMainPage() {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ctl.get();
        row(a, "动画").performClick();
        Intent pick = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        ctl.pause().stop();
        PickActivity p = Robolectric.buildActivity(PickActivity.class, pick).setup().get();
        row(p, Config.FX_NAME[6]).performClick();
        ctl.restart().start();
        Shadows.shadowOf(a).receiveResult(pick, Shadows.shadowOf(p).getResultCode(), Shadows.shadowOf(p).getResultIntent());
        ctl.resume().pause().stop();
        ParamActivity pa = Robolectric.buildActivity(ParamActivity.class, new Intent(app, ParamActivity.class).putExtra("fx", 6)).setup().get();
        View bar = ((ViewGroup) row(pa, "条数").getParent()).getChildAt(1);
        bar.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        int count = ConfigIO.load(app).i("meltCount");
        assertNotEquals(12, count);
        ctl.restart().start().resume();
        row(a, "省电模式不播放").performClick();
        Config c = ConfigIO.load(app);
        assertTrue(c.respectLpm);
        assertEquals(6, c.effect);
        assertEquals(count, c.i("meltCount"));
        List<Intent> cfg = sent(ConfigIO.ACTION_CFG);
        assertEquals(count, Config.fromJson(cfg.get(cfg.size() - 1).getStringExtra(ConfigIO.EXTRA_JSON)).i("meltCount"));
    }

    @Test public void randomPoolMultiPick() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(a, "随机特效").performClick();
        row(a, "随机池").performClick();
        Intent pick = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        PickActivity p = Robolectric.buildActivity(PickActivity.class, pick).setup().get();
        for (int i = 0; i < Config.FX_NAME.length; i++) if (i != 2 && i != 5) row(p, Config.FX_NAME[i]).performClick();
        findRow(p.getWindow().getDecorView(), "完成").performClick();
        Shadows.shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(p).getResultIntent());
        Config c = ConfigIO.load(app);
        assertTrue(c.randomEffect);
        assertArrayEquals(new int[]{2, 5}, c.sel);
    }

    @Test public void paramPageResetRestoresDefaults() {
        Config c = new Config(); c.put("sliceCount", 20); c.put("rays", 7);
        ConfigIO.save(app, c);
        ParamActivity p = Robolectric.buildActivity(ParamActivity.class, new Intent(app, ParamActivity.class).putExtra("fx", 2)).setup().get();
        assertNotNull(findRow(p.getWindow().getDecorView(), "条数"));
        row(p, "恢复此效果默认").performClick();
        Config after = ConfigIO.load(app);
        assertNull(after.p.get("sliceCount"));
        assertEquals(7, after.i("rays"));
    }

    @Test public void previewSendsTestToSystemUi() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(a, "预览").performClick();
        List<Intent> t = sent(ConfigIO.ACTION_TEST);
        assertEquals(ConfigIO.PKG_SYSUI, t.get(0).getPackage());
    }

    @Test public void hideIconTogglesLauncherAlias() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(a, "隐藏桌面图标").performClick();
        assertTrue(ConfigIO.load(app).hideIcon);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, "com.brivivik.Launcher")));
    }

    @Test public void pongRepliesMakeStatusRun() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String s : new String[]{"android", "systemui", "settings"})
            app.sendBroadcast(new Intent(ConfigIO.ACTION_PONG).putExtra("scope", s).putExtra("build", ConfigIO.MODULE_BUILD));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertNotNull(findRow(a.getWindow().getDecorView(), "运行中"));
    }

    @Test public void restartAndQuery() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        int before = sent(ConfigIO.ACTION_CFG).size();
        app.sendBroadcast(new Intent(ConfigIO.ACTION_QUERY));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(sent(ConfigIO.ACTION_CFG).size() > before);
    }

    @Test public void restartIconConfirmsAndRestartsScopes() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, "重启作用域", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        findRow(d.getWindow().getDecorView(), "重启").performClick();
        List<Intent> r = sent(ConfigIO.ACTION_RESTART);
        assertEquals(2, r.size());
        assertEquals(ConfigIO.PKG_SYSUI, r.get(0).getPackage());
        assertEquals(ConfigIO.PKG_SETTINGS, r.get(1).getPackage());
    }

    /** Runs the main looper until the export thread has ended and its posted result has run. */
    private static void awaitExport() throws InterruptedException {
        do {
            Thread.sleep(20);
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        } while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "fc-export".equals(t.getName())));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test public void exportRowShowsResultOnlyWhilePageIsOpen() throws Exception {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        row(ctl.get(), "导出日志文件").performClick();
        awaitExport();
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(findRow(shown.getWindow().getDecorView(), "日志已导出"));
        shown.dismiss();
        row(ctl.get(), "导出日志文件").performClick();
        ctl.pause().stop().destroy();
        awaitExport();
        assertSame(shown, org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test public void logExportWritesReport() throws Exception {
        LogExporter.Result r = LogExporter.export(app, new java.util.HashSet<>(java.util.Arrays.asList("android")), false, "ui");
        assertTrue(r.message.contains(r.path));
        String text = new String(app.getContentResolver().openInputStream(r.uri).readAllBytes(), "UTF-8");
        assertTrue(text.contains("界面状态: ui"));
    }
}
