/*
 * Stand-in for the Settings home list (a host program no registry serves): a vertical list that
 * builds one child per adapter position. It calls its adapter as the host does, through
 * XposedBridge.callHooked, so hooks on the adapter take effect.
 */
package com.android.settings;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import de.robv.android.xposed.XposedBridge;

public class HeaderList extends LinearLayout {

    private HeaderAdapter adapter;
    private final java.util.Map<View, Integer> positions = new java.util.WeakHashMap<>();

    public HeaderList(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
    }

    public void setAdapter(HeaderAdapter a) { adapter = a; rebuild(); }

    public HeaderAdapter getAdapter() { return adapter; }

    public void setItemAnimator(Object animator) { }

    public int getChildAdapterPosition(View child) {
        Integer p = positions.get(child);
        return p == null ? -1 : p;
    }

    void rebuild() {
        removeAllViews();
        positions.clear();
        try {
            Class<?> c = HeaderAdapter.class;
            int n = (Integer) XposedBridge.callHooked(c.getDeclaredMethod("getItemCount"), adapter);
            for (int pos = 0; pos < n; pos++) {
                int type = (Integer) XposedBridge.callHooked(c.getDeclaredMethod("getItemViewType", int.class), adapter, pos);
                HeaderAdapter.Holder h = (HeaderAdapter.Holder) XposedBridge.callHooked(
                        c.getDeclaredMethod("onCreateViewHolder", android.view.ViewGroup.class, int.class), adapter, this, type);
                XposedBridge.callHooked(c.getDeclaredMethod("onBindViewHolder", HeaderAdapter.Holder.class, int.class),
                        adapter, h, pos);
                positions.put(h.itemView, pos);
                addView(h.itemView);
            }
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }
}
