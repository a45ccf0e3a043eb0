/*
 * Builds a parameter page with one navigation row per entry of Config.FX_NAME inside a single
 * card; tapping a row starts ParamActivity with that row's array index in the "fx" extra.
 */
package com.brivivik;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Parameter sub-page: one nav row per entry of Config.FX_NAME, each opening
 * ParamActivity for that index.
 */
public class FxListActivity extends PageActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(page());
    }

    private View page() {
        LinearLayout m = new LinearLayout(this);
        m.setOrientation(LinearLayout.VERTICAL);
        LinearLayout card = card();
        for (int i = 0; i < Config.FX_NAME.length; i++) {
            // The loop variable cannot be captured by the lambda, so each row gets its own
            // effectively final copy of the index.
            final int fx = i;
            card.addView(navRow(Config.FX_NAME[i],
                () -> startActivity(new Intent(this, ParamActivity.class)
                    .putExtra("fx", fx))));
        }
        m.addView(card);
        return pageShell("参数调节", m);
    }
}
