/*
 * The settings switch: a rounded track with a thumb, accent-coloured when on. A tap flips the
 * checked state and reports it; setChecked sets it without reporting.
 */
package com.brivivik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.brivivik.R;

public class ToggleView extends View {

    public interface OnChange { void changed(boolean checked); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked;
    /** Thumb position, 0 = off side, 1 = on side. */
    private float pos;
    private OnChange onChange;

    public ToggleView(Context ctx) {
        super(ctx);
        setClickable(true);
        setOnClickListener(v -> {
            setChecked(!checked, true);
            if (onChange != null) onChange.changed(checked);
        });
    }

    public boolean isChecked() { return checked; }

    public void setOnChange(OnChange l) { onChange = l; }

    public void setChecked(boolean checked, boolean animate) {
        this.checked = checked;
        float to = checked ? 1f : 0f;
        if (animate && isAttachedToWindow()) {
            android.animation.ValueAnimator a = android.animation.ValueAnimator.ofFloat(pos, to);
            a.setDuration(150);
            a.addUpdateListener(x -> { pos = (Float) x.getAnimatedValue(); invalidate(); });
            a.start();
        } else {
            pos = to;
            invalidate();
        }
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        float r = h / 2f;
        track.set(0, 0, w, h);
        paint.setColor(getContext().getColor(checked ? R.color.fc_accent : R.color.fc_chevron));
        c.drawRoundRect(track, r, r, paint);
        paint.setColor(0xFFFFFFFF);
        float cx = r + (w - 2 * r) * pos;
        c.drawCircle(cx, r, r - h * 0.1f, paint);
    }
}
