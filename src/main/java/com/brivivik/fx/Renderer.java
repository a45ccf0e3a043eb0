/*
 * Renders screen-fade effects from one snapshot Bitmap. The constructor seeds a random generator,
 * places an impact point and calls the effect's prep method, which fills parallel per-piece arrays
 * (source rect, start delay, duration, target, rotation) and sets duration. draw(c, t) clears to
 * black and dispatches on the same effect id. Most draw methods turn t into each piece's local
 * progress k, ease it through a Bezier or keyframe curve, and blit the piece's fixed source region
 * to a moved, rotated or scaled spot. The scratch objects srcR, dstF, bp, lp and mat are rewritten
 * by every blit. The static durationOf gives an estimate without an instance.
 */
package com.brivivik.fx;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brivivik.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * All effect logic lives here: prepare() builds the (randomised) animation state for one fade,
 * draw() renders a single frame at time t since the start of the fade.
 *
 * The snapshot Bitmap is only ever drawn/read here, never recycled, so the same prepared state can be
 * replayed.
 */
public final class Renderer {

    // effect ids as returned by Config.typeOf
    private static final int CRACK = 0, PIXEL = 1, SLICE = 2, GLITCH = 3, CRT = 4, FLIP = 5,
            VORTEX = 6, ASH = 7, SAND = 8, MELT = 9, WAVE = 10, TILE = 11, SWIRL = 12, PEEL = 13,
            FLICKER = 14, INK = 15, THANOS = 16;

    /**
     * Float pi, used by the wave phase; the other angle code uses Math.PI or the literal
     * 6.2831855f for a full turn.
     */
    private static final float PI = 3.1415927f;

    // bezier timing presets (x1,y1,x2,y2)
    private static final float[] LINEAR = {0, 0, 1, 1};
    /**
     * Each preset is x1,y1,x2,y2 of a cubic Bezier from (0,0) to (1,1), passed to timing(). LINEAR
     * is matched by reference there and returns its input unchanged.
     */
    private static final float[] EASE_IN = {.42f, 0, 1, 1};
    private static final float[] EASE_IN_OUT = {.42f, 0, .58f, 1};
    private static final float[] C_CRACK_DRAW = {.08f, .72f, .28f, 1};
    private static final float[] C_CRACK_POS = {.33f, 0, .78f, .30f};
    private static final float[] C_SLICE_POS = {.42f, 0, .85f, .30f};
    private static final float[] C_CRT = {.55f, 0, .85f, .35f};
    private static final float[] C_FLIP = {.50f, 0, .75f, .35f};
    private static final float[] C_VORTEX = {.55f, 0, .85f, .35f};
    private static final float[] C_SAND = {.35f, 0, .72f, .35f};
    private static final float[] C_MELT_POS = {.45f, .05f, .85f, .45f};
    private static final float[] C_TILE_POS = {.35f, 0, .75f, .35f};
    private static final float[] C_PEEL = {.45f, 0, .85f, .40f};
    private static final float[] C_INK_SCALE = {.35f, 0, .75f, .35f};
    /**
     * The A_xx arrays are keyframe times for kf(), always paired with V_ON_OFF. Opacity holds 1 up
     * to the middle key and then falls linearly to 0 at 1. Example: kf(A_80, V_ON_OFF, 0.9) is in
     * the .8–1 segment at fraction 0.5, giving lerp(1, 0, 0.5) = 0.5.
     */
    private static final float[] A_80 = {0, .8f, 1};
    private static final float[] A_75 = {0, .75f, 1};
    private static final float[] A_72 = {0, .72f, 1};
    private static final float[] A_70 = {0, .7f, 1};
    private static final float[] A_65 = {0, .65f, 1};
    private static final float[] A_62 = {0, .62f, 1};
    private static final float[] A_55 = {0, .55f, 1};
    /**
     * Opacity values for the A_xx key arrays: full, full, then gone.
     */
    private static final float[] V_ON_OFF = {1, 1, 0};

    /**
     * Snapshot that every blit reads from. W and H are its size, read once in the constructor, and
     * all piece geometry is in these bitmap pixels.
     */
    private final Bitmap bmp;
    private final Config cfg;
    private final int W, H, type;
    /**
     * px() multiplies CSS-style sizes by this. The constructor uses 2.75 when the given scale is
     * zero or negative.
     */
    private final float scale;            // resolution scale
    /**
     * Seeded once in the constructor. computeImpact and the prep method then draw from it in a
     * fixed order, so that order fixes the layout for a given seed.
     */
    private final Rnd rnd = new Rnd();
    /**
     * bp draws every bitmap region, and each blit sets its alpha first. lp draws crack lines and
     * flash rectangles; drawCrackLines switches it to STROKE and back to FILL.
     */
    private final Paint bp = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * srcR, dstF and mat are scratch values overwritten by each blit helper call, so they hold
     * nothing between calls.
     */
    private final Rect srcR = new Rect();
    private final RectF dstF = new RectF();
    private final Matrix mat = new Matrix();
    private final Camera cam = new Camera();
    private final float[] mvals = new float[9];

    /**
     * Replaced by prepare() with the prepared end time plus a margin, and raised to at least 0.1.
     */
    private float duration = 0.5f;
    /**
     * ix,iy is the impact point. maxR is its distance to the farthest screen corner, at least 1,
     * and several effects divide distances by it to get a 0..1 spread.
     */
    private float ix, iy, maxR;

    // crack
    private Path crackPath;
    /**
     * crackLen is crackPath's total length, at least 1, used to cut the growing prefix. The crack
     * lines fade out over crackFadeDur starting at crackFadeStart.
     */
    private float crackLen, crackFadeStart, crackFadeDur;
    private int nShard;
    /**
     * Each entry is a shard's padded crop box x0,y0,x1,y1 plus its centre. shardPath at the same
     * index holds the outline in coordinates relative to that centre.
     */
    private final List<float[]> shardBox = new ArrayList<>();   // x0,y0,x1,y1,cx,cy
    private final List<Path> shardPath = new ArrayList<>();
    /**
     * Per-shard arrays indexed like shardBox, each of length nShard.
     */
    private float[] shDist, shFall, shSwirl, shRot, shDelay, shDur, shToX, shToY, shEndRot, shEndScale;
    /**
     * Until this time drawCrack paints the whole snapshot behind the shards.
     */
    private float fallStart;

    // pixel
    private int pxN;
    private float[] pxX, pxY, pxW, pxH, pxDelay, pxDur, pxToX, pxToY;
    /**
     * End scale shared by all pixel cells.
     */
    private float pxEndScale;

    // slice
    private int slN;
    /**
     * slDir is -1 for even strips and +1 for odd ones, giving the side each strip leaves by.
     */
    private float[] slX, slY, slW, slH, slDelay, slDur, slToX, slRot, slDir;

    // glitch
    private int glN, glSteps;
    /**
     * glJumpSpan is the time over which each strip's jump table is played; past it the last entry
     * holds.
     */
    private float glTime, glJumpSpan;
    private float[] glX, glY, glW, glH, glBegin;
    /**
     * glJumpX[i] and glJumpY[i] hold glSteps offsets for strip i, mostly random jumps and some
     * zeros.
     */
    private float[][] glJumpX, glJumpY;

    // flip
    private int flN;
    /**
     * Perspective distance D for blitPerspectiveY; smaller values give stronger foreshortening.
     */
    private float flPersp;
    private float[] flX, flY, flW, flH, flDelay, flDur, flTheta;

    // vortex
    private int voN;
    private float[] voX, voY, voW, voH, voToX, voToY, voEndRot, voDelay, voDur;

    // ash
    private int asN;
    private float[] asX, asY, asW, asH, asDelay, asDur, asRot, asEndX, asEndY, asMidX, asMidY;

    // sand
    private int saN;
    private float[] saX, saY, saW, saH, saDelay, saDur, saDx, saDy, saRot;
    private float saFlashDur;

    // melt
    private int meN;
    private float[] meX, meY, meW, meH, meDelay, meDur, meToX, meRot, meToY;

    // wave
    private int wvN, wvSteps = 22;
    private float wvTime;
    private float[] wvX, wvY, wvW, wvH;
    /**
     * Per-row horizontal offsets sampled at j / wvSteps of the animation, read with kfIndex.
     */
    private float[][] wvX2;

    // tiles
    private int tiN;
    private float[] tiX, tiY, tiW, tiH, tiDelay, tiDur, tiToX, tiToY, tiRot;

    // swirl
    private int swN, swSteps = 12;
    private float[] swX, swY, swW, swH, swDelay, swDur, swDelta;
    /**
     * Screen positions along each cell's spiral, read with kfIndex at the cell's local progress.
     */
    private float[][] swPathX, swPathY;

    // peel
    private int peN;
    private float[] peX, peY, peW, peH, peDelay, peDur, peDx, peDy, peRot;

    // flicker
    private float fkT;
    /**
     * fkTimes/fkVals are the opacity keyframes built by prepareFlicker. fkJitter is a 5-sample
     * horizontal shake table.
     */
    private float[] fkTimes, fkVals, fkJitter;

    // ink
    private int inN;
    private float[] inX, inY, inW, inH, inDelay, inDur, inGrow;
    /**
     * Four path points per ink cell: its start and three points rising above it.
     */
    private float[][] inPX, inPY;

    // thanos
    private int thN;
    /**
     * thLife is how long one cell takes to dissolve once started. thMaxR is half the largest cell
     * side, used as the off-screen margin.
     */
    private float thLife, thMaxR;
    /**
     * Per-cell start time and two drift vectors: wind grows linearly with progress and curve grows
     * with its square.
     */
    private float[] thX, thY, thW, thH, thStart, thWindX, thWindY, thCurveX, thCurveY;
    // scanline run-merge state (rebuilt per frame in drawThanos)
    private float thRunL, thRunT, thRunR, thRunB;
    /**
     * Bounds of the currently open run of unstarted cells, and whether one is open.
     */
    private boolean thRunOn;

    // cell count and side of the last generated grid
    int gridCells;
    /**
     * Written by cellRects, prepPixel, prepSand and prepTiles. prepThanos reads gridSide back as
     * the grid side just built.
     */
    float gridSide;

    /**
     * Order matters: the seed must come before computeImpact, and prepare() needs ix, iy and maxR
     * set. All random layout is fixed here, so later draw calls only replay it.
     */
    public Renderer(Bitmap bmp, Config cfg, float scale) {
        this.bmp = bmp;
        this.cfg = cfg;
        this.W = bmp.getWidth();
        this.H = bmp.getHeight();
        // A zero or negative scale falls back to 2.75.
        this.scale = scale <= 0 ? 2.75f : scale;
        this.type = Config.typeOf(cfg.effect);
        // Seeded from the clock, so two renderers for the same config get different layouts. One
        // instance replays identically.
        rnd.seed(System.nanoTime());
        // impact point defaults to centre; computeImpact() may move it
        ix = W / 2f; iy = H / 2f;
        computeImpact();
        prepare();
    }

    /**
     * Valid as soon as the constructor returns. Callers can run t from 0 to this value.
     */
    public float duration() { return duration; }

    // ---------------- math helpers ----------------

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Cubic Bezier coordinate with endpoints fixed at 0 and 1, so only the two control values
     * matter. bezY is the same formula for y.
     */
    private static float bezX(float t, float x1, float x2) {
        float u = 1 - t;
        return 3 * u * u * t * x1 + 3 * u * t * t * x2 + t * t * t;
    }
    private static float bezY(float t, float y1, float y2) {
        float u = 1 - t;
        return 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t;
    }

    /** CSS cubic-bezier(x1,y1,x2,y2) timing. */
    private static float timing(float tx, float[] c) {
        // Inputs outside 0..1 clamp to the curve's end values.
        if (tx <= 0) return 0; if (tx >= 1) return 1;
        if (c == LINEAR) return tx;
        float x1 = c[0], y1 = c[1], x2 = c[2], y2 = c[3];
        float lo = 0, hi = 1, t = tx;
        // At most 22 halvings bring the bracket to about 2^-22; the loop stops early once x is
        // within 1e-5 of tx.
        for (int i = 0; i < 22; i++) {
            float x = bezX(t, x1, x2);
            if (Math.abs(x - tx) < 1e-5f) break;
            if (x < tx) lo = t; else hi = t;
            t = (lo + hi) * 0.5f;
        }
        return bezY(t, y1, y2);
    }

    /** piecewise-linear keyframes; keys ascending in 0..1. */
    private static float kf(float[] keys, float[] vals, float t) {
        if (t <= keys[0]) return vals[0];
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i]) {
                float seg = keys[i] - keys[i - 1];
                // Two equal keys give a zero-length segment; it jumps straight to the later value
                // instead of dividing by zero.
                float k = seg > 0 ? (t - keys[i - 1]) / seg : 1;
                return lerp(vals[i - 1], vals[i], k);
            }
        }
        // t past the last key holds the last value.
        return vals[vals.length - 1];
    }

    /**
     * Converts a CSS-style size to bitmap pixels, e.g. px(9) at scale 2.75 is 24.75.
     */
    private float px(float css) { return css * scale; }

    /**
     * Maps opacity 0..1 to a Paint alpha by truncation and clamping, e.g. 0.5 gives 127 and 1.2
     * gives 255.
     */
    private static int toAlpha(float op) { int a = (int) (op * 255); return a < 0 ? 0 : (a > 255 ? 255 : a); }

    // ---------------- polygon buffers ----------------

    private static final int MAX_VERTS = 320;
    /** Reusable float-pair polygon buffer, pre-sized to MAX_VERTS vertices. */
    private static final class Poly {
        /**
         * Vertices are stored x,y interleaved; count is the number in use, and at most MAX_VERTS
         * fit.
         */
        final float[] points = new float[MAX_VERTS * 2];
        int count;

        /**
         * Shoelace formula, taking the absolute value so winding order does not matter; fewer than
         * 3 vertices give 0.
         */
        float area() {
            if (count < 3) return 0; float a = 0;
            for (int i = 0; i < count; i++) {
                int j = (i + 1) % count;
                a += points[2 * i] * points[2 * j + 1] - points[2 * j] * points[2 * i + 1];
            }
            return Math.abs(a) * 0.5f;
        }
    }

    /** Clip poly to the half-plane on a's side of the perpendicular bisector of a-b (Sutherland-Hodgman). */
    private static void clipBisector(Poly poly, float ax, float ay, float bx, float by, Poly out) {
        float dx = bx - ax, dy = by - ay, cx = (ax + bx) * 0.5f, cy = (ay + by) * 0.5f;
        out.count = 0;
        int n = poly.count; if (n < 3) return;
        // The walk starts from the last vertex, so the closing edge back to vertex 0 is tested
        // too.
        float pux = poly.points[2 * (n - 1)], puy = poly.points[2 * (n - 1) + 1];
        float pu = (pux - cx) * dx + (puy - cy) * dy; boolean pin = pu <= 0;
        for (int i = 0; i < n; i++) {
            float px = poly.points[2 * i], py = poly.points[2 * i + 1];
            float d = (px - cx) * dx + (py - cy) * dy; boolean in = d <= 0;
            // When an edge crosses the bisector, t = pu / (pu - d) places the crossing where the
            // signed value is zero. Example: pu = 4, d = -2 gives t = 2/3 along the edge.
            if (in != pin) { float t = pu / (pu - d); if (out.count < MAX_VERTS) { out.points[2 * out.count] = pux + (px - pux) * t; out.points[2 * out.count++ + 1] = puy + (py - puy) * t; } }
            // Inside vertices are kept after any crossing point. Output past MAX_VERTS vertices is
            // dropped rather than overflowing the buffer.
            if (in) if (out.count < MAX_VERTS) { out.points[2 * out.count] = px; out.points[2 * out.count++ + 1] = py; }
            pin = in; pu = d; pux = px; puy = py;
        }
    }

    /**
     * Moves the impact point according to cfg.zone and recomputes maxR. Zones 2 and 3 and the
     * default pick positions at random, so this consumes generator values before prepare().
     */
    private void computeImpact() {
        float x = ix, y = iy;
        float w = W, h = H;
        // 1 is the centre; 2 and 3 are random x in the middle 30% at 20% or 74% height; 4 to 7 are
        // fixed left/right points at those heights; anything else is random in a central box.
        switch (cfg.zone) {
            case 1: x = w * 0.5f; y = h * 0.5f; break;
            case 2: x = rnd.range(w * 0.35f, w * 0.65f); y = h * 0.20f; break;
            case 3: x = rnd.range(w * 0.35f, w * 0.65f); y = h * 0.74f; break;
            case 4: x = w * 0.20f; y = h * 0.20f; break;
            case 5: x = w * 0.80f; y = h * 0.20f; break;
            case 6: x = w * 0.20f; y = h * 0.74f; break;
            case 7: x = w * 0.80f; y = h * 0.74f; break;
            default: x = rnd.range(w * 0.32f, w * 0.68f); y = rnd.range(h * 0.30f, h * 0.60f); break;
        }
        ix = x; iy = y;
        // distance from the impact point to the farthest corner
        float d = (float) Math.hypot(Math.max(ix, W - ix), Math.max(iy, H - iy));
        maxR = d < 1 ? 1 : d;
    }

    // ---------------- bitmap blit helpers ----------------

    private boolean clipToScreen(RectF r) {
        if (r.left < 0) r.left = 0;
        if (r.top < 0) r.top = 0;
        if (r.right > W) r.right = W;
        if (r.bottom > H) r.bottom = H;
        return r.width() >= 1 && r.height() >= 1;
    }

    /**
     * Square cells covering the screen: side at least sizeRaw (scaled), grown until the grid has at
     * most maxCells cells. Records the cell count and side in gridCells/gridSide.
     */
    private List<RectF> cellRects(float sizeRaw, int maxCells) {
        int budget = Math.max(1, maxCells);
        float side = Math.max(px(2f), px(sizeRaw));
        float areaSide = (float) Math.sqrt((double) W * H / budget);
        if (side < areaSide) side = areaSide;
        // Grows the side by half a CSS pixel per step, for at most 800 steps, until
        // ceil(W/side)·ceil(H/side) fits the budget.
        for (int n = 0; n < 800 && !((float) Math.ceil(W / side) * (float) Math.ceil(H / side) <= budget); n++) side += px(0.5f);
        int cols = (int) Math.ceil(W / side), rows = (int) Math.ceil(H / side);
        List<RectF> rects = new ArrayList<>(Math.max(16, cols * rows));
        for (int j = 0; j < rows; j++)
            for (int i = 0; i < cols; i++) {
                float x = i * side, y = j * side;
                // The extra 0.5 px makes neighbouring cells overlap, so scaled or moved cells
                // leave no hairline gaps; clipToScreen trims the last row and column.
                RectF r = new RectF(x, y, x + side + 0.5f, y + side + 0.5f);
                if (clipToScreen(r)) rects.add(r);
            }
        gridCells = rects.size(); gridSide = side;
        return rects;
    }

    /** Draw a source region centred at (cx,cy), rotated by rad and scaled by (sx,sy). */
    private void blit(Canvas c, float cx, float cy, float w, float h, float rad, float sx, float sy,
                      int alpha, float sl, float st, float sr, float sb) {
        if (alpha <= 0 || Math.abs(sx) < 1e-4f || Math.abs(sy) < 1e-4f) return;
        c.save();
        c.translate(cx, cy);
        if (rad != 0) c.rotate((float) Math.toDegrees(rad));
        if (sx != 1 || sy != 1) c.scale(sx, sy);
        srcR.set(Math.round(sl), Math.round(st), Math.round(sr), Math.round(sb));
        dstF.set(-w / 2f, -h / 2f, w / 2f, h / 2f);
        bp.setAlpha(alpha);
        c.drawBitmap(bmp, srcR, dstF, bp);
        c.restore();
    }

    /**
     * Draws a source region into an axis-aligned destination without any canvas transform. Zero
     * alpha or a non-positive size is skipped.
     */
    private void blitAbs(Canvas c, float l, float t, float w, float h, int alpha, float sl, float st, float sr, float sb) {
        if (alpha <= 0 || w <= 0 || h <= 0) return;
        srcR.set(Math.round(sl), Math.round(st), Math.round(sr), Math.round(sb));
        dstF.set(l, t, l + w, t + h);
        bp.setAlpha(alpha);
        c.drawBitmap(bmp, srcR, dstF, bp);
    }

    /** Clip drawing to a local-space path, then draw an image region centered at (cx,cy). */
    private void blitMasked(Canvas c, Path clip, float w, float h, float cx, float cy, float rad,
                            float s, int alpha, float sl, float st, float sr, float sb) {
        if (alpha <= 0) return;
        c.save();
        c.translate(cx, cy);
        if (rad != 0) c.rotate((float) Math.toDegrees(rad));
        if (s != 1) c.scale(s, s);
        c.clipPath(clip);
        srcR.set(Math.round(sl), Math.round(st), Math.round(sr), Math.round(sb));
        dstF.set(-w / 2f, -h / 2f, w / 2f, h / 2f);
        bp.setAlpha(alpha);
        c.drawBitmap(bmp, srcR, dstF, bp);
        c.restore();
    }

    /**
     * 3D Y-axis rotation with perspective:
     * project the 4 corners by  x' = x*cos/(1 - x*sin/D), y' = y/(1 - x*sin/D)
     * then map the rect onto the quad and draw through it.
     */
    private boolean blitPerspectiveY(Canvas c, float cx, float cy, float w, float h, float theta,
                                     float persp, int alpha, float sl, float st, float sr, float sb) {
        float ct = (float) Math.cos(theta), stn = (float) Math.sin(theta);
        // When cos(theta) is under 0.02 the strip is almost edge-on and would collapse to a line.
        if (Math.abs(ct) < 0.02f) return false;   // edge-on, nothing visible
        float hw = w / 2, hh = h / 2;
        float[] src = {-hw, -hh, hw, -hh, hw, hh, -hw, hh};
        float[] dst = new float[8];
        for (int i = 0; i < 4; i++) {
            float x = src[2 * i], y = src[2 * i + 1];
            float denom = 1f - (x * stn) / persp;
            // Clamps the denominator so a corner swinging toward the viewer cannot flip sign or
            // blow up.
            if (denom < 0.05f) denom = 0.05f;
            dst[2 * i] = (x * ct) / denom;
            dst[2 * i + 1] = y / denom;
        }
        mat.reset();
        // Fails for a degenerate quad; nothing is drawn then.
        if (!mat.setPolyToPoly(src, 0, dst, 0, 4)) return false;
        mat.postTranslate(cx, cy);
        srcR.set(Math.round(sl), Math.round(st), Math.round(sr), Math.round(sb));
        dstF.set(-hw, -hh, hw, hh);
        bp.setAlpha(alpha);
        c.save();
        c.concat(mat);
        c.drawBitmap(bmp, srcR, dstF, bp);
        c.restore();
        return true;
    }

    /** Build the animation state for this effect. */
    private void prepare() {
        switch (type) {
            case PIXEL:   prepPixel();   break;
            case SLICE:   prepSlice();   break;
            case GLITCH:  prepGlitch();  break;
            // CRT keeps no per-piece state; drawCrt computes everything from t and the config.
            case CRT:     duration = cfg.f("crtTime") + 0.02f; break;
            case FLIP:    prepFlip();    break;
            case VORTEX:  prepVortex();  break;
            case ASH:     prepAsh();     break;
            case SAND:    prepSand();    break;
            case MELT:    prepMelt();    break;
            case WAVE:    prepWave();    break;
            case TILE:    prepTiles();   break;
            case SWIRL:   prepSwirl();   break;
            case PEEL:    prepPeel();    break;
            case FLICKER: prepareFlicker(); break;
            case INK:     prepInk();     break;
            case THANOS:  prepThanos();  break;
            case CRACK:
            default:      prepCrack();   break;
        }
        // Very short configured times still give at least a tenth of a second.
        if (duration < 0.1f) duration = 0.1f;   // minimum fade length
    }

    /** Draw one frame at time t. */
    public void draw(Canvas c, float t) {
        c.drawColor(Color.BLACK);
        if (bmp == null || bmp.isRecycled()) return;
        switch (type) {
            case PIXEL:   drawPixel(c, t);   break;
            case SLICE:   drawSlice(c, t);   break;
            case GLITCH:  drawGlitch(c, t);  break;
            case CRT:     drawCrt(c, t);     break;
            case FLIP:    drawFlip(c, t);    break;
            case VORTEX:  drawVortex(c, t);  break;
            case ASH:     drawAsh(c, t);     break;
            case SAND:    drawSand(c, t);    break;
            case MELT:    drawMelt(c, t);    break;
            case WAVE:    drawWave(c, t);    break;
            case TILE:    drawTiles(c, t);   break;
            case SWIRL:   drawSwirl(c, t);   break;
            case PEEL:    drawPeel(c, t);    break;
            case FLICKER: drawFlicker(c, t); break;
            case INK:     drawInk(c, t);     break;
            case THANOS:  drawThanos(c, t);  break;
            case CRACK:
            default:      drawCrack(c, t);   break;
        }
    }

    // ================================================================ CRACK

    private void prepCrack() {
        // Rays are clamped to 4..20 and rings to 3..10.
        final int rays = Math.max(4, Math.min(20, cfg.i("rays")));
        final int rings = Math.max(3, Math.min(10, cfg.i("rings")));
        final float TIME = cfg.f("crackTime");
        final float FALL = cfg.f("fallTime");
        final float G = cfg.f("gravity");

        // ---- 1) Voronoi sites: impact point, jittered rays/rings, far points, random points ----
        final float[] pr = new float[220], pc = new float[220];
        int n = 0;
        pr[n] = ix; pc[n] = iy; n++;

        final float ANG = 6.2831855f / rays;
        for (int k = 0; k < rays; k++) {
            // Each ray's base angle is jittered by up to ±30% of the angle between rays.
            final float base = k * ANG + rnd.range(-0.30f, 0.30f) * ANG;
            for (int ring = 0; ring < rings && n < 220; ring++) {
                final float fr = (ring + rnd.range(0.15f, 0.95f)) / rings;
                // The ring fraction is raised to 1.18, which pulls rings toward the impact (0.5
                // becomes about 0.44), then scaled randomly by 0.55–1.12.
                float rr = maxR * (float) Math.pow(fr, 1.18) * rnd.range(0.55f, 1.12f);
                float ang = base + rnd.range(-0.46f, 0.46f) * ANG;
                pr[n] = ix + (float) Math.cos(ang) * rr;
                pc[n] = iy + (float) Math.sin(ang) * rr;
                n++;
                // A 32% chance of a second nearby site splits some cells further.
                if (rnd.unit() < 0.32f && n < 220) {
                    float rr2 = rr * rnd.range(0.70f, 1.30f);
                    float ang2 = ang + rnd.range(-0.55f, 0.55f) * ANG;
                    pr[n] = ix + (float) Math.cos(ang2) * rr2;
                    pc[n] = iy + (float) Math.sin(ang2) * rr2;
                    n++;
                }
            }
        }
        // Sites 1.1–1.7 × maxR away, possibly off screen, bound the outermost cells so the screen
        // edges are covered by large shards.
        final int farN = Math.max(3, rays / 2);
        for (int k = 0; k < farN && n < 220; k++) {
            float ang = rnd.unit() * 6.2831855f;
            float rr = maxR * rnd.range(1.10f, 1.70f);
            pr[n] = ix + (float) Math.cos(ang) * rr;
            pc[n] = iy + (float) Math.sin(ang) * rr;
            n++;
        }
        // Four uniformly random sites break up the radial pattern.
        for (int k = 0; k < 4 && n < 220; k++) { pr[n] = rnd.range(0, W); pc[n] = rnd.range(0, H); n++; }

        // ---- 2) clip the screen rect by perpendicular bisectors to get each site's cell (double buffer) ----
        Poly cur = new Poly(), tmp = new Poly();
        final List<float[]> cellPolys = new ArrayList<>();
        final List<float[]> segs = new ArrayList<>();
        final List<String> segKeys = new ArrayList<>();

        // Each cell is clipped against every other site, so the work grows with the square of the
        // site count, up to 220².
        for (int i = 0; i < n; i++) {
            cur.count = 4;
            cur.points[0] = 0; cur.points[1] = 0;
            cur.points[2] = W; cur.points[3] = 0;
            cur.points[4] = W; cur.points[5] = H;
            cur.points[6] = 0; cur.points[7] = H;
            // Set when clipping empties the cell, so that site gives no shard.
            boolean dummy2 = false;
            for (int j = 0; j < n; j++) {
                if (j == i) continue;
                clipBisector(cur, pr[i], pc[i], pr[j], pc[j], tmp);
                Poly sw = cur; cur = tmp; tmp = sw;
                if (cur.count < 3) { dummy2 = true; break; }
            }
            // Cells smaller than 5 px² are dropped; they would be too small to see.
            if (dummy2 || cur.area() < 5.0f) continue;
            final float[] mt = new float[cur.count * 2];
            System.arraycopy(cur.points, 0, mt, 0, mt.length);
            cellPolys.add(mt);
            // collect inner edges once each (screen-border edges are skipped)
            for (int k = 0; k < cur.count; k++) {
                float ax = cur.points[2 * k], ay = cur.points[2 * k + 1];
                int k2 = (k + 1) % cur.count;
                float bx = cur.points[2 * k2], by = cur.points[2 * k2 + 1];
                // Near-zero edges left by clipping are skipped.
                if (Math.abs(ax - bx) < 0.6f && Math.abs(ay - by) < 0.6f) continue;
                // An edge with both ends within 0.8 px of the same screen side lies on the border
                // and is not a crack; one running from side to side crosses the screen.
                boolean onLeft = Math.abs(ax) < 0.8f && Math.abs(bx) < 0.8f, onTop = Math.abs(ay) < 0.8f && Math.abs(by) < 0.8f;
                boolean onRight = Math.abs(ax - W) < 0.8f && Math.abs(bx - W) < 0.8f, onBottom = Math.abs(ay - H) < 0.8f && Math.abs(by - H) < 0.8f;
                if (onLeft || onTop || onRight || onBottom) continue;
                // Endpoints are rounded to half pixels and ordered, so the edge two neighbouring
                // cells share gives the same key from both sides and is stored once.
                long ka = Math.round(ax * 2), kb = Math.round(ay * 2), kc = Math.round(bx * 2), kd = Math.round(by * 2);
                String key = (ka < kc || (ka == kc && kb < kd)) ? ka + "," + kb + "|" + kc + "," + kd : kc + "," + kd + "|" + ka + "," + kb;
                if (segKeys.contains(key)) continue;
                segKeys.add(key);
                float mx = (ax + bx) / 2, my = (ay + by) / 2;
                // The fifth value is the distance from the edge's midpoint to the impact point,
                // used as the sort key.
                segs.add(new float[]{ax, ay, bx, by, (float) Math.hypot(mx - ix, my - iy)});
            }
        }

        // ---- 3) sort by distance from the impact point and build the crack path ----
        segs.sort((a, b) -> Float.compare(a[4], b[4]));
        // Without crackLines, crackPath stays null and drawCrack draws only shards.
        if (cfg.b("crackLines")) {
            final Path cp = new Path();
            for (float[] s : segs) { cp.moveTo(s[0], s[1]); cp.lineTo(s[2], s[3]); }
            crackPath = cp; crackLen = new PathMeasure(cp, false).getLength(); if (crackLen < 1) crackLen = 1;
        }

        // ---- 4) build shard geometry: crop rect + polygon centred on the rect ----
        for (float[] mt : cellPolys) {
            // Bounding box of the cell, which becomes the shard's source crop.
            float minx = Float.MAX_VALUE, miny = Float.MAX_VALUE, maxx = -Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
            for (int k = 0; k < mt.length; k += 2) {
                if (mt[k] < minx) minx = mt[k]; if (mt[k] > maxx) maxx = mt[k];
                if (mt[k + 1] < miny) miny = mt[k + 1]; if (mt[k + 1] > maxy) maxy = mt[k + 1];
            }
            // Padded by 1 px for the outward growth below, then clamped to the bitmap.
            minx -= 1; miny -= 1; maxx += 1; maxy += 1;
            if (minx < 0) minx = 0; if (miny < 0) miny = 0; if (maxx > W) maxx = W; if (maxy > H) maxy = H;
            float w = maxx - minx, hh = maxy - miny;
            if (w < 1 || hh < 1) continue;
            final int pl = mt.length / 2;
            // centroid
            float cx = 0, cy = 0;
            // Plain mean of the vertices, used only as the centre to push vertices away from.
            for (int k = 0; k < mt.length; k += 2) { cx += mt[k]; cy += mt[k + 1]; }
            cx /= pl; cy /= pl;
            // grow outward 0.6px so neighbouring shards overlap
            final float SHR = 0.6f;
            Path path = new Path();
            for (int k = 0; k < mt.length; k += 2) {
                float x = mt[k], y = mt[k + 1];
                float dx = x - cx, dy = y - cy, dd = (float) Math.hypot(dx, dy);
                // Each vertex moves 0.6 px away from the centre; a vertex at the centre stays put.
                if (dd > 0.001f) { x += dx / dd * SHR; y += dy / dd * SHR; }
                // Shifted so the crop box centre is the origin, as blitMasked expects.
                x = x - minx - w / 2; y = y - miny - hh / 2;
                if (k == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            shardBox.add(new float[]{minx, miny, maxx, maxy, minx + w / 2, miny + hh / 2});
            shardPath.add(path);
        }
        nShard = shardBox.size();

        // ---- 5) per-shard fall params ----
        shDist = new float[nShard]; shFall = new float[nShard]; shSwirl = new float[nShard];
        shRot = new float[nShard]; shDelay = new float[nShard]; shDur = new float[nShard];
        shToX = new float[nShard]; shToY = new float[nShard];
        shEndRot = new float[nShard]; shEndScale = new float[nShard];
        float maxEnd = 0;
        // dist is the shard centre's distance from the impact, normalised to 0..1 by maxR.
        for (int i = 0; i < nShard; i++) {
            float cx = shardBox.get(i)[4], cy = shardBox.get(i)[5];
            float dist = Math.min(1f, (float) Math.hypot(cx - ix, cy - iy) / Math.max(1, maxR));
            float fall = rnd.unit();
            float drift = rnd.unit(), spin = rnd.unit() - 0.5f, dly = rnd.unit();
            float dx = cx - ix, dy = cy - iy, dd = (float) Math.hypot(dx, dy), dirX;
            // A shard centred within 1 px of the impact has no direction, so it gets a random
            // horizontal component.
            if (dd < 1) { double q = rnd.range(0, 6.2831855f); dirX = (float) Math.cos(q); } else dirX = dx / dd;
            // Horizontal drift away from the impact of 5–27% of W, plus a random ±2.5% of W.
            shToX[i] = cx + (dirX * W * (0.22f * drift + 0.05f) + (drift - 0.5f) * W * 0.05f);
            // Example: H = 2000, cy = 1000, gravity 1, fall 0.5: (1000 + 600) × 1.03 = 1648, so
            // the centre ends at 2648, below the screen.
            shToY[i] = cy + ((H - cy) + H * 0.3f) * (G * (0.78f + fall * 0.5f));
            shDist[i] = dist; shFall[i] = fall;
            // Signed end rotation in radians; shards farther from the impact spin more.
            shEndRot[i] = spin * 2f * (0.28f + dist * 0.85f);
            shEndScale[i] = 1f - fall * 0.10f;   // keyframe: scale 1 -> 0.90
            // Every shard starts after 55% of crackTime; far shards wait up to 0.07 s more, plus
            // up to 0.04 s at random.
            shDelay[i] = TIME * 0.55f + dist * 0.07f + dly * 0.04f;
            // randomised fall duration, shorter for shards far from the impact
            float dur = FALL * (0.82f + fall * 0.36f);
            dur *= (1f - 0.16f * dist);
            shDur[i] = Math.max(0.1f, dur);
            float end = shDelay[i] + shDur[i];
            if (end > maxEnd) maxEnd = end;
        }
        // At least 0.045 s, so the backdrop shows for a frame or two even with a tiny crackTime.
        fallStart = Math.max(0.045f, TIME * 0.55f);
        crackFadeStart = fallStart + 0.02f;
        crackFadeDur = Math.max(0.12f, FALL * 0.58f);
        // With no shards the fade lasts 0.3 s; otherwise it ends just after the last shard
        // finishes.
        duration = nShard == 0 ? 0.3f : maxEnd + 0.02f;
    }

    /**
     * Draws the whole snapshot until fallStart, the glow and core crack lines, then each shard not
     * yet finished.
     */
    private void drawCrack(Canvas c, float t) {
        final float TIME = cfg.f("crackTime");

        // full image until the shards start falling
        if (t < fallStart) {
            srcR.set(Math.round(0), Math.round(0), Math.round(W), Math.round(H));
            dstF.set(0, 0, W, H);
            bp.setAlpha(255);
            c.drawBitmap(bmp, srcR, dstF, bp);
        }

        if (crackPath != null) {
            // The core line starts 12 ms in and completes at crackTime; the glow finishes at 1.12
            // × crackTime, so it trails the core.
            float crackNorm = clamp01((t - 0.012f) / Math.max(0.01f, TIME));
            float glowNorm = clamp01(t / Math.max(0.01f, TIME * 1.12f));
            // After crackFadeStart the lines fade with ease-in over crackFadeDur: 1 at the start,
            // 0 at the end.
            float fade = t <= crackFadeStart ? 1f : 1f - timing(clamp01((t - crackFadeStart) / crackFadeDur), EASE_IN);
            // Glow is drawn first so the thin core line sits on top of it.
            drawCrackLines(c, glowNorm, fade, true);
            drawCrackLines(c, crackNorm, fade, false);
        }
        for (int i = 0; i < nShard; i++) {
            // Before its delay a shard's local time is clamped to 0, so it is drawn in place at
            // full opacity.
            float lt = t - shDelay[i]; if (lt < 0) lt = 0;
            float k = lt / shDur[i];
            // A finished shard is no longer drawn.
            if (k >= 1) continue;
            float[] b = shardBox.get(i);
            // Position follows a slow-start curve and rotation/scale an ease-in, so shards tip and
            // shrink as they drop.
            float pos = timing(k, C_CRACK_POS), rot = timing(k, EASE_IN);
            float cx = lerp(b[4], shToX[i], pos);
            float cy = lerp(b[5], shToY[i], pos);
            float r = shEndRot[i] * rot;
            float s = lerp(1f, shEndScale[i], rot);
            // Opacity stays full for 80% of the fall, then fades.
            float op = kf(A_80, V_ON_OFF, k);
            blitMasked(c, shardPath.get(i), b[2] - b[0], b[3] - b[1], cx, cy, r, s, toAlpha(op),
                    b[0], b[1], b[2], b[3]);
        }
    }

    /**
     * Strokes the first k fraction of crackPath, as a two-layer glow or a thin core line. k <= 0
     * draws nothing.
     */
    private void drawCrackLines(Canvas c, float k, float fade, boolean glow) {
        if (k <= 0 || crackPath == null) return;
        lp.setStyle(Paint.Style.STROKE);
        lp.setStrokeCap(Paint.Cap.ROUND);
        lp.setStrokeJoin(Paint.Join.ROUND);
        Path draw = new Path();
        // At k >= 1 the whole path is used, with no measuring.
        if (k >= 1) {
            draw = crackPath;
        } else {
            PathMeasure pm = new PathMeasure(crackPath, false);
            // A PathMeasure is built on every call; the segment starts with a moveTo so it stands
            // alone.
            pm.getSegment(0, crackLen * k, draw, true);
        }
        // The glow pass needs the glow flag too; otherwise a glow call draws nothing.
        if (glow && cfg.b("glow")) {
            int a = toAlpha(0.30f * fade);
            lp.setColor(Color.argb(a, 140, 217, 255));
            lp.setStrokeWidth(px(9.0f));
            c.drawPath(draw, lp);
            lp.setColor(Color.argb(toAlpha(0.55f * fade), 158, 219, 255));
            lp.setStrokeWidth(px(3.2f));
            c.drawPath(draw, lp);
        } else if (!glow) {
            lp.setColor(Color.argb(toAlpha(1.00f * fade), 240, 247, 255));
            lp.setStrokeWidth(px(1.15f));
            c.drawPath(draw, lp);
        }
        // Restored to FILL because the flash rectangles elsewhere draw with lp.
        lp.setStyle(Paint.Style.FILL);
    }

    // ================================================================ PIXEL

    private void prepPixel() {
        // The cell side is at least px(4) and at least large enough for 3000 cells to cover the
        // screen.
        float side = Math.max(px(4f), px(cfg.f("pixelSize")));
        final float areaSide = (float) Math.sqrt((double) W * H / 3000);
        if (side < areaSide) side = areaSide;
        // grow the side until the grid fits in 3000 cells
        for (int n = 0; n < 800 && !((float) Math.ceil(W / side) * (float) Math.ceil(H / side) <= 3000); n++) side += px(0.5f);
        final int cols = (int) Math.ceil(W / side), rows = (int) Math.ceil(H / side);
        final List<float[]> rs = new ArrayList<>();
        for (int j = 0; j < rows; j++) for (int i = 0; i < cols; i++) {
            RectF r = new RectF(i * side, j * side, i * side + side, j * side + side);
            if (clipToScreen(r)) rs.add(new float[]{r.left, r.top, r.width(), r.height()});
        }
        pxN = rs.size(); gridCells = pxN; gridSide = side;
        pxX = new float[pxN]; pxY = new float[pxN]; pxW = new float[pxN]; pxH = new float[pxN];
        pxDelay = new float[pxN]; pxDur = new float[pxN]; pxToX = new float[pxN]; pxToY = new float[pxN];
        final float pxTime = cfg.f("pixelTime");
        final float jitter = cfg.f("pixelJitter") / 100f;
        // pixelShrink is a percent; the end scale is 1 - pixelShrink/100, at least 0.02.
        pxEndScale = Math.max(0.02f, 1f - cfg.f("pixelShrink") / 100f);
        float maxEnd = 0;
        for (int i = 0; i < pxN; i++) {
            float[] s = rs.get(i);
            pxX[i] = s[0] + s[2] / 2; pxY[i] = s[1] + s[3] / 2;
            pxW[i] = s[2]; pxH[i] = s[3];
            float dist = Math.min(1f, (float) Math.hypot(pxX[i] - ix, pxY[i] - iy) / maxR);
            // Delay grows with distance up to 55% of pixelTime, plus up to 0.12 s scaled by jitter
            // percent.
            pxDelay[i] = dist * pxTime * 0.55f + rnd.range(0, 0.12f) * jitter;
            pxDur[i] = Math.max(0.08f, 0.45f * pxTime * rnd.range(0.85f, 1.25f));
            // Targets are 6% farther from the impact. Example: impact (500,1000), cell at
            // (700,1000) ends at (712,1000).
            pxToX[i] = pxX[i] + (pxX[i] - ix) * 0.06f;
            pxToY[i] = pxY[i] + (pxY[i] - iy) * 0.06f;
            float end = pxDelay[i] + pxDur[i];
            if (end > maxEnd) maxEnd = end;
        }
        // With no cells the fade lasts 0.1 s; otherwise it ends after the last cell.
        duration = pxN == 0 ? 0.1f : maxEnd + 0.02f;
    }

    /**
     * Each cell eases toward its target and shrinks, fading after 55% of its own time.
     */
    private void drawPixel(Canvas c, float t) {
        for (int i = 0; i < pxN; i++) {
            float lt = t - pxDelay[i]; if (lt < 0) lt = 0;
            float k = lt / pxDur[i];
            if (k >= 1) continue;
            float e = timing(k, EASE_IN);
            float cx = lerp(pxX[i], pxToX[i], e), cy = lerp(pxY[i], pxToY[i], e);
            float s = lerp(1f, pxEndScale, e);
            float op = kf(A_55, V_ON_OFF, k);
            // The source is the cell's original square, so the image stays put inside the moving
            // cell.
            blit(c, cx, cy, pxW[i], pxH[i], 0, s, s, toAlpha(op),
                    pxX[i] - pxW[i] / 2, pxY[i] - pxH[i] / 2, pxX[i] + pxW[i] / 2, pxY[i] + pxH[i] / 2);
        }
    }

    // ================================================================ SLICE

    private void prepSlice() {
        final float sliceTime = cfg.f("sliceTime");
        final float skew = cfg.f("sliceSkew") / 100f;
        final float tiltRad = cfg.f("sliceTilt") * (float) Math.PI / 180f;
        final List<float[]> rs = new ArrayList<>();
        // Strip count is clamped to 5..30; strips overlap by half a pixel.
        final int count = Math.max(5, Math.min(30, cfg.i("sliceCount")));
        final float sh = (float) H / count;
        for (int i = 0; i < count; i++) {
            RectF r = new RectF(0, i * sh, W, i * sh + sh + 0.5f);
            if (clipToScreen(r)) rs.add(new float[]{r.left, r.top, r.width(), r.height()});
        }
        slN = rs.size();
        slX = new float[slN]; slY = new float[slN]; slW = new float[slN]; slH = new float[slN];
        slDelay = new float[slN]; slDur = new float[slN]; slToX = new float[slN]; slRot = new float[slN]; slDir = new float[slN];
        float maxEnd = 0;
        for (int i = 0; i < slN; i++) {
            float[] s = rs.get(i);
            // Even strips move left (-1), odd strips right (+1).
            float dir = i % 2 == 0 ? -1f : 1f;
            slDir[i] = dir;
            slX[i] = s[0] + s[2] / 2; slY[i] = s[1] + s[3] / 2; slW[i] = s[2]; slH[i] = s[3];
            // Example: slN 10, strip 5, sliceTime 1, skew 0.5: 0.5 × 1 × 0.575 ≈ 0.29 s, plus up
            // to 0.03 s. With skew 0 the stagger still keeps 15%.
            slDelay[i] = (i / (float) slN) * sliceTime * (0.15f + 0.85f * skew) + rnd.range(0, 0.03f);
            slDur[i] = Math.max(0.1f, 0.6f * sliceTime * rnd.range(0.9f, 1.1f));
            // Moving 1.35 × W takes the strip fully off screen.
            slToX[i] = slX[i] + dir * W * 1.35f;
            slRot[i] = dir * tiltRad * rnd.range(0.7f, 1.3f);
            float end = slDelay[i] + slDur[i];
            if (end > maxEnd) maxEnd = end;
        }
        duration = slN == 0 ? 0.1f : maxEnd + 0.02f;
    }

    /**
     * Strips keep their row, slide on a slow-start curve, tilt with ease-in, and fade after 70% of
     * their time.
     */
    private void drawSlice(Canvas c, float t) {
        for (int i = 0; i < slN; i++) {
            float lt = t - slDelay[i]; if (lt < 0) lt = 0;
            float k = lt / slDur[i];
            if (k >= 1) continue;
            float pos = timing(k, C_SLICE_POS), rot = timing(k, EASE_IN);
            float cx = lerp(slX[i], slToX[i], pos);
            float r = slRot[i] * rot;
            float op = kf(A_70, V_ON_OFF, k);
            blit(c, cx, slY[i], slW[i], slH[i], r, 1, 1, toAlpha(op),
                    slX[i] - slW[i] / 2, slY[i] - slH[i] / 2, slX[i] + slW[i] / 2, slY[i] + slH[i] / 2);
        }
    }

    // ================================================================ GLITCH

    private void prepGlitch() {
        final List<float[]> rs = new ArrayList<>();
        final int count = 18;
        final float sh = (float) H / count;
        for (int i = 0; i < count; i++) {
            RectF rcc = new RectF(0, i * sh, W, i * sh + sh + 0.5f);
            if (clipToScreen(rcc)) rs.add(new float[]{rcc.left, rcc.top, rcc.width(), rcc.height()});
        }
        glN = rs.size();
        glTime = cfg.f("glitchTime");
        // glitchPower is a CSS-style distance, scaled to bitmap pixels.
        final float power = cfg.f("glitchPower") * scale;
        // At least 6 jump steps.
        glSteps = Math.max(6, cfg.i("glitchRate"));
        // Jumps run through the first 78% of glitchTime, at least 0.1 s.
        glJumpSpan = Math.max(0.1f, glTime * 0.78f);

        glX = new float[glN]; glY = new float[glN]; glW = new float[glN]; glH = new float[glN];
        glBegin = new float[glN]; glJumpX = new float[glN][]; glJumpY = new float[glN][];
        for (int i = 0; i < glN; i++) {
            float[] s = rs.get(i);
            glX[i] = s[0] + s[2] / 2; glY[i] = s[1] + s[3] / 2; glW[i] = s[2]; glH[i] = s[3];
            // Each strip starts jumping up to 20 ms late, so strips do not all switch on the same
            // frame.
            glBegin[i] = rnd.range(0, 0.02f);
            final float[] jx = new float[glSteps], jy = new float[glSteps];
            for (int j = 0; j < glSteps; j++) {
                // 62% of steps jump, up to ±power sideways and ±3 CSS px vertically; the rest sit
                // at rest.
                final boolean jump = rnd.unit() < 0.62f;
                jx[j] = jump ? rnd.range(-power, power) : 0;
                jy[j] = jump ? rnd.range(-3f * scale, 3f * scale) : 0;
            }
            glJumpX[i] = jx; glJumpY[i] = jy;
        }
        // The fade lasts glitchTime plus a small margin.
        duration = glTime + 0.02f;
    }

    /**
     * All strips share one opacity (full to 72%, then fading); only their offsets differ.
     */
    private void drawGlitch(Canvas c, float t) {
        final float[] op = {0, 0.72f, 1};
        for (int i = 0; i < glN; i++) {
            // Computed per strip but identical for each; zero opacity skips the strip.
            float a = kf(op, V_ON_OFF, clamp01(t / glTime));
            if (a <= 0) continue;
            float e = t - glBegin[i];
            float dx = 0, dy = 0;
            if (e > 0) {
                // Example: glSteps 10, glJumpSpan 0.39, e = 0.2 gives index 5; past the span the
                // last entry holds.
                int ji = (int) (e / glJumpSpan * glSteps);
                if (ji < 0) ji = 0; if (ji >= glSteps) ji = glSteps - 1;
                dx = glJumpX[i][ji]; dy = glJumpY[i][ji];
            }
            blit(c, glX[i] + dx, glY[i] + dy, glW[i], glH[i], 0, 1, 1, toAlpha(a),
                    glX[i] - glW[i] / 2, glY[i] - glH[i] / 2, glX[i] + glW[i] / 2, glY[i] + glH[i] / 2);
        }
        // full-screen white flashes during the glitch
        final float[] fk = {0, .04f, .09f, .32f, .36f, .42f, .60f, .63f, .70f};
        // White flash opacity spikes of .55, .35 and .70 near 4%, 36% and 63% of the glitch time,
        // zero elsewhere.
        final float[] fv = {0, .55f, 0, 0, .35f, 0, 0, .70f, 0};
        final float fa = kf(fk, fv, clamp01(t / glTime));
        if (fa > 0.004f) {
            lp.setColor(Color.argb(toAlpha(fa), 255, 255, 255));
            c.drawRect(0, 0, W, H, lp);
        }
    }

    // ================================================================ CRT

    private void drawCrt(Canvas c, float t) {
        final float crt = cfg.f("crtTime");
        // crtSquash is a percent, floored at 0.0005 so the scale never reaches zero.
        final float squash = Math.max(0.0005f, cfg.f("crtSquash") / 100f);
        final float bright = Math.max(1f, px(cfg.f("crtLineW")));

        // Vertical scale: 1 at the start, eased down to squash by 45%, then held.
        float sy = t <= 0 ? 1f : (t < crt * 0.45f ? lerp(1f, squash, timing(t / (crt * 0.45f), C_CRT)) : squash);
        float syv;
        // syv is passed as the horizontal scale to blit; it stays 1 until the vertical squash has
        // finished.
        if (t < crt * 0.45f) syv = 1f;
        else if (t < crt * 0.85f) syv = lerp(1f, 0.004f, timing((t - crt * 0.45f) / (crt * 0.40f), C_CRT));
        else syv = 0.004f;
        // Full opacity until 85%, then linear fade.
        float op = t < crt * 0.85f ? 1f : 1f - clamp01((t - crt * 0.85f) / (crt * 0.15f));

        // Both scales are floored again so blit's near-zero check does not skip the frame.
        blit(c, W / 2f, H / 2f, W, H, 0, Math.max(syv, 0.004f), Math.max(sy, 0.0005f),
                toAlpha(op), 0, 0, W, H);
        // The white line's opacity rises to 1 by 42%, holds until 72% and is gone by 86% of
        // crtTime.
        final float[] fk = {0, .42f, .72f, .86f}, fv = {0, 1, 1, 0};
        float fl = kf(fk, fv, clamp01(t / crt));
        // The line's width shrinks from full to 2% of W with ease-in over the same 45–85% window.
        float sx = t < crt * 0.45f ? 1f : (t < crt * 0.85f ? lerp(1f, 0.02f, timing((t - crt * 0.45f) / (crt * 0.40f), EASE_IN)) : 0.02f);
        if (fl > 0.004f) {
            lp.setColor(Color.argb(toAlpha(fl), 255, 255, 255));
            c.drawRect(W / 2f - W * sx / 2f, H / 2f - bright / 2f, W / 2f + W * sx / 2f, H / 2f + bright / 2f, lp);
        }
    }

    // ================================================================ FLIP

    private void prepFlip() {
        final float flipTime = cfg.f("flipTime");
        final int count = Math.max(4, Math.min(24, cfg.i("flipCount")));
        // The perspective distance is at least 300 × scale.
        final float persp = Math.max(scale * 300f, px(cfg.f("flipPersp")));
        final float angF = cfg.f("flipAngle") / 100f;
        final float cw = (float) W / count;
        final List<float[]> rs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            RectF rcc = new RectF(i * cw, 0, i * cw + cw + 0.5f, H);
            if (clipToScreen(rcc)) rs.add(new float[]{rcc.left, rcc.top, rcc.width(), rcc.height()});
        }
        flN = rs.size();
        flX = new float[flN]; flY = new float[flN]; flW = new float[flN]; flH = new float[flN];
        flDelay = new float[flN]; flDur = new float[flN]; flTheta = new float[flN];
        flPersp = persp;
        float maxEnd = 0;
        for (int i = 0; i < flN; i++) {
            float[] s = rs.get(i);
            // Even columns turn one way and odd columns the other.
            float dir = i % 2 == 0 ? 1f : -1f;
            flX[i] = s[0] + s[2] / 2; flY[i] = s[1] + s[3] / 2; flW[i] = s[2]; flH[i] = s[3];
            // Stagger spreads starts over 55% of flipTime; every column lasts the same 45% of
            // flipTime, at least 0.12 s.
            flDelay[i] = (i / (float) flN) * flipTime * 0.55f;
            flDur[i] = Math.max(0.12f, 0.45f * flipTime);
            // flipAngle is a percent of a quarter turn; 100 turns the column edge-on.
            flTheta[i] = dir * (float) (Math.PI / 2) * angF;
            float end = flDelay[i] + flDur[i];
            if (end > maxEnd) maxEnd = end;
        }
        duration = flN == 0 ? 0.1f : maxEnd + 0.02f;
    }

    /**
     * Columns turn on a slow-start curve and fade after 80% of their time; edge-on columns draw
     * nothing.
     */
    private void drawFlip(Canvas c, float t) {
        for (int i = 0; i < flN; i++) {
            float lt = t - flDelay[i]; if (lt < 0) lt = 0;
            float k = lt / flDur[i];
            if (k >= 1) continue;
            float th = timing(k, C_FLIP) * flTheta[i];
            float op = kf(A_80, V_ON_OFF, k);
            // Skipped here because blitPerspectiveY does not check alpha.
            if (toAlpha(op) <= 0) continue;
            blitPerspectiveY(c, flX[i], flY[i], flW[i], flH[i], th, flPersp, toAlpha(op),
                    flX[i] - flW[i] / 2, flY[i] - flH[i] / 2, flX[i] + flW[i] / 2, flY[i] + flH[i] / 2);
        }
    }

    // ================================================================ VORTEX

    private void prepVortex() {
        final List<float[]> rs = new ArrayList<>();
        final float cell = px(78f);
        final int cols = (int) Math.ceil(W / cell), rows = (int) Math.ceil(H / cell);
        for (int j = 0; j < rows; j++) for (int i = 0; i < cols; i++) {
            RectF r = new RectF(i * cell, j * cell, i * cell + cell, j * cell + cell);
            if (clipToScreen(r)) rs.add(new float[]{r.left, r.top, r.width(), r.height()});
        }
        voN = rs.size();
        voX = new float[voN]; voY = new float[voN]; voW = new float[voN]; voH = new float[voN];
        voToX = new float[voN]; voToY = new float[voN]; voEndRot = new float[voN];
        voDelay = new float[voN]; voDur = new float[voN];
        final float vortexTime = cfg.f("vortexTime");
        // vortexSwirl counts turns, converted to radians.
        final float swirl = cfg.f("vortexSwirl") * 2f * (float) Math.PI;
        final float pull = cfg.f("vortexPull") / 100f;
        float maxEnd = 0;
        for (int i = 0; i < voN; i++) {
            float[] s = rs.get(i);
            voX[i] = s[0] + s[2] / 2; voY[i] = s[1] + s[3] / 2; voW[i] = s[2]; voH[i] = s[3];
            float dx = voX[i] - ix, dy = voY[i] - iy;
            float dist = (float) Math.hypot(dx, dy);
            float rel = Math.min(1f, dist / Math.max(1, maxR));
            float ang = (float) Math.atan2(dy, dx);
            // Cells nearer the impact are swirled more. Example: vortexSwirl 0.5 gives π, so a
            // cell at rel 0.5 is swung by π/2.
            float swAng = ang + swirl * (1f - rel);
            float mag = dist * pull;
            // The target lies at pull × the original distance from the impact, e.g. pull 20% ends
            // at one fifth of the way out.
            voToX[i] = ix + (float) Math.cos(swAng) * mag;
            voToY[i] = iy + (float) Math.sin(swAng) * mag;
            // Spin is 1.6 × the swing angle.
            voEndRot[i] = swirl * (1f - rel) * 1.60f;
            // Delay falls with distance: a cell at the impact waits 42% of vortexTime, a far
            // corner cell starts at once.
            voDelay[i] = (1f - rel) * vortexTime * 0.42f + rnd.range(0, 0.05f);
            voDur[i] = Math.max(0.12f, 0.55f * vortexTime * rnd.range(0.9f, 1.15f));
            float end = voDelay[i] + voDur[i];
            if (end > maxEnd) maxEnd = end;
        }
        duration = voN == 0 ? 0.1f : maxEnd + 0.02f;
    }

    /**
     * Cells move along the swirl on one eased value, turning and shrinking to 6% as they go,
     * fading after 65% of their time.
     */
    private void drawVortex(Canvas c, float t) {
        for (int i = 0; i < voN; i++) {
            float lt = t - voDelay[i]; if (lt < 0) lt = 0;
            float k = lt / voDur[i];
            if (k >= 1) continue;
            float pos = timing(k, C_VORTEX);
            final float x = lerp(voX[i], voToX[i], pos);
            final float y = lerp(voY[i], voToY[i], pos);
            final float r = voEndRot[i] * pos;
            final float s = lerp(1f, 0.06f, pos);
            final float op = kf(A_65, V_ON_OFF, k);
            blit(c, x, y, voW[i], voH[i], r, s, s, toAlpha(op),
                    voX[i] - voW[i] / 2, voY[i] - voH[i] / 2, voX[i] + voW[i] / 2, voY[i] + voH[i] / 2);
        }
    }

    // ================================================================ ASH

    private void prepAsh() {
        final float time = cfg.f("ashTime");
        // Cells of at least ashSize, at most 5000 of them.
        final List<RectF> rs = cellRects(cfg.f("ashSize"), 5000);
        asN = rs.size();
        asX = new float[asN]; asY = new float[asN]; asW = new float[asN]; asH = new float[asN];
        asDelay = new float[asN]; asDur = new float[asN]; asRot = new float[asN];
        asEndX = new float[asN]; asEndY = new float[asN]; asMidX = new float[asN]; asMidY = new float[asN];
        float maxEnd = 0;
        for (int i = 0; i < asN; i++) {
            RectF s = rs.get(i);
            final float cx = asX[i] = s.centerX(), cy = asY[i] = s.centerY();
            asW[i] = s.width(); asH[i] = s.height();
            // h is 0 at the top and 1 at the bottom, so bottom rows get the shortest delay.
            float h = cy / H;
            // Delay spans up to half of ashTime, plus up to 0.08 s at random.
            asDelay[i] = (1f - h) * time * 0.50f + rnd.range(0, 0.08f);
            asDur[i] = Math.max(0.2f, 0.5f * time * rnd.range(0.85f, 1.3f));
            // Each cell rises 70–320 CSS px, drifts up to ±60 and sways 8–42 either way.
            final float rise = px(70f) + rnd.range(0, px(250f));
            final float drift = rnd.range(-px(60f), px(60f));
            final float sway = rnd.range(px(8f), px(42f)) * (rnd.unit() < 0.5f ? -1f : 1f);
            // The midpoint carries only part of the drift and sway and 52% of the rise, which
            // bends the path.
            asMidX[i] = cx + drift * 0.28f + sway * 0.40f;
            asMidY[i] = cy - rise * 0.52f;
            asEndX[i] = cx + drift + sway;
            asEndY[i] = cy - rise;
            asRot[i] = rnd.range(-1.3f, 1.3f);
            float end = asDelay[i] + asDur[i];
            if (end > maxEnd) maxEnd = end;
        }
        duration = asN == 0 ? 0.1f : maxEnd + 0.05f;
    }

    /**
     * Before 46% of its time a cell heads to its midpoint, then to its end. Scale falls linearly
     * to 0.34, and opacity fades after 62%.
     */
    private void drawAsh(Canvas c, float t) {
        for (int i = 0; i < asN; i++) {
            float lt = t - asDelay[i]; if (lt < 0) lt = 0;
            float k = lt / asDur[i];
            if (k >= 1) continue;
            float cx, cy;
            // a remaps each half of k to 0..1 for its segment.
            if (k <= 0.46f) { float a = k / 0.46f; cx = lerp(asX[i], asMidX[i], a); cy = lerp(asY[i], asMidY[i], a); }
            else { float a = (k - 0.46f) / 0.54f; cx = lerp(asMidX[i], asEndX[i], a); cy = lerp(asMidY[i], asEndY[i], a); }
            final float s = lerp(1f, 0.34f, k), r = asRot[i] * k, op = kf(A_62, V_ON_OFF, k);
            blit(c, cx, cy, asW[i], asH[i], r, s, s, toAlpha(op),
                    asX[i] - asW[i] / 2, asY[i] - asH[i] / 2, asX[i] + asW[i] / 2, asY[i] + asH[i] / 2);
        }
    }

    // ================================================================ SAND

    private void prepSand() {
        float side = Math.max(px(4f), px(cfg.f("sandSize")));
        final float areaSide = (float) Math.sqrt((double) W * H / 4000);
        if (side < areaSide) side = areaSide;
        // grow the side until the grid fits in 4000 cells
        for (int n = 0; n < 800 && !((float) Math.ceil(W / side) * (float) Math.ceil(H / side) <= 4000); n++) side += px(0.5f);
        final float time = cfg.f("sandTime");
        // One direction for the whole screen: -1 left or +1 right.
        final float dir = rnd.unit() < 0.5f ? -1f : 1f;
        final int cols = (int) Math.ceil(W / side), rows = (int) Math.ceil(H / side);
        final List<float[]> rs = new ArrayList<>();
        for (int j = 0; j < rows; j++) for (int i = 0; i < cols; i++) {
            RectF r = new RectF(i * side, j * side, i * side + side + 0.5f, j * side + side + 0.5f);
            if (clipToScreen(r)) rs.add(new float[]{r.left, r.top, r.width(), r.height()});
        }
        saN = rs.size(); gridCells = saN; gridSide = side;
        saX = new float[saN]; saY = new float[saN]; saW = new float[saN]; saH = new float[saN];
        saDelay = new float[saN]; saDur = new float[saN]; saDx = new float[saN]; saDy = new float[saN]; saRot = new float[saN];
        float maxEnd = 0;
        for (int i = 0; i < saN; i++) {
            float[] s = rs.get(i);
            saX[i] = s[0] + s[2] / 2; saY[i] = s[1] + s[3] / 2; saW[i] = s[2]; saH[i] = s[3];
            float h1 = saX[i] / W;
            // hx is 0 on the upwind edge and 1 downwind, so grains start upwind first. Example,
            // dir +1, sandTime 1, grain at x = 0.25W, y = 0.5H: 0.125 + 0.025 + up to 0.06 s.
            final float hx = dir > 0 ? h1 : (1f - h1), hv = saY[i] / H;
            saDelay[i] = hx * time * 0.50f + rnd.range(0, 0.06f) + hv * 0.05f;
            saDur[i] = Math.max(0.16f, 0.46f * time * rnd.range(0.82f, 1.24f));
            // Grains travel 50–430 CSS px in the wind direction and between 80 up and 26 down.
            saDx[i] = dir * (px(50f) + rnd.range(0, px(380f)));
            saDy[i] = rnd.range(-px(80f), px(26f));
            saRot[i] = rnd.range(-1.1f, 1.1f);
            float end = saDelay[i] + saDur[i];
            if (end > maxEnd) maxEnd = end;
        }
        duration = saN == 0 ? 0.1f : maxEnd + 0.05f;
        // The flash keyframes are spread over the time to the last grain's end, at least 0.2 s.
        saFlashDur = Math.max(0.2f, maxEnd);
    }

    /**
     * Grains move along a slow-start curve, shrinking to 45% and turning, and fade after 55% of
     * their time.
     */
    private void drawSand(Canvas c, float t) {
        for (int i = 0; i < saN; i++) {
            float lt = t - saDelay[i]; if (lt < 0) lt = 0;
            float k = lt / saDur[i];
            if (k >= 1) continue;
            float pos = timing(k, C_SAND);
            float cx = saX[i] + saDx[i] * pos, cy = saY[i] + saDy[i] * pos;
            float s = lerp(1f, 0.45f, pos), r = saRot[i] * pos, op = kf(A_55, V_ON_OFF, k);
            blit(c, cx, cy, saW[i], saH[i], r, s, s, toAlpha(op),
                    saX[i] - saW[i] / 2, saY[i] - saH[i] / 2, saX[i] + saW[i] / 2, saY[i] + saH[i] / 2);
        }
        // Tint opacity peaks at .22 at 4% of saFlashDur and is gone by 16%.
        final float[] fk = {0, .04f, .16f}, fv = {0, .22f, 0};
        float fl = kf(fk, fv, clamp01(t / saFlashDur));
        if (fl > 0.004f) { lp.setColor(Color.argb(toAlpha(fl), 235, 224, 204)); c.drawRect(0, 0, W, H, lp); }
    }

    // ================================================================ MELT

    private void prepMelt() {
        final float time = cfg.f("meltTime");
        final float dropFrac = cfg.f("meltDrop") / 100f;
        final float sway = cfg.f("meltTilt") * (float) Math.PI / 180f;
        final int count = Math.max(4, Math.min(26, cfg.i("meltCount")));
        final float cw = (float) W / count;
        final List<float[]> rs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            RectF r = new RectF(i * cw, 0, i * cw + cw + 0.5f, H);
            if (clipToScreen(r)) rs.add(new float[]{r.left, r.top, r.width(), r.height()});
        }
        meN = rs.size();
        meX = new float[meN]; meY = new float[meN]; meW = new float[meN]; meH = new float[meN];
        meDelay = new float[meN]; meDur = new float[meN]; meToX = new float[meN]; meToY = new float[meN]; meRot = new float[meN];
        float maxEnd = 0;
        for (int i = 0; i < meN; i++) {
            float[] s = rs.get(i);
            meX[i] = s[0] + s[2] / 2; meY[i] = s[1] + s[3] / 2; meW[i] = s[2]; meH[i] = s[3];
            // Columns start by index over half of meltTime, plus up to 0.03 s.
            meDelay[i] = (i / (float) meN) * time * 0.50f + rnd.range(0, 0.03f);
            meDur[i] = Math.max(0.12f, 0.58f * time * rnd.range(0.9f, 1.1f));
            meToX[i] = meX[i] + rnd.range(-px(12f), px(12f));
            // meltDrop is a percent of the screen height.
            meToY[i] = meY[i] + H * dropFrac;
            meRot[i] = rnd.range(-sway, sway);
            float end = meDelay[i] + meDur[i];
            if (end > maxEnd) maxEnd = end;
        }
        duration = meN == 0 ? 0.1f : maxEnd + 0.02f;
    }

    /**
     * Drop uses its own curve and tilt uses ease-in; opacity fades after 75% of each column's
     * time.
     */
    private void drawMelt(Canvas c, float t) {
        for (int i = 0; i < meN; i++) {
            float lt = t - meDelay[i]; if (lt < 0) lt = 0;
            float k = lt / meDur[i];
            if (k >= 1) continue;
            float pos = timing(k, C_MELT_POS), rot = timing(k, EASE_IN);
            float cx = lerp(meX[i], meToX[i], pos), cy = lerp(meY[i], meToY[i], pos);
            float r = meRot[i] * rot, op = kf(A_75, V_ON_OFF, k);
            blit(c, cx, cy, meW[i], meH[i], r, 1, 1, toAlpha(op),
                    meX[i] - meW[i] / 2, meY[i] - meH[i] / 2, meX[i] + meW[i] / 2, meY[i] + meH[i] / 2);
        }
    }

    // ================================================================ WAVE

    private void prepWave() {
        final float time = cfg.f("waveTime");
        final float amp = px(cfg.f("waveAmp"));
        final float freq = cfg.f("waveFreq");
        // Row count is clamped to 8..48.
        final int count = Math.max(8, Math.min(48, cfg.i("waveRows")));
        final float rh = (float) H / count;
        final List<float[]> rs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            RectF r = new RectF(0, i * rh, W, i * rh + rh + 0.5f);
            if (clipToScreen(r)) rs.add(new float[]{r.left, r.top, r.width(), r.height()});
        }
        wvN = rs.size(); wvTime = time;
        wvX = new float[wvN]; wvY = new float[wvN]; wvW = new float[wvN]; wvH = new float[wvN];
        wvX2 = new float[wvN][];
        for (int i = 0; i < wvN; i++) {
            float[] s = rs.get(i);
            wvX[i] = s[0] + s[2] / 2; wvY[i] = s[1] + s[3] / 2; wvW[i] = s[2]; wvH[i] = s[3];
            float[] xs = new float[wvSteps + 1];
            for (int j = 0; j <= wvSteps; j++) {
                final float fr = j / (float) wvSteps;
                // Phase shifts 0.42 rad per row and the amplitude tapers to 65% at the end.
                // Example, freq 2, j = 11: fr = 0.5, so sin(2π + 0.42i) × 0.825 × amp.
                xs[j] = (float) Math.sin(fr * 2 * PI * freq + i * 0.42f) * amp * (1 - fr * 0.35f);
            }
            wvX2[i] = xs;
        }
        duration = wvTime + 0.02f;
    }

    /** piecewise-linear keyframes over an array sampled at even fractions. */
    private static float kfIndex(float[] table, float t) {
        if (t <= 0) return table[0];
        if (t >= 1) return table[table.length - 1];
        float pos = t * (table.length - 1);
        int idx = (int) pos; if (idx >= table.length - 1) return table[table.length - 1];
        float k = pos - idx;
        return lerp(table[idx], table[idx + 1], k);
    }

    /**
     * Every row shares one progress and one opacity curve (full to 72%, then fading); only the
     * sway tables differ.
     */
    private void drawWave(Canvas c, float t) {
        final float k = clamp01(t / wvTime);
        final float[] opk = {0, .72f, 1}, opv = {1, 1, 0};
        for (int i = 0; i < wvN; i++) {
            final float dx = kfIndex(wvX2[i], k), op = kf(opk, opv, k);
            blit(c, wvX[i] + dx, wvY[i], wvW[i], wvH[i], 0, 1, 1, toAlpha(op),
                    wvX[i] - wvW[i] / 2, wvY[i] - wvH[i] / 2, wvX[i] + wvW[i] / 2, wvY[i] + wvH[i] / 2);
        }
    }

    // ================================================================ TILE

    private void prepTiles() {
        float sizeC = Math.max(px(8f), px(cfg.f("tileSize")));
        final float areaSide = (float) Math.sqrt((double) W * H / 3000);
        if (sizeC < areaSide) sizeC = areaSide;
        // grow the tile side until the grid fits in 3000 cells
        for (int n = 0; n < 800 && !((float) Math.ceil(W / sizeC) * (float) Math.ceil(H / sizeC) <= 3000); n++) sizeC += px(0.5f);
        final float time = cfg.f("tileTime");
        final float dist = px(cfg.f("tileDist"));
        // tileSpin is a percent; the rotation limit is that fraction of 1.2 rad.
        final float spin = cfg.f("tileSpin") / 100f * 1.2f;
        final int cols = (int) Math.ceil(W / sizeC), rows = (int) Math.ceil(H / sizeC);
        final List<float[]> rs = new ArrayList<>();
        for (int j = 0; j < rows; j++) for (int i = 0; i < cols; i++) {
            RectF r = new RectF(i * sizeC, j * sizeC, i * sizeC + sizeC, j * sizeC + sizeC);
            if (clipToScreen(r)) rs.add(new float[]{r.left, r.top, r.width(), r.height()});
        }
        tiN = rs.size(); gridCells = tiN; gridSide = sizeC;
        tiX = new float[tiN]; tiY = new float[tiN]; tiW = new float[tiN]; tiH = new float[tiN];
        tiDelay = new float[tiN]; tiDur = new float[tiN]; tiToX = new float[tiN]; tiToY = new float[tiN]; tiRot = new float[tiN];
        float maxEnd = 0;
        for (int i = 0; i < tiN; i++) {
            float[] s = rs.get(i);
            tiX[i] = s[0] + s[2] / 2; tiY[i] = s[1] + s[3] / 2; tiW[i] = s[2]; tiH[i] = s[3];
            float dd = Math.min(1f, (float) Math.hypot(tiX[i] - ix, tiY[i] - iy) / Math.max(1, maxR));
            // Random heading and a distance of 0.45–1.15 × tileDist.
            float ran = rnd.range(0, 6.2831855f), dd2 = rnd.range(0.45f, 1.15f) * dist;
            tiToX[i] = tiX[i] + (float) Math.cos(ran) * dd2;
            tiToY[i] = tiY[i] + (float) Math.sin(ran) * dd2;
            tiRot[i] = rnd.range(-spin, spin);
            // Delay grows with distance from the impact, up to 30% of tileTime, plus up to 0.06 s.
            tiDelay[i] = dd * time * 0.30f + rnd.range(0, 0.06f);
            tiDur[i] = Math.max(0.12f, 0.55f * time * rnd.range(0.88f, 1.15f));
            float end = tiDelay[i] + tiDur[i];
            if (end > maxEnd) maxEnd = end;
        }
        duration = tiN == 0 ? 0.1f : maxEnd + 0.02f;
    }

    /**
     * Position uses a slow-start curve, while rotation and the shrink to 82% use ease-in; opacity
     * fades after 70%.
     */
    private void drawTiles(Canvas c, float t) {
        for (int i = 0; i < tiN; i++) {
            float lt = t - tiDelay[i]; if (lt < 0) lt = 0;
            float k = lt / tiDur[i];
            if (k >= 1) continue;
            float pos = timing(k, C_TILE_POS), rot = timing(k, EASE_IN);
            float cx = lerp(tiX[i], tiToX[i], pos), cy = lerp(tiY[i], tiToY[i], pos);
            float r = tiRot[i] * rot, s = lerp(1f, 0.82f, rot), op = kf(A_70, V_ON_OFF, k);
            blit(c, cx, cy, tiW[i], tiH[i], r, s, s, toAlpha(op),
                    tiX[i] - tiW[i] / 2, tiY[i] - tiH[i] / 2, tiX[i] + tiW[i] / 2, tiY[i] + tiH[i] / 2);
        }
    }

    // ================================================================ SWIRL

    private void prepSwirl() {
        final float time = cfg.f("swirlTime");
        final float spin = cfg.f("swirlSpin") * 2f * (float) Math.PI;
        final List<RectF> rs = cellRects(14f, 2600);   // fixed cell size, at most 2600 cells
        swN = rs.size();
        swX = new float[swN]; swY = new float[swN]; swW = new float[swN]; swH = new float[swN];
        swDelay = new float[swN]; swDur = new float[swN]; swDelta = new float[swN];
        swPathX = new float[swN][]; swPathY = new float[swN][];
        float maxEnd = 0;
        for (int i = 0; i < swN; i++) {
            RectF s = rs.get(i);
            swX[i] = s.centerX(); swY[i] = s.centerY(); swW[i] = s.width(); swH[i] = s.height();
            float dx = swX[i] - ix, dy = swY[i] - iy;
            final float d = (float) Math.hypot(dx, dy), a0 = (float) Math.atan2(dy, dx);
            final float rel = Math.min(1f, d / Math.max(1, maxR));
            // Sweep angle falls with distance: 1.25 × spin at the impact, 0.65 × spin at maxR.
            swDelta[i] = spin * (1.25f - 0.60f * rel);
            final float[] xs = new float[swSteps + 1], ys = new float[swSteps + 1];
            for (int j = 0; j <= swSteps; j++) {
                final float fr = j / (float) swSteps;
                // The spiral is sampled as 13 points from the cell's own position, so it begins
                // where the cell sits.
                final float rr = d * (1f + fr * 0.42f), aa = a0 + swDelta[i] * fr;
                xs[j] = ix + (float) Math.cos(aa) * rr;
                ys[j] = iy + (float) Math.sin(aa) * rr;
            }
            swPathX[i] = xs; swPathY[i] = ys;
            swDelay[i] = rel * time * 0.30f + rnd.range(0, 0.06f);
            swDur[i] = Math.max(0.18f, 0.55f * time * rnd.range(0.88f, 1.16f));
            float end = swDelay[i] + swDur[i];
            if (end > maxEnd) maxEnd = end;
        }
        duration = swN == 0 ? 0.1f : maxEnd + 0.05f;
    }

    /**
     * Cells follow their sampled spiral linearly in k, turn 1.3 × their sweep, shrink to 28% and
     * fade after 62% of their time.
     */
    private void drawSwirl(Canvas c, float t) {
        for (int i = 0; i < swN; i++) {
            float lt = t - swDelay[i]; if (lt < 0) lt = 0;
            float k = lt / swDur[i];
            if (k >= 1) continue;
            float cx = kfIndex(swPathX[i], k), cy = kfIndex(swPathY[i], k);
            // Rotation and scale use raw k, not an eased value.
            float r = swDelta[i] * 1.3f * k, s = lerp(1f, 0.28f, k), op = kf(A_62, V_ON_OFF, k);
            blit(c, cx, cy, swW[i], swH[i], r, s, s, toAlpha(op),
                    swX[i] - swW[i] / 2, swY[i] - swH[i] / 2, swX[i] + swW[i] / 2, swY[i] + swH[i] / 2);
        }
    }

    // ================================================================ PEEL

    private void prepPeel() {
        final float time = cfg.f("peelTime");
        final float size = cfg.f("peelSize");
        final List<RectF> rs = cellRects(size, 3000);
        peN = rs.size();
        peX = new float[peN]; peY = new float[peN]; peW = new float[peN]; peH = new float[peN];
        peDelay = new float[peN]; peDur = new float[peN]; peDx = new float[peN]; peDy = new float[peN]; peRot = new float[peN];
        float maxEnd = 0;
        for (int i = 0; i < peN; i++) {
            RectF s = rs.get(i);
            peX[i] = s.centerX(); peY[i] = s.centerY(); peW[i] = s.width(); peH[i] = s.height();
            float h1 = peX[i] / W, h2 = peY[i] / H;
            // Top rows start first, across 42% of peelTime; columns add up to 0.04 s left to
            // right, plus up to 0.05 s at random.
            peDelay[i] = h2 * time * 0.42f + rnd.range(0, 0.05f) + h1 * 0.04f;
            peDur[i] = Math.max(0.22f, 0.55f * time * rnd.range(0.85f, 1.2f));
            // A drop of 0.55–1.1 × H takes every cell below the bottom edge.
            peDy[i] = H * (0.55f + rnd.range(0, 0.55f));
            peDx[i] = rnd.range(-px(55f), px(55f));
            peRot[i] = rnd.range(-2f, 2f);
            float end = peDelay[i] + peDur[i];
            if (end > maxEnd) maxEnd = end;
        }
        duration = peN == 0 ? 0.1f : maxEnd + 0.05f;
    }

    /**
     * Moves on a slow-start curve, turning up to ±2 rad, and fades after 72% of its time.
     */
    private void drawPeel(Canvas c, float t) {
        for (int i = 0; i < peN; i++) {
            float lt = t - peDelay[i]; if (lt < 0) lt = 0;
            float k = lt / peDur[i];
            if (k >= 1) continue;
            float pos = timing(k, C_PEEL);
            float cx = peX[i] + peDx[i] * pos, cy = peY[i] + peDy[i] * pos, r = peRot[i] * pos;
            float op = kf(A_72, V_ON_OFF, k);
            blit(c, cx, cy, peW[i], peH[i], r, 1, 1, toAlpha(op),
                    peX[i] - peW[i] / 2, peY[i] - peH[i] / 2, peX[i] + peW[i] / 2, peY[i] + peH[i] / 2);
        }
    }

    // ================================================================ FLICKER

    private void prepareFlicker() {
        final int count = Math.max(2, Math.min(8, cfg.i("flickerCount")));
        fkT = cfg.f("flickerTime");
        final List<Float> kt = new ArrayList<>(), kv = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            float phase = i / (float) count * 0.9f;
            kt.add(phase); kv.add(1f);
            // Example, count 4: pulses at 0, .225, .45, .675, each dipping .10125 later, to .03 on
            // even pulses and .15 on odd ones.
            kt.add(phase + 0.9f / count * 0.45f); kv.add(0.03f + (i % 2) * 0.12f);
        }
        // The final key takes opacity from the last dip value to 0 at the end.
        kt.add(1f); kv.add(0f);
        fkTimes = new float[kt.size()]; fkVals = new float[kv.size()];
        for (int i = 0; i < kt.size(); i++) { fkTimes[i] = kt.get(i); fkVals[i] = kv.get(i); }
        // Horizontal shake samples in scaled pixels, spread evenly over flickerTime by kfIndex.
        fkJitter = new float[]{0, -2.5f * scale, 1.8f * scale, -1.2f * scale, 0};
        duration = fkT + 0.02f;
    }

    /**
     * Draws the whole image shifted by the shake at the keyframed opacity, then a white flash
     * around 67% of the time.
     */
    private void drawFlicker(Canvas c, float t) {
        final float k = clamp01(t / fkT);
        final float op = kf(fkTimes, fkVals, k);
        final float jx = kfIndex(fkJitter, k);
        if (op > 0.004f) {
            blit(c, W / 2f + jx, H / 2f, W, H, 0, 1, 1, toAlpha(op), 0, 0, W, H);
        }
        // Flash opacity is flickerFlash percent at 67%, ramping from 63% and gone by 74%.
        final float[] fk = {0, .63f, .67f, .74f}, fv = {0, 0, cfg.f("flickerFlash") / 100f, 0};
        float fl = kf(fk, fv, k);
        if (fl > 0.004f) { lp.setColor(Color.argb(toAlpha(fl), 255, 255, 255)); c.drawRect(0, 0, W, H, lp); }
    }

    // ================================================================ INK

    private void prepInk() {
        final float time = cfg.f("inkTime");
        final List<RectF> rs = cellRects(cfg.f("inkSize"), 3000);
        inN = rs.size();
        inX = new float[inN]; inY = new float[inN]; inW = new float[inN]; inH = new float[inN];
        inDelay = new float[inN]; inDur = new float[inN]; inGrow = new float[inN];
        inPX = new float[inN][]; inPY = new float[inN][];
        float maxEnd = 0;
        for (int i = 0; i < inN; i++) {
            RectF s = rs.get(i);
            inX[i] = s.centerX(); inY[i] = s.centerY(); inW[i] = s.width(); inH[i] = s.height();
            float h1 = inX[i] / W, h2 = inY[i] / H;
            // Sum of three sines over the cell's position; its magnitude stays within 0.5 + 0.32 +
            // 0.18 = 1.
            float flow = (float) (Math.sin(13.0 * h1 + 7.0 * h2) * 0.5 + Math.sin(h1 * 29.0 - 17.0 * h2) * 0.32 + Math.sin(h2 * 41.0 + 1.7) * 0.18);
            // Bottom rows get the shortest base delay, the flow term shifts it by up to ±12% of
            // inkTime, and negative results clamp to 0.
            inDelay[i] = Math.max(0, (1f - h2) * time * 0.52f + flow * time * 0.12f + rnd.range(0, 0.03f) * time);
            inDur[i] = Math.max(0.20f, 0.44f * time * rnd.range(0.85f, 1.15f));
            // End scale, between 30% and 46% of full size.
            inGrow[i] = rnd.range(0.30f, 0.46f);
            // upward drifting path through 4 jittered points
            final float sx = inX[i], sy = inY[i];
            final float jx1 = rnd.range(-px(34f), px(34f)), lift1 = rnd.range(px(18f), px(52f));
            final float jx2 = rnd.range(-px(48f), px(48f)), lift2 = rnd.range(px(62f), px(118f));
            final float jx3 = rnd.range(-px(40f), px(40f)), lift3 = rnd.range(px(108f), px(188f));
            // Each point climbs above the start and shifts the previous point sideways, so x
            // jitter accumulates while heights are measured from the start.
            final float cx1 = sx + jx1, cy1 = sy - lift1;
            final float cx2 = cx1 + jx2, cy2 = sy - lift2;
            final float cx3 = cx2 + jx3, cy3 = sy - lift3;
            inPX[i] = new float[]{sx, cx1, cx2, cx3};
            inPY[i] = new float[]{sy, cy1, cy2, cy3};
            float end = inDelay[i] + inDur[i];
            if (end > maxEnd) maxEnd = end;
        }
        duration = inN == 0 ? 0.1f : maxEnd + 0.05f;
    }

    /**
     * Cells walk their four-point path linearly in k, shrink along a slow-start curve, and fade
     * over three linear stages.
     */
    private void drawInk(Canvas c, float t) {
        for (int i = 0; i < inN; i++) {
            float lt = t - inDelay[i]; if (lt < 0) lt = 0;
            float k = lt / inDur[i];
            if (k >= 1) continue;
            float cx = kfIndex(inPX[i], k), cy = kfIndex(inPY[i], k);
            // Reuses the tile position curve for the shrink.
            float s = lerp(1f, inGrow[i], timing(k, C_TILE_POS));
            // Opacity drops to .70 by 20%, .34 by 58% and 0 at the end.
            float op = kf(new float[]{0, .20f, .58f, 1f}, new float[]{1f, .70f, .34f, 0f}, k);
            blit(c, cx, cy, inW[i], inH[i], 0, s, s, toAlpha(op),
                    inX[i] - inW[i] / 2, inY[i] - inH[i] / 2, inX[i] + inW[i] / 2, inY[i] + inH[i] / 2);
        }
    }

    // ================================================================ THANOS

    private void prepThanos() {
        final List<RectF> rs = cellRects(cfg.f("thanosSize"), 6000);
        thN = rs.size();
        final float time = cfg.f("thanosTime");
        final float decay = time * 0.65f / 1.05f;   // span over which cells start dissolving
        // decay + thLife = time × 1.05 / 1.05 = time, so the latest cell finishes exactly at
        // thanosTime.
        thLife = time * 0.40f / 1.05f;
        thX = new float[thN]; thY = new float[thN]; thW = new float[thN]; thH = new float[thN];
        thStart = new float[thN]; thWindX = new float[thN]; thWindY = new float[thN];
        thCurveX = new float[thN]; thCurveY = new float[thN];
        // Relies on cellRects having just stored its side in gridSide; reading it before that call
        // would give the wrong grid.
        final float side = gridSide;
        // W + H normalises the corner-distance term to 0..1.
        final float diag = (float) W + H;
        thMaxR = 0;
        for (int i = 0; i < thN; i++) {
            RectF s = rs.get(i);
            thX[i] = s.centerX(); thY[i] = s.centerY();
            thW[i] = s.width(); thH[i] = s.height();
            float h = Math.max(thW[i], thH[i]) * 0.5f;
            if (h > thMaxR) thMaxR = h;
            // hash of the cell's grid position drives its start jitter and wind
            int gx = Math.round(s.left / side) * Math.round(side), gy = Math.round(s.top / side) * Math.round(side);
            // The integer product wraps, and the mask keeps it as an unsigned 32-bit value, so the
            // remainders below are never negative.
            final long h2 = (73856093 * gx ^ 19349663 * gy) & 0xFFFFFFFFL;
            // cells nearer the bottom-right corner start first
            float start = (W - gx + (H - gy)) / diag * 0.6f + ((h2 % 100L) / 100f - 0.5f) * 0.15f;
            // The hash jitter of ±0.075 can push start outside 0..0.65, so it is clamped.
            if (start < 0) start = 0;
            if (start > 0.65f) start = 0.65f;
            // Example with thanosTime 1.05: decay 0.65 and thLife 0.40. A top-left cell with start
            // 0.6 waits 0.6 s; a bottom-right cell near 0 starts at once.
            thStart[i] = start / 0.65f * decay;
            // rx and ry are in -1..0.99, taken from different bit ranges of the hash.
            float rx = (h2 >> 4) % 200L / 100f - 1f, ry = (h2 >> 8) % 200L / 100f - 1f;
            // Wind always pushes right, by 30–70% of W at full progress.
            thWindX[i] = W * 0.5f + W * 0.2f * rx;
            thWindY[i] = H * 0.2f + ((float) gy / H - 0.5f) * 2f * (H * 0.3f) + H * 0.3f * ry;
            // Curve uses ry for x and -rx for y, so the bend grows with the square of progress.
            thCurveX[i] = ry * (W * 0.4f); thCurveY[i] = -rx * (H * 0.4f);
        }
        // A small margin after the last cell's end.
        duration = time + 0.05f;
    }

    /**
     * Unstarted cells are drawn unmoved and merged into horizontal runs, one blit per run; started
     * cells blit at their drifted position with opacity 1 - k.
     */
    private void drawThanos(Canvas c, float t) {
        // cells that have not started yet are merged into horizontal runs, one blit per run
        thRunOn = false;
        for (int i = 0; i < thN; i++) {
            // k <= 0 means the cell has not started yet.
            final float k = (t - thStart[i]) / thLife;
            if (k <= 0f) {
                float left = thX[i] - thW[i] * 0.5f;
                float top = thY[i] - thH[i] * 0.5f;
                float right = thX[i] + thW[i] * 0.5f;
                float bottom = thH[i] + top;
                // Works because cellRects returns cells in row-major order and cells of one row
                // share top and bottom. The 0.5 px overlap keeps each next left edge within the
                // open run's right edge.
                if (thRunOn && top == thRunT && left <= thRunR + 1) {
                    // same row and adjacent: extend the open run
                    thRunR = right;
                    thRunB = bottom;
                } else {
                    thRunFlush(c);
                    thRunL = left;
                    thRunT = top;
                    thRunR = right;
                    thRunB = bottom;
                    thRunOn = true;
                }
                continue;
            }
            // Any started cell closes the open run, so runs never bridge a gap.
            thRunFlush(c);
            if (k >= 1) continue;            // dissolved
            final float rk = 1 - k;
            // Below 1.5% opacity the alpha would be under 4 of 255, so the cell is skipped.
            if (rk < 0.015f) continue;       // nearly transparent
            final float ey = k * k;
            // Drift is wind × k plus curve × k².
            final float sx = thX[i] + thWindX[i] * k + thCurveX[i] * ey, sy = thY[i] + thWindY[i] * k + thCurveY[i] * ey;
            // skip cells blown fully off screen
            if (sx < -thMaxR || sx > W + thMaxR || sy < -thMaxR || sy > H + thMaxR) continue;
            final float sw = thW[i], sh = thH[i];
            blitAbs(c, sx - sw * 0.5f, sy - sh * 0.5f, sw, sh, toAlpha(rk),
                    thX[i] - thW[i] * 0.5f, thY[i] - thH[i] * 0.5f, thX[i] + thW[i] * 0.5f, thY[i] + thH[i] * 0.5f);
        }
        thRunFlush(c);
    }

    /**
     * Draws the open run at full opacity from the same region it covers, then marks it closed;
     * with no open run nothing happens.
     */
    private void thRunFlush(Canvas c) {
        if (!thRunOn) return;
        thRunOn = false;
        final float rl = thRunL, rt = thRunT, rr = thRunR, rb = thRunB;
        blitAbs(c, rl, rt, rr - rl, rb - rt, 255, rl, rt, rr, rb);
    }

    // ================================================================ shared helpers

    /** Nominal fade length for a config, without preparing a renderer. */
    public static float durationOf(Config config) {
        final String[] timeKeys = {"crackTime", "pixelTime", "sliceTime", "glitchTime", "crtTime", "flipTime", "vortexTime",
                "ashTime", "sandTime", "meltTime", "waveTime", "tileTime", "swirlTime", "peelTime", "flickerTime",
                "inkTime", "thanosTime"};
        int effect = Config.typeOf(config.effect);
        // Ids outside 0..16 are treated as the crack effect.
        if (effect < 0 || effect >= 17) effect = 0;
        final float time = config.f(timeKeys[effect]);
        switch (effect) {
            case CRACK:
                // Example: crackTime 0.4, fallTime 0.6: 0.22 + 0.768 + 0.12 = 1.108 s.
                return Math.max(0.12f, config.f("crackTime") * 0.55f + config.f("fallTime") * 1.28f + 0.12f);
            case GLITCH:
            case CRT:
            case WAVE:
            case FLICKER:
                return time + 0.02f;
            case THANOS:
                return time + 0.06f;
            default:
                // Staggered effects: time × 1.35 + 0.1.
                return time * 1.35f + 0.1f;
        }
    }

    /** xorshift32 generator. */
    private static final class Rnd {
        /**
         * Xorshift state; it must stay non-zero, because zero would map to zero forever.
         */
        private int s = 0x9E3779B9;

        void seed(long seed) {
            // Takes the low 32 bits of the seed and sets the lowest bit, so the state is odd and
            // never zero.
            s = (int) seed | 1;
            if (s == 0) s = 0x9E3779B9;
            // Four warm-up steps mix seeds that differ only in a few bits.
            for (int i = 0; i < 4; i++) next();
        }

        int next() {
            int x = s;
            // Shift-xor steps of 13, 17 and 5; the unsigned right shift keeps the sign bit from
            // smearing.
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            s = x;
            if (s == 0) s = 0x9E3779B9;
            return s;
        }

        /** Uniform in [0,1). */
        float unit() {
            // The low 24 bits divided by 2^24 give a value from 0 up to 1 - 2^-24, never 1.
            return (next() & 0xffffff) / 16777216f;
        }

        float range(float lo, float hi) {
            // Uniform in [lo, hi); with lo > hi it still works, in the reversed range.
            return lo + (hi - lo) * unit();
        }
    }
}
