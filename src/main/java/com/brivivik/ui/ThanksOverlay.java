/*
 * The donate overlay: a dimmed layer over the page with a thank-you card; a tap anywhere closes it.
 */
package com.brivivik.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.R;

public final class ThanksOverlay {

    private ThanksOverlay() {}

    public static void show(Activity a) {
        final ViewGroup root = a.findViewById(android.R.id.content);
        if (root == null) return;
        float d = a.getResources().getDisplayMetrics().density;
        final FrameLayout dim = new FrameLayout(a);
        dim.setBackgroundColor(0x8C000000);
        dim.setClickable(true);
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        int p = Math.round(22 * d);
        card.setPadding(p, p, p, p);
        TextView title = new TextView(a);
        title.setText("感谢支持");
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(a.getColor(R.color.fc_text_primary));
        card.addView(title);
        TextView msg = new TextView(a);
        msg.setText("喜欢这个模块的话，分享给朋友就是最好的赞赏。\n点任意处关闭");
        msg.setTextSize(14);
        msg.setTextColor(a.getColor(R.color.fc_text_secondary));
        msg.setPadding(0, Math.round(12 * d), 0, 0);
        card.addView(msg);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        lp.leftMargin = lp.rightMargin = Math.round(24 * d);
        dim.addView(card, lp);
        dim.setOnClickListener(v -> root.removeView(dim));
        root.addView(dim, new FrameLayout.LayoutParams(-1, -1));
    }
}
