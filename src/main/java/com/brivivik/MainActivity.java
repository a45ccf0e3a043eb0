/*
 * Builds the module's settings screen in code, keeps each edit in cfg, and checks whether the
 * hooked system processes answer with the expected build. Switch, choice and pool rows write into
 * cfg and then call touch(). Choice rows open PickActivity for a result and park their callbacks
 * in pending under a fresh request code until onActivityResult claims them. An environment check
 * clears aliveScopes and sends pings several times while pongRx records each reply. After a fixed
 * delay, finishEnvCheck merges those replies with the stored heartbeat into one status line and
 * shows or hides the setup guide. Log export snapshots that state and runs the export on a
 * background thread.
 */
package com.brivivik;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivik.ui.ThanksOverlay;
import com.brivivik.ui.ToggleView;

/**
 * Main settings page: module status check, LSPosed setup guide, animation / haptic /
 * random-effect settings, entry visibility and log export.
 * On any change the config is saved and pushed to the hooked processes.
 */
public class MainActivity extends PageActivity {

    // 心跳 / PONG 里的 build 不等于这个构建号 → 作用域里跑的还是旧代码
    private static final String EXPECT_BUILD = ConfigIO.MODULE_BUILD;

    private static final String PKG_DOUYIN = "com.ss.android.ugc.aweme";

    /**
     * Null until poolRow() creates it; updatePoolText returns early while it is null.
     */
    private TextView poolValue;      // 随机池 行的「已选 N 种」显示

    private BroadcastReceiver queryRx;                  // QUERY 接收者：收到即重新推送配置
    private BroadcastReceiver pongRx;                   // 作用域活体响应（作用域勾选是否生效）
    /**
     * Callbacks waiting for a PickActivity result, keyed by the request code given to
     * startActivityForResult. An entry is removed on its first result, whether the pick was
     * accepted or cancelled.
     */
    private final SparseArray<IntCb> pending = new SparseArray<>();
    /**
     * Next request code to hand out. It starts at 100 and increases on every row tap, so codes are
     * not reused within one activity instance. After recreate() the map is empty, so a result
     * meant for the old instance finds no callback and is dropped.
     */
    private int nextReq = 100;

    // 已应答的作用域（PONG 里的 scope）
    private final java.util.Set<String> aliveScopes = new java.util.HashSet<>();
    // 应答里 build 不是 EXPECT_BUILD → 当前注入的是旧代码，提示重启
    private boolean staleBuild;
    /**
     * Stays null until page() builds the status card. checkEnv and onResume test it so that
     * detection never writes into views that do not exist yet.
     */
    private Status stModule;
    private View fxRow, poolRowView;  // 动画选择行（随机特效开时灰）/ 随机池行（随机特效关时灰）

    /**
     * Component in this package that applyIconVisible enables or disables to show or hide the
     * launcher icon.
     */
    private static final String ICON_ALIAS = "com.brivivik.Launcher";

    // 震动反馈选项名，与 HAPTIC_MODE 一一对应
    private static final String[] HAPTIC_NAME = { "系统按键触感", "自定义波形" };
    /**
     * Parallel to HAPTIC_NAME: picker index i stores HAPTIC_MODE[i]. Picking index 1 therefore
     * stores mode 0, which updateHapticParams treats as the custom waveform; hapticIndex does the
     * reverse lookup.
     */
    private static final int[]    HAPTIC_MODE = { 1, 0 };
    private View hapticModeRow;         // 震动反馈选择行，震动关闭时变灰
    private View hapticParamsView;      // 自定义波形参数，仅自定义波形时显示

    @Override
    protected void onCreate(Bundle s) {
        // cfg must be usable once super.onCreate returns, because the lines below read and clamp
        // it before any view is built.
        super.onCreate(s);
        // 超范围的 hapticMode 重置为默认的系统按键触感
        if (cfg.hapticMode < 0 || cfg.hapticMode > 1) cfg.hapticMode = 1;
        // 图标显隐按持久化的 hideIcon 初始化
        applyIconVisible(!cfg.hideIcon);
        // The page must exist before the first checkEnv, because checkEnv returns at once while
        // stModule is null.
        setContentView(page());
        // Both receivers are registered before the first ping, so replies to the immediate ping
        // are not missed.
        registerQueryReceiver();
        registerPongReceiver();
        // One push at startup sends the current cfg out even if the user changes nothing.
        ConfigIO.push(this, cfg);
        checkEnv();
    }

    // 回到前台时重新检测一次
    @Override protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first start the check runs twice. The
        // later call clears the collected replies again and moves the summary to 2.6 s after
        // itself.
        if (stModule != null) checkEnv();
    }

    // 选择器回调。多选（随机池）: 回传 checked 布尔数组；单选: 回传 sel index。
    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // The callback is looked up and removed before the result code is checked, so a cancelled
        // pick still frees its slot.
        IntCb cb = pending.get(req);
        if (cb == null) return;
        pending.remove(req);
        if (code != RESULT_OK || data == null) return;   // 取消（返回键）=不改
        // The presence of a "checked" array, not the request code, selects the multi-select
        // branch. The pool row's placeholder callback therefore never runs, and a single pick with
        // no "sel" extra reports index 0.
        boolean[] checked = data.getBooleanArrayExtra("checked");
        if (checked != null) applyPool(checked);
        else cb.run(data.getIntExtra("sel", 0));
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // registerPongReceiver swallows registration failures and still keeps pongRx set, so
        // unregistering is wrapped to tolerate a receiver that was never registered.
        if (queryRx != null) { try { unregisterReceiver(queryRx); } catch (Throwable ignored) {} queryRx = null; }
        if (pongRx != null) { try { unregisterReceiver(pongRx); } catch (Throwable ignored) {} pongRx = null; }
        // Drops the pending summary so finishEnvCheck does not update views after the activity is
        // gone.
        ui.removeCallbacks(envTimeout);
    }

    // On a QUERY broadcast the current config is pushed again.
    private void registerQueryReceiver() {
        // Each QUERY broadcast answers with the in-memory cfg as it stands at that moment, so any
        // process that asks gets this screen's current values.
        queryRx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                ConfigIO.push(MainActivity.this, cfg);
            }
        };
        IntentFilter f = new IntentFilter(ConfigIO.ACTION_QUERY);
        // The flag overload exists from API 33. RECEIVER_EXPORTED lets broadcasts sent from other
        // processes reach this receiver; older releases use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(queryRx, f, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(queryRx, f);
        }
    }

    // 右侧：「赞赏」+ 重启作用域图标
    @Override protected View barAction() {
        // Right side of the top bar: a text button that shows ThanksOverlay, and a restart icon
        // that asks for confirmation before restarting the scopes.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        TextView donate = barText("赞赏", () -> ThanksOverlay.show(this));
        donate.setTextSize(15);
        box.addView(donate);

        ImageView restart = new ImageView(this);
        restart.setImageResource(R.drawable.ic_restart);
        restart.setImageTintList(ColorStateList.valueOf(getColor(R.color.fc_accent)));
        restart.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        restart.setContentDescription("重启作用域");
        // 对称内边距
        int h = dp(10);
        restart.setPadding(h, 0, h, 0);
        // borderless() may return null; the icon then keeps no background instead of a ripple.
        Drawable ripple = borderless();
        if (ripple != null) restart.setBackground(ripple);
        restart.setOnClickListener(v -> confirmRestartScope());
        // A 44dp square gives the icon a full-size touch target regardless of the drawable's size.
        box.addView(restart, new LinearLayout.LayoutParams(dp(44), dp(44)));
        return box;
    }

    private void confirmRestartScope() {
        // Left button only closes the dialog. The right button closes it and then runs
        // restartScope.
        showCardDialog("重启作用域？",
                "会重启模块注入的系统进程（SystemUI 等），让本次改动立即生效。"
                        + "重启期间屏幕可能会闪一下，稍候自动恢复。",
                "取消", null, "重启", this::restartScope);
    }

    // 卡片风模态：白卡 bg_card 居中、点遮罩关闭，自绘布局（不用 AlertDialog）。
    // left/right 文案任一可空，空了不显示。
    private Dialog showCardDialog(String title, CharSequence message,
                                  String left, Runnable onLeft,
                                  String right, Runnable onRight) {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window is later laid out MATCH_PARENT, so root covers the whole screen and any tap
        // outside the card lands here and dismisses the dialog.
        FrameLayout root = new FrameLayout(this);
        root.setClickable(true);
        root.setOnClickListener(v -> d.dismiss());

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setClickable(true);  // 吃掉点击，防冒泡到 root 点到外面就关
        card.setPadding(dp(22), dp(22), dp(22), dp(16));

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(18);
        titleView.setTextColor(getColor(R.color.fc_text_primary));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(titleView);

        TextView msg = new TextView(this);
        msg.setText(message);
        msg.setTextSize(14);
        msg.setTextColor(getColor(R.color.fc_text_secondary));
        msg.setLineSpacing(dp(3), 1f);
        msg.setTextIsSelectable(true);
        // Caps the message area at 60% of screen height. On a 2400 px screen maxH is 1440, and a
        // longer message scrolls inside the card while the buttons stay on screen.
        final int maxH = (int) (getResources().getDisplayMetrics().heightPixels * 0.6f);
        // Measures normally first and clamps only when taller, so short messages keep their
        // natural height.
        ScrollView sv = new ScrollView(this) {
            @Override protected void onMeasure(int w, int h) {
                super.onMeasure(w, h);
                if (getMeasuredHeight() > maxH)
                    setMeasuredDimension(getMeasuredWidth(), maxH);
            }
        };
        sv.addView(msg);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin = dp(12); slp.bottomMargin = dp(16);
        card.addView(sv, slp);

        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setGravity(Gravity.END);
        // A null label omits its button entirely. Each button dismisses first and then runs its
        // action, and a null action just closes the dialog.
        if (left != null) {
            TextView b = new TextView(this);
            b.setText(left);
            b.setTextSize(16);
            b.setTextColor(getColor(R.color.fc_text_secondary));
            b.setGravity(Gravity.CENTER);
            b.setPadding(dp(16), dp(10), dp(16), dp(10));
            Drawable r = borderless(); if (r != null) b.setBackground(r);
            b.setOnClickListener(v -> { d.dismiss(); if (onLeft != null) onLeft.run(); });
            btns.addView(b);
        }
        if (right != null) {
            TextView b = new TextView(this);
            b.setText(right);
            b.setTextSize(16);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setTextColor(getColor(R.color.fc_accent));
            b.setGravity(Gravity.CENTER);
            b.setPadding(dp(16), dp(10), dp(16), dp(10));
            Drawable r = borderless(); if (r != null) b.setBackground(r);
            b.setOnClickListener(v -> { d.dismiss(); if (onRight != null) onRight.run(); });
            btns.addView(b);
        }
        card.addView(btns);

        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.CENTER;
        clp.leftMargin = dp(24); clp.rightMargin = dp(24); // 收窄卡片（两侧留空）
        root.addView(card, clp);

        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background leaves only bg_card visible. The 0.55 dim darkens
            // the page behind the card.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.55f);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        d.show();
        // The Dialog is returned so a caller could close it; the calls in this class ignore it.
        return d;
    }

    private void restartScope() {
        // Sends the RESTART action to the SystemUI and Settings packages through ConfigIO.sendMs.
        // The "android" scope is not targeted here, which is why the guide text asks for a full
        // reboot.
        // SystemUI 与 Settings 两边一起重启
        ConfigIO.sendMs(this, ConfigIO.ACTION_RESTART, ConfigIO.PKG_SYSUI, 0);
        ConfigIO.sendMs(this, ConfigIO.ACTION_RESTART, ConfigIO.PKG_SETTINGS, 0);
        Toast.makeText(this, "正在重启作用域…", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the page top to bottom; the order of addView calls on content is the order on screen.
     */
    private View page() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // Lets the root take system-bar insets as padding so the bar is not drawn under the status
        // bar.
        page.setFitsSystemWindows(true);
        page.setBackgroundColor(getColor(R.color.fc_window));

        // 自绘返回栏
        View bar = backBar();
        // -1 is MATCH_PARENT; the back bar is a fixed 48dp tall.
        page.addView(bar, new LinearLayout.LayoutParams(-1, dp(48)));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, dp(28));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        TextView big = new TextView(this);
        big.setText("熄屏幻术");
        big.setTextSize(31);
        big.setTypeface(Typeface.DEFAULT_BOLD);
        big.setTextColor(getColor(R.color.fc_text_primary));
        big.setIncludeFontPadding(false);
        big.setPadding(dp(28), dp(16), dp(28), dp(14));
        content.addView(big);

        // ① 模块状态
        LinearLayout st = card();
        // Keeping the Status pair lets setStatus rewrite the result text later without searching
        // the view tree.
        stModule = statusRow("模块状态"); st.addView(stModule.row);
        st.addView(actionRow("重新检测", this::checkEnv));
        content.addView(st);

        // ② 首次使用引导（启用模块 + 勾作用域 + 整机重启）
        LinearLayout guide = card();
        TextView guideText = new TextView(this);
        guideText.setText("① 在 LSPosed 里启用「熄屏幻术」\n② 作用域勾选「系统框架 / SystemUI / 系统设置」\n③ 整机重启手机（只点「重启作用域」不够）");
        guideText.setTextSize(13);
        guideText.setTextColor(getColor(R.color.fc_text_secondary));
        guideText.setLineSpacing(dp(6), 1f);
        guideText.setPadding(dp(16), 0, dp(16), dp(14));
        // The steps start collapsed; the header click flips visibility and rotates the chevron to
        // 90° when open.
        guideText.setVisibility(View.GONE);
        LinearLayout guideHead = row();
        guideHead.addView(texts("首次使用 · 3 步生效", "点一下展开"),
                new LinearLayout.LayoutParams(0, -2, 1));
        ImageView guideChev = chevron();
        guideHead.addView(guideChev, chevronLp());
        guideHead.setBackgroundResource(R.drawable.bg_row);
        guideHead.setOnClickListener(v0 -> {
            // The new state is computed from the current visibility before flipping, so repeated
            // taps alternate.
            boolean hidden = guideText.getVisibility() != View.VISIBLE;
            guideText.setVisibility(hidden ? View.VISIBLE : View.GONE);
            guideChev.animate().rotation(hidden ? 90f : 0f).setDuration(150).start();
        });
        guide.addView(guideHead);
        guide.addView(guideText);
        // Kept in a field so finishEnvCheck can show or hide the whole card. The link card is
        // added to content before it, so on screen the guide appears below the link row.
        guideCard = guide;
        LinearLayout bio = card();
        bio.addView(linkRow("点击跳转作者抖音", "https://video.example/author/"));
        content.addView(bio);

        content.addView(guide);
        // 引导卡默认隐藏，检测结果决定是否显示；卡内步骤默认折叠，点开才展开。
        guideCard.setVisibility(View.GONE);

        // 启用 + 省电模式不播放
        LinearLayout en = card();
        en.addView(switchRow("启用熄屏动画", null, cfg.enabled, v -> {
            cfg.enabled = v;
            touch();
        }));
        en.addView(switchRow("省电模式不播放", null, cfg.respectLpm, v -> {
            cfg.respectLpm = v;
            touch();
        }));
        content.addView(en);

        // 震动
        LinearLayout hapCard = card();
        // updateHapticParams runs before touch() so greying and parameter visibility follow the
        // switch at once.
        hapCard.addView(switchRow("震动", null, cfg.haptic, v -> {
            cfg.haptic = v;
            updateHapticParams();
            touch();
        }));
        // 震动反馈（系统/自定义）选择行，关了震动就灰下去。
        hapCard.addView(hapticModeRow = choiceRow("震动反馈", HAPTIC_NAME, hapticIndex(), v -> {
            cfg.hapticMode = HAPTIC_MODE[v];
            updateHapticParams();
            touch();
        }));
        // 自调参数子区：仅「自定义波形」显示
        LinearLayout params = new LinearLayout(this);
        params.setOrientation(LinearLayout.VERTICAL);
        // One seek row per spec in Config.Defs.GLOBAL; all of them live in one container so they
        // can be hidden together.
        for (Config.Spec s : Config.Defs.GLOBAL) params.addView(seekRow(s));
        hapticParamsView = params;
        hapCard.addView(params);
        content.addView(hapCard);
        // Called once both haptic views exist, to apply the starting greyed and hidden state.
        updateHapticParams();

        // ③ 主体：动画 + 随机特效开关 + 随机池
        LinearLayout fx = card();
        // cfg.effect is used directly as the label index. choiceRow clamps an out-of-range value
        // to 0 for display only and leaves cfg.effect untouched.
        fx.addView(fxRow = choiceRow("动画", Config.FX_NAME, cfg.effect, v -> {
            cfg.effect = v;
            touch();
        }));
        fx.addView(switchRow("随机特效", null, cfg.randomEffect, v -> {
            cfg.randomEffect = v;
            updatePoolText();
            updateDependents();
            touch();
        }));
        // poolRowView is assigned inside this call, before updateDependents below needs both rows.
        fx.addView(poolRowView = poolRow());
        content.addView(fx);
        updateDependents();

        // 参数调节永远可进（单独一个卡，不随随机特效灰）
        LinearLayout param = card();
        // Lives in its own card and is never passed to setRowEnabled, so random mode does not grey
        // it.
        param.addView(navRow("参数调节", () -> startActivity(new Intent(this, FxListActivity.class))));
        content.addView(param);

        // ④ 测试
        LinearLayout t = card();
        t.addView(actionRow("预览", this::sendTest));
        content.addView(t);

        LinearLayout rst = card();
        // Mode 1 is forced after resetAll, and the reset cfg is saved and pushed before recreate()
        // so the rebuilt page reads and sends the reset values.
        rst.addView(actionRow("恢复全部默认", () -> {
            cfg.resetAll();
            cfg.hapticMode = 1;   // 恢复默认时震动反馈也重置为系统按键触感
            ConfigIO.save(this, cfg);
            ConfigIO.push(this, cfg);
            recreate();
        }));
        content.addView(rst);

        // ⑤ 入口显隐：隐藏桌面图标 / 在系统设置中显示，至少保留一个入口
        final ToggleView[] toggleIconRef = new ToggleView[1];    // forward-ref: onHideIcon 回滚用
        final ToggleView[] toggleSettingsRef = new ToggleView[1]; // forward-ref: onHideIcon / onSettings 用
        LinearLayout disp = card();
        final boolean hideInit = cfg.hideIcon;
        BoolCb onHideIcon = v -> {
            // 设置作用域未应答时隐藏图标会没有入口 → 回滚开关 + toast 引导先勾作用域。
            if (v && !settingsEntryAlive()) {
                if (toggleIconRef[0] != null) toggleIconRef[0].setChecked(false, true);
                Toast.makeText(this,
                        "设置里没有检测到模块，隐藏图标后会没有任何入口。\n请先在 LSPosed 里给本模块勾上「设置」作用域",
                        Toast.LENGTH_LONG).show();
                return;
            }
            cfg.hideIcon = v;
            applyIconVisible(!v);
            // 至少保留一个入口：隐藏桌面图标时自动打开"在系统设置中显示"
            if (v && !cfg.showInSettings) {
                cfg.showInSettings = true;
                if (toggleSettingsRef[0] != null) toggleSettingsRef[0].setChecked(true, true);
                Toast.makeText(this, "已同时打开「在系统设置中显示」", Toast.LENGTH_SHORT).show();
            }
            // Reached only for accepted changes; rejected ones return early and leave cfg
            // unchanged.
            touch();
        };
        disp.addView(switchRow("隐藏桌面图标", "与下面一项至少保留一个", hideInit, onHideIcon, toggleIconRef));
        // 桌面图标已隐藏时不允许关闭「在系统设置中显示」
        BoolCb onSettings = v -> {
            // Turning the settings entry off while the icon is hidden is refused and the toggle is
            // set back on.
            if (!v && cfg.hideIcon) {
                if (toggleSettingsRef[0] != null) toggleSettingsRef[0].setChecked(true, true);
                Toast.makeText(this, "桌面图标已隐藏，至少要保留一个入口", Toast.LENGTH_SHORT).show();
                return;
            }
            cfg.showInSettings = v;
            touch();
        };
        disp.addView(switchRow("在系统设置中显示", "首页显示「熄屏幻术」一行", cfg.showInSettings, onSettings, toggleSettingsRef));
        content.addView(disp);

        // ⑥ 导出日志（反馈 bug 用），默认折叠，点开才看到说明 + 按钮。
        LinearLayout rep = card();
        LinearLayout repBody = new LinearLayout(this);
        repBody.setOrientation(LinearLayout.VERTICAL);
        // The export hint and button start collapsed and are shown by the header below.
        repBody.setVisibility(View.GONE);
        TextView repHint = new TextView(this);
        repHint.setText(
            "按这个顺序来，导出的日志才有效：\n"
          + "① 点上面的「重新检测」，等三行都变「已应答」（有未应答的说明模块没进进程，先按提示修）\n"
          + "② 锁屏一次、再解锁一次（让电源键那段代码跑一遍，里面才会有抓帧/播放记录）\n"
          + "③ 点下面「导出日志文件」，弹 root 授权时点「允许」\n"
          + "④ 文件在 文件管理 → 下载 → BriviVik，整份发出来（截图看不全；里面已自动带上 LSPosed 模块日志和诊断结论）");
        repHint.setTextSize(12);
        repHint.setTextColor(getColor(R.color.fc_text_secondary));
        repHint.setLineSpacing(dp(4), 1f);
        repHint.setPadding(dp(16), 0, dp(16), dp(8));
        repBody.addView(repHint);
        repBody.addView(actionRow("导出日志文件", this::exportLog));
        LinearLayout repHead = row();
        repHead.addView(texts("导出日志", "反馈 bug 用 · 点一下展开"),
                new LinearLayout.LayoutParams(0, -2, 1));
        ImageView repChev = chevron();
        repHead.addView(repChev, chevronLp());
        repHead.setBackgroundResource(R.drawable.bg_row);
        repHead.setOnClickListener(v0 -> {
            boolean hidden = repBody.getVisibility() != View.VISIBLE;
            repBody.setVisibility(hidden ? View.VISIBLE : View.GONE);
            repChev.animate().rotation(hidden ? 90f : 0f).setDuration(150).start();
            // 展开时顺手把滚动拉到底，免得弹出来的内容在视口外用户没察觉
            if (hidden) scroll.postDelayed(() -> scroll.fullScroll(View.FOCUS_DOWN), 120);
        });
        rep.addView(repHead);
        rep.addView(repBody);
        content.addView(rep);

        // Height 0 with weight 1 makes the scroll area take all space below the 48dp bar.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        return page;
    }

    /** 外链入口：左圆角图标、右用 chevron 提示可点。页面内一直可见不折叠。 */
    private View linkRow(String label, String url) {
        LinearLayout r = row();
        r.setPadding(dp(13), dp(10), dp(16), dp(10));
        ImageView img = new ImageView(this);
        int sz = dp(28);
        // Icon is sz square with a corner radius of 20% of sz; at 3x density dp(28) is 84 px,
        // giving a radius of 16.8 px. A failed decode returns null and leaves the image empty.
        img.setImageBitmap(roundBitmap(R.drawable.ic_app, sz, sz * 0.2f));
        img.setScaleType(ImageView.ScaleType.CENTER);
        // The 34dp box around the 28dp bitmap, drawn CENTER, leaves 3dp on each side.
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(34), dp(34));
        ip.setMarginEnd(dp(13));
        r.addView(img, ip);
        r.addView(texts(label, null), new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(chevron(), chevronLp());
        r.setBackgroundResource(R.drawable.bg_row);
        r.setOnClickListener(v -> openDouyin(url));
        return r;
    }

    /**
     * 跳转抖音 — 装了抖音就用 snssdk1128 scheme 交给抖音打开；
     * scheme 失败/没装则用普通浏览器打开链接。
     */
    private void openDouyin(String webUrl) {
        // The web URL is percent-encoded so it can sit whole inside the url= query value of each
        // app scheme URI.
        String enc = android.net.Uri.encode(webUrl);
        String[] candidates = {
            "snssdk1128://webview?url=" + enc,
            "snssdk1128://open_url?url=" + enc,        // 备用 scheme
        };
        // The scheme URIs are tried only when that package is installed. setPackage limits
        // resolution to it, and a start that throws moves on to the next candidate.
        if (installed(PKG_DOUYIN)) {
            for (String u : candidates) {
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(u));
                    it.setPackage(PKG_DOUYIN);
                    startActivity(it);
                    // Returns after the first start that does not throw; whether the target then
                    // loads the page is not checked.
                    return;
                } catch (Throwable ignored) { /* 试下一个 */ }
            }
        }
        // 没装抖音或 scheme 全失败 → 浏览器打开链接
        try {
            // Fallback when the package is missing or every candidate threw: a plain VIEW intent
            // for the web URL, with a toast if nothing can handle it.
            startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(webUrl)));
        } catch (Throwable t) {
            Toast.makeText(this, "没有可以打开这个链接的应用", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean installed(String pkg) {
        // getPackageInfo throws when the package is not found, and any throwable here counts as
        // not installed.
        try { getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Throwable t) { return false; }
    }

    /** 控制桌面图标显隐：启用/禁用 launcher alias 组件。 */
    private void applyIconVisible(boolean visible) {
        try {
            // DONT_KILL_APP keeps this process running while the component state changes. A
            // failure is only logged, and the caller still updates cfg.
            getPackageManager().setComponentEnabledSetting(
                    new ComponentName(this, ICON_ALIAS),
                    visible ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Throwable t) {
            android.util.Log.w("BriviVik", "set launcher icon visible=" + visible + " failed", t);
        }
    }

    /** 把资源图按 centerCrop 缩放到 size×size 并裁成圆角；解码失败返回 null。 */
    private Bitmap roundBitmap(int resId, int size, float radius) {
        // Center-crop math: a 192×96 source at size 84 gives scale max(0.4375, 0.875) = 0.875, a
        // scaled image of 168×84, and a shift of x = -42, y = 0. CLAMP repeats edge pixels if the
        // shader reaches past the source.
        Bitmap src = BitmapFactory.decodeResource(getResources(), resId);
        if (src == null) return null;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader sh = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        float s = size;
        float scale = Math.max(s / src.getWidth(), s / src.getHeight());
        m.setScale(scale, scale);
        m.postTranslate((s - src.getWidth() * scale) / 2f, (s - src.getHeight() * scale) / 2f);
        sh.setLocalMatrix(m);
        p.setShader(sh);
        c.drawRoundRect(new RectF(0f, 0f, s, s), radius, radius, p);
        return out;
    }

    // ============================================================ 效果联动

    /** 随机特效开着时动画选择行灰；关着时随机池行灰。 */
    private void updateDependents() {
        // The two rows are always in opposite states: the fixed effect choice applies only without
        // random mode, and the pool applies only with it.
        setRowEnabled(fxRow, !cfg.randomEffect);
        // 随机池只在「随机特效」开着时可点
        setRowEnabled(poolRowView, cfg.randomEffect);
    }

    private void setRowEnabled(View row, boolean on) {
        // Returns when called before the row has been built.
        if (row == null) return;
        row.setEnabled(on);
        // choiceRow and poolRow store their listener under this tag, so enabling can reattach the
        // listener that disabling removed.
        Object tagRaw = row.getTag(R.id.fc_row_listener);
        if (tagRaw instanceof View.OnClickListener) {
            row.setOnClickListener(on ? (View.OnClickListener) tagRaw : null);
        }
        if (!(row instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) row;
        // 第一列是包着标题（+副标题）的列，取其首个 TextView 当 label
        View t0 = g.getChildAt(0);
        if (t0 instanceof ViewGroup) {
            View label = ((ViewGroup) t0).getChildAt(0);
            if (label instanceof TextView) ((TextView) label).setTextColor(getColor(on ? R.color.fc_text_primary : R.color.fc_text_secondary));
        }
        View t1 = g.getChildAt(1);
        if (t1 instanceof TextView) ((TextView) t1).setTextColor(getColor(on ? R.color.fc_text_secondary : R.color.fc_chevron));
        View t2 = g.getChildAt(2);
        if (t2 != null) t2.setAlpha(on ? 1f : 0.45f);
    }

    // ============================================================ 环境检测 / LSPosed 引导

    /** 状态行：左标题、右结果着色。返回行 + 它的结果文字，方便后续改文字 */
    private static final class Status {
        final LinearLayout row;
        final TextView t;
        Status(LinearLayout r, TextView tv) { row = r; t = tv; }
    }

    private Status statusRow(String title) {
        LinearLayout r = row();
        r.addView(texts(title, null), new LinearLayout.LayoutParams(0, -2, 1));
        TextView t = new TextView(this);
        t.setTextSize(15);
        t.setTextColor(getColor(R.color.fc_text_secondary));
        r.addView(t);
        r.setBackgroundResource(R.drawable.bg_row);
        return new Status(r, t);
    }

    /**
     * ok selects fc_ok for the result colour; any other state uses the secondary text colour.
     */
    private void setStatus(Status s, String txt, boolean ok) {
        if (s == null || s.t == null) return;
        s.t.setText(txt);
        s.t.setTextColor(getColor(ok ? R.color.fc_ok : R.color.fc_text_secondary));
    }

    private interface IntCb { void run(int v); }

    private View guideCard;       // 引导卡，检测全通过即隐藏

    /**
     * 检测模块状态：清空应答记录后向三个作用域各 ping 三轮（立即、0.9s、1.8s），
     * 2.6s 后由 finishEnvCheck 汇总 PONG 应答与心跳给出结论。
     */
    private void checkEnv() {
        // Pings go out at 0, 900 and 1800 ms and the summary at 2600 ms. Removing envTimeout first
        // leaves only one pending summary, timed from the latest call.
        if (stModule == null) return;
        // Clears earlier replies and the stale flag so the summary reflects only this round.
        aliveScopes.clear();
        staleBuild = false;
        setStatus(stModule, "检测中…", false);
        pingAll();
        // 隔一段时间再 ping 几次，对付延迟注入的进程
        ui.postDelayed(this::pingAll, 900);
        ui.postDelayed(this::pingAll, 1800);
        ui.removeCallbacks(envTimeout);
        ui.postDelayed(envTimeout, 2600);
    }

    private void pingAll() {
        // Replies are later matched under the scope names "android", "systemui" and "settings" in
        // finishEnvCheck.
        ConfigIO.ping(this, ConfigIO.PKG_SYS);
        ConfigIO.ping(this, ConfigIO.PKG_SYSUI);
        ConfigIO.ping(this, ConfigIO.PKG_SETTINGS);
    }

    /** 模块自身最近的安装 / 升级时间戳，毫秒 epoch。同时用 firstInstallTime & lastUpdateTime，取较大值。 */
    private long packageStamp() {
        // Returns 0 on failure, which disables the older-than-install test in finishEnvCheck
        // because that test requires pkgStamp > 0.
        try {
            android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return Math.max(pi.lastUpdateTime, pi.firstInstallTime);
        } catch (Throwable t) { return 0L; }
    }

    private final Runnable envTimeout = this::finishEnvCheck;

    /**
     * Combines PONG replies with the last heartbeat that ConfigIO reports. A heartbeat carrying
     * EXPECT_BUILD counts as a framework reply. A heartbeat with another build, not older than the
     * install, marks stale code; staleBuild may also already be set by pongRx.
     */
    private void finishEnvCheck() {
        boolean alive = aliveScopes.contains(ConfigIO.SCOPE_ANDROID);
        boolean sui = aliveScopes.contains(ConfigIO.SCOPE_SYSUI);
        boolean settings = aliveScopes.contains(ConfigIO.SCOPE_SETTINGS);
        String build = ConfigIO.heartbeatBuild(this);
        long beatAt = ConfigIO.heartbeatAt(this);
        boolean isNewBuild = build != null && build.equals(EXPECT_BUILD);
        long pkgStamp = packageStamp();
        boolean beatOlderThanInstall = build != null && !isNewBuild
                && beatAt > 0 && pkgStamp > 0 && beatAt < pkgStamp;
        // 框架没应答但心跳是新 build → 视为框架已生效
        if (!alive && isNewBuild) {
            aliveScopes.add(ConfigIO.SCOPE_ANDROID); alive = true;
        } else if (!alive && build != null && !beatOlderThanInstall) {
            staleBuild = true;
        }
        // Example: replies from "android" and "systemui" with matching builds give "running,
        // settings pending". The status is not green, because green also needs "settings", but the
        // guide is hidden because allComplied ignores settings.
        boolean anyComplied = alive || sui || settings;
        boolean allComplied = alive && sui && !staleBuild;
        // The "pending recheck" text appears only when the framework did not reply, some other
        // scope did, and the heartbeat predates the latest install; with no replies at all the "no
        // response" text wins.
        String moduleTxt = !anyComplied
                ? "未响应 · 点「重新检测」"
                : staleBuild ? "需重启手机（旧代码）"
                : alive ? (sui ? (settings ? "运行中" : "运行中（设置待激活）") : "SystemUI 未生效")
                // 心跳旧于模块安装时间 ∧ 框架未应答 = 刚重装/升级，等下一次心跳
                : beatOlderThanInstall ? "待确认（熄屏一次后复查）" : "框架未应答";
        // 框架 + SystemUI + 设置都通过才着绿色
        setStatus(stModule, moduleTxt, allComplied && settings);
        // 引导卡：框架或 SystemUI 任一未生效（或旧代码）都显示，否则隐藏
        if (guideCard != null) guideCard.setVisibility(allComplied ? View.GONE : View.VISIBLE);
    }

    // ============================================================ 导出日志

    /**
     * 在后台线程用 LogExporter 收集并导出诊断日志，完成后弹结果卡片（可分享）；
     * 失败时弹导出失败卡片。
     */
    private void exportLog() {
        // 快照 UI 状态（后台线程不碰视图）
        String mod = stModule != null && stModule.t != null
                ? String.valueOf(stModule.t.getText()) : "";
        // Copies the reply set and stale flag on the UI thread, so the worker never reads fields
        // that pongRx can change meanwhile.
        final java.util.Set<String> scopes = new java.util.HashSet<>(aliveScopes);
        final boolean stale = staleBuild;
        Toast.makeText(this, "正在收集日志…", Toast.LENGTH_SHORT).show();
        // Any throwable from LogExporter.export is logged and leaves r null, which shows the
        // failure card instead.
        new Thread(() -> {
            LogExporter.Result r = null;
            try { r = LogExporter.export(this, scopes, stale, mod); }
            catch (Throwable e) { android.util.Log.w("BriviVik", "export failed: " + e); }
            final LogExporter.Result rr = r;
            // Dialogs must be built on the UI thread, so the result is posted back through
            // runOnUiThread.
            runOnUiThread(() -> {
                // A page closed while the export ran has no window left to show a card on.
                if (isFinishing() || isDestroyed()) return;
                if (rr == null) {
                    showCardDialog("导出失败",
                            "写不了文件：存储空间不足或下载目录被系统限制。", null, null, "知道了", null);
                    return;
                }
                showCardDialog("日志已导出",
                        rr.message, "知道了", null, "分享", () -> rr.share(this));
            });
        }, "fc-export").start();
    }

    /**
     * Example: before any reply arrives, or right after checkEnv clears the set, this returns
     * true. Once any scope has replied, it returns true only if "settings" is among them.
     */
    private boolean settingsEntryAlive() {
        // 尚未收到任何应答（如冷启动立刻点隐藏）→ 放行
        if (aliveScopes.isEmpty()) return true;
        // "在系统设置中显示" 依赖「设置」作用域已应答
        return aliveScopes.contains(ConfigIO.SCOPE_SETTINGS);
    }

    /**
     * Each PONG adds its scope, and any reply with a different build sets staleBuild until the
     * next checkEnv resets it. If registration fails, the check relies on the heartbeat alone.
     */
    private void registerPongReceiver() {
        pongRx = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // 记下应答的作用域；build 不符则标记旧代码
                String scope = i.getStringExtra(ConfigIO.EXTRA_SCOPE);
                if (scope != null) aliveScopes.add(scope);
                String build = i.getStringExtra(ConfigIO.EXTRA_BUILD);
                if (build != null && !build.equals(EXPECT_BUILD)) staleBuild = true;
            }
        };
        IntentFilter f = new IntentFilter(ConfigIO.ACTION_PONG);
        try {
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(pongRx, f, Context.RECEIVER_EXPORTED);
            else registerReceiver(pongRx, f);
        } catch (Throwable t) { /* ignore */ }
    }

    // ============================================================ views

    /** 选择行：左标题，右当前值 + 尖括号；点击打开 PickActivity 单选。 */
    private View choiceRow(String title, String[] labels, int sel, IntCb cb) {
        // Clamps the initial selection for display: sel 5 with two labels shows labels[0], and cb
        // is not called, so cfg keeps its stored value. A one-element array lets the lambdas
        // update the current choice.
        final int[] cur = { sel < 0 || sel >= labels.length ? 0 : sel };
        LinearLayout r = row();
        r.addView(texts(title, null), new LinearLayout.LayoutParams(0, -2, 1));
        TextView v = new TextView(this);
        v.setText(labels[cur[0]]);
        v.setTextSize(15);
        v.setSingleLine(true);
        v.setTextColor(getColor(R.color.fc_text_secondary));
        r.addView(v);
        r.addView(chevron(), chevronLp());
        r.setBackgroundResource(R.drawable.bg_row);

        View.OnClickListener lis = x -> {
            // Every tap registers a new request code. The callback updates the shown label and cur
            // before passing the index on to cb.
            final int req = nextReq++;
            pending.put(req, c -> {
                cur[0] = c;
                v.setText(labels[c]);
                cb.run(c);
            });
            Intent it = new Intent(this, PickActivity.class);
            it.putExtra("title", title);
            it.putExtra("items", labels);
            it.putExtra("sel", cur[0]);
            startActivityForResult(it, req);
        };
        // Stored so setRowEnabled can restore this listener after the row is disabled and
        // re-enabled.
        r.setTag(R.id.fc_row_listener, lis);
        r.setOnClickListener(lis);
        return r;
    }

    /** 随机池行。点 → 多选弹窗，选中的动画才参与随机；空/全 = 全参与。无副标题。 */
    private View poolRow() {
        LinearLayout r = row();
        r.addView(texts("随机池", null), new LinearLayout.LayoutParams(0, -2, 1));
        // Assigned before updatePoolText below, which returns early while poolValue is null.
        poolValue = new TextView(this);
        poolValue.setTextSize(15);
        poolValue.setTextColor(getColor(R.color.fc_text_secondary));
        r.addView(poolValue);
        r.addView(chevron(), chevronLp());
        updatePoolText();
        r.setBackgroundResource(R.drawable.bg_row);
        View.OnClickListener lis = x -> {
            final int req = nextReq++;
            // A placeholder entry is required: without it onActivityResult would find no callback
            // for this code and drop the checked array.
            pending.put(req, c -> { /* 多选由 checked 数组回传，不走单选 */ });
            Intent it = new Intent(this, PickActivity.class);
            it.putExtra("title", "随机池");
            it.putExtra("items", Config.FX_NAME);
            it.putExtra("multi", true);
            it.putExtra("checked", poolChecked());
            startActivityForResult(it, req);
        };
        r.setTag(R.id.fc_row_listener, lis);
        r.setOnClickListener(lis);
        return r;
    }

    /**
     * Example with 8 effects: an empty sel shows "all 8", and sel {1, 4} shows "2 selected".
     */
    private void updatePoolText() {
        if (poolValue == null) return;
        int n = Config.FX_KEY.length;
        poolValue.setText(cfg.sel.length == 0 ? "全部 " + n + " 种" : "已选 " + cfg.sel.length + " 种"); // 空 = 全
    }

    /**
     * An empty selection opens the picker with every box ticked, matching the rule that empty
     * means all.
     */
    private boolean[] poolChecked() {
        boolean[] c = new boolean[Config.FX_NAME.length];
        for (int i = 0; i < c.length; i++)
            c[i] = cfg.sel.length == 0 || cfg.isSelected(i);
        return c;
    }

    /**
     * TreeSet sorts and removes duplicates, so checked [T, F, T, F] becomes sel {0, 2}. All ticked
     * and none ticked are both stored as the empty array, meaning every effect takes part.
     */
    private void applyPool(boolean[] checked) {
        java.util.TreeSet<Integer> s = new java.util.TreeSet<>();
        for (int i = 0; i < checked.length; i++) if (checked[i]) s.add(i);
        // 全选/空选 → 存空 = 全参与
        if (s.isEmpty() || s.size() == checked.length) cfg.sel = new int[0];
        else { cfg.sel = new int[s.size()]; int k = 0; for (int x : s) cfg.sel[k++] = x; }
        updatePoolText();
        touch();
    }

    /**
     * Reverse of HAPTIC_MODE; an unknown mode shows index 0, the system key feedback.
     */
    private int hapticIndex() {
        for (int i = 0; i < HAPTIC_MODE.length; i++) if (HAPTIC_MODE[i] == cfg.hapticMode) return i;
        return 0;
    }

    /**
     * Greys the mode row when haptics are off. The parameter block is shown only for haptics on
     * with mode 0, the custom waveform.
     */
    private void updateHapticParams() {
        // 震动反馈行随「震动」开关整体变灰
        if (hapticModeRow != null) setRowEnabled(hapticModeRow, cfg.haptic);
        // 自调参数子区仅 haptic=on && mode=自定义波形 时显示
        if (hapticParamsView != null) hapticParamsView.setVisibility(
                cfg.haptic && cfg.hapticMode == 0 ? View.VISIBLE : View.GONE);
    }

    private void sendTest() {
        // pushNow runs first, so whatever it sends goes out before the TEST request to SystemUI.
        pushNow();
        ConfigIO.sendTo(this, ConfigIO.ACTION_TEST, ConfigIO.PKG_SYSUI, null);
        Toast.makeText(this, "已发送测试请求（约 1 秒内播放）", Toast.LENGTH_SHORT).show();
    }

}
