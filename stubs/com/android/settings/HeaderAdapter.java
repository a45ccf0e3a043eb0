/*
 * Stand-in for the Settings home list's adapter (a host program no registry serves): one title
 * row per header, with the count, type, id, create and bind methods SettingsHook hooks.
 */
package com.android.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HeaderAdapter {

    public static class Holder {
        public final View itemView;
        Holder(View v) { itemView = v; }
    }

    private final HeaderList list;
    private final String[] titles;

    HeaderAdapter(HeaderList list, String[] titles) {
        this.list = list;
        this.titles = titles;
    }

    public int getItemCount() { return titles.length; }

    public int getItemViewType(int pos) { return 1; }

    public long getItemId(int pos) { return pos; }

    public Holder onCreateViewHolder(ViewGroup parent, int type) {
        LinearLayout row = new LinearLayout(parent.getContext());
        ImageView icon = new ImageView(parent.getContext());
        icon.setId(android.R.id.icon);
        row.addView(icon);
        TextView title = new TextView(parent.getContext());
        title.setId(android.R.id.title);
        row.addView(title);
        TextView summary = new TextView(parent.getContext());
        summary.setId(android.R.id.summary);
        row.addView(summary);
        return new Holder(row);
    }

    public void onBindViewHolder(Holder h, int pos) {
        ((TextView) h.itemView.findViewById(android.R.id.title)).setText(titles[pos]);
    }

    public void notifyDataSetChanged() { list.rebuild(); }

    /**
     * This stub ignores the position and rebuilds every row, whereas a RecyclerView adapter
     * reports only the one inserted item to its observers.
     */
    public void notifyItemInserted(int pos) { list.rebuild(); }
}
