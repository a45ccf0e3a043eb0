/*
 * Parameters of one effect (extra fx, an index into Config.FX_NAME): one seek row per spec of
 * Config.Defs.of(fx), and a reset that puts that effect's defaults back.
 */
package com.brivivik;

import android.os.Bundle;
import android.widget.LinearLayout;

public class ParamActivity extends PageActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        int fx = getIntent().getIntExtra("fx", 0);
        if (fx < 0 || fx >= Config.FX_NAME.length) fx = 0;
        final int effect = fx;
        LinearLayout m = new LinearLayout(this);
        m.setOrientation(LinearLayout.VERTICAL);
        LinearLayout card = card();
        for (Config.Spec s : Config.Defs.of(fx)) card.addView(seekRow(s));
        m.addView(card);
        LinearLayout rst = card();
        rst.addView(actionRow("恢复此效果默认", () -> {
            cfg.resetEffect(effect);
            touch();
            recreate();
        }));
        m.addView(rst);
        setContentView(pageShell(Config.FX_NAME[fx], m));
    }
}
