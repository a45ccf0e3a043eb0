/*
 * Picker page. Single choice (extras title, items, sel): a tap returns RESULT_OK with "sel".
 * Multi choice (extra multi with checked): each row toggles, and 完成 returns RESULT_OK with
 * "checked". Back returns nothing, which leaves the setting as it was.
 */
package com.brivivik;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PickActivity extends PageActivity {

    private boolean multi;
    private boolean[] checked;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        String title = in.getStringExtra("title");
        String[] items = in.getStringArrayExtra("items");
        if (items == null) items = new String[0];
        multi = in.getBooleanExtra("multi", false);
        checked = in.getBooleanArrayExtra("checked");
        if (checked == null || checked.length != items.length) checked = new boolean[items.length];
        int sel = in.getIntExtra("sel", 0);
        LinearLayout card = card();
        for (int i = 0; i < items.length; i++) {
            final int idx = i;
            LinearLayout r = row();
            r.addView(texts(items[i], null), new LinearLayout.LayoutParams(0, -2, 1));
            TextView mark = new TextView(this);
            mark.setTextSize(16);
            mark.setTextColor(getColor(R.color.fc_accent));
            mark.setText(multi ? (checked[i] ? "✓" : "") : (i == sel ? "✓" : ""));
            r.addView(mark);
            r.setBackgroundResource(R.drawable.bg_row);
            r.setOnClickListener(v -> {
                if (multi) {
                    checked[idx] = !checked[idx];
                    mark.setText(checked[idx] ? "✓" : "");
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("sel", idx));
                    finish();
                }
            });
            card.addView(r);
        }
        setContentView(pageShell(title == null ? "" : title, card));
    }

    @Override protected View barAction() {
        if (!multi) return null;
        return barText("完成", () -> {
            setResult(RESULT_OK, new Intent().putExtra("checked", checked));
            finish();
        });
    }
}
