/*
 * Full-screen view that plays one Renderer over the captured frame. The clock starts when the view
 * is attached; each draw renders the frame at the elapsed time and asks for the next one, and
 * onEnd runs once when the renderer's duration has passed.
 */
package com.brivivik.fx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import com.brivivik.Config;

import java.util.Random;

public class EffectView extends View {

    private final Renderer renderer;
    private final Bitmap bitmap;
    private final Runnable onEnd;
    private long startAt = -1;
    private boolean ended;
    private final Runnable endTask = this::end;

    /** allowRandom: a real lock may draw from the random pool; a preview plays the chosen effect. */
    public EffectView(Context ctx, Bitmap bitmap, Config cfg, boolean allowRandom, Runnable onEnd) {
        super(ctx);
        this.bitmap = bitmap;
        this.onEnd = onEnd;
        Config c = cfg;
        if (allowRandom && cfg.randomEffect) {
            int[] pool = cfg.pool();
            c = cfg.copy();
            c.effect = pool[new Random().nextInt(pool.length)];
        }
        renderer = new Renderer(bitmap, c, ctx.getResources().getDisplayMetrics().density);
    }

    public long durationMs() { return Math.round(renderer.duration() * 1000f); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (startAt < 0) startAt = SystemClock.uptimeMillis();
        postDelayed(endTask, durationMs());
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(endTask);
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas c) {
        if (startAt < 0) startAt = SystemClock.uptimeMillis();
        float t = Math.min((SystemClock.uptimeMillis() - startAt) / 1000f, renderer.duration());
        int save = c.save();
        if (getWidth() > 0 && getHeight() > 0)
            c.scale(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        renderer.draw(c, t);
        c.restoreToCount(save);
        if (!ended) postInvalidateOnAnimation();
    }

    private void end() {
        if (ended) return;
        ended = true;
        if (onEnd != null) onEnd.run();
    }
}
