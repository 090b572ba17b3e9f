package org.evnerix.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The seven colour buckets, drawn as dots with their fill level.
 *
 * There are three layouts. The strip is a column beside the anchor button. The fan is an arc
 * around the anchor. Body mode is a column at the screen edge, where a dot can be held and dragged.
 * A bucket that is picked also shows a label with its name and amount.
 */
final class PalettePicker extends View {

    static final int COLOURS = 7;
    static final int FIRST_SLOT = 1;
    // Floats per slot in the vitals array passed to update().
    static final int FLOATS = 72;

    // Per colour, the grip point as fractions of the bucket's box (x, y), for the normal palette.
    private static final float[][] GRIP = {
            {0.367f, 0.656f},
            {0.348f, 0.430f},
            {0.398f, 0.484f},
            {0.273f, 0.516f},
            {0.320f, 0.430f},
            {0.108f, 0.518f},
            {0.195f, 0.633f}};

    // The same for a palette whose first slot is not FIRST_SLOT.
    private static final float[][] MEMORY_GRIP = {
            {0.3633f, 0.1797f},
            {0.2500f, 0.2734f},
            {0.3438f, 0.3203f},
            {0.5391f, 0.0312f},
            {0.1953f, 0.5156f},
            {0.3047f, 0.1094f},
            {0.4219f, 0.2812f}};

    private final float[] fill = new float[COLOURS]; // amount, 0..1
    // True once setAmounts has reported this bucket; the labels then show current / maximum.
    private final float[] current = new float[COLOURS], maximum = new float[COLOURS];
    private final boolean[] amountKnown = new boolean[COLOURS];
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] rgb =
            {-2826779, -3852489, -1729739, -12741664, -5684801, -13584532, -1455283};
    // Last reported box of each bucket: left, top, right, bottom.
    private final float[][] heart = new float[COLOURS][4];
    private final int[] steady = new int[COLOURS]; // updates in a row the box has not moved
    private boolean known;
    private int active = -1;
    private final int firstSlot; // the palette's first bit in the update mask
    private float buttonSize;
    private float anchorX, anchorY;
    private boolean rightSide = true;
    private boolean customAnchor;
    private float textScale = 1f;
    private boolean textContrast = true;

    private boolean strip, fan, body, amountLabels, labelPinned;
    private boolean stripHeld; // a touch that started on a strip dot, followed until it lifts
    private int insetLeft, insetRight;
    // Body mode only. The dot pressed and where the finger went down, for the drag.
    private int heldColour = -1;
    private float heldX, heldY;
    // The strip's last pick, so crossing the same dot again does nothing.
    private int picked = -1;
    private int highlighted = -1; // fan dot under the finger, drawn larger
    private final List<RectF> holes = new ArrayList<>();
    private float dotRadius;
    private final float[] dotX = new float[COLOURS], dotY = new float[COLOURS];
    private final boolean[] dotShown = new boolean[COLOURS];
    // Further areas the body column keeps clear of.
    private final List<RectF> obstacles = new ArrayList<>();
    private int litHeart = -1; // bucket with the thumb on it in the last update, or -1
    private int light = -1; // bucket whose label is shown, or -1
    private long lightUntil;
    private final Rect txt = new Rect();
    private final Runnable hide = this::invalidate;
    private HoldChooser holder;
    private final Chooser chooser;

    /**
     * firstSlot chooses the update mask bit, the grip table, and which screen edge the body column
     * uses.
     */
    PalettePicker(Context c, Chooser chooser, int firstSlot) { super(c);
        this.chooser = chooser;
        this.firstSlot = firstSlot;
    }

    PalettePicker(Context c, Chooser chooser) { this(c, chooser, FIRST_SLOT); }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { layoutDots(); }

    /**
     * @param mask   bit set for each slot that reports in this sample.
     * @param vitals {@link #FLOATS} floats per slot: [0] how empty it is, [8..10] the thumb
     *               markers, [64..67] the bucket's box.
     */
    void update(int mask, float[] vitals) {
        // Cleared every sample, so lit() reports only buckets with the thumb on them now.
        litHeart = -1;
        boolean amountChanged = false;
        for(int c = 0; c < COLOURS; c++) {
            int i = firstSlot + c;
            // An absent slot resets its steady count, so heartPoint waits for fresh samples.
            if((mask & (1 << i)) == 0) { steady[c] = 0; continue; }
            // Slots sit at FLOATS apart. With firstSlot 1, colour 0 reads from index 72.
            int base = i * FLOATS;
            // The report gives emptiness, so 0.3 empty becomes 0.7 full, clamped to 0..1.
            float amt = Math.max(0f, Math.min(1f, 1f - vitals[base]));
            boolean thumb = Math.max(vitals[base + 8], Math.max(vitals[base + 9], vitals[base + 10])) >= 0.5f;
            float[] g = heart[c];
            // The box counts as steady while its top-left corner holds still between samples.
            boolean held = Math.abs(g[0] - vitals[base + 64]) < 0.002f && Math.abs(g[1] - vitals[base + 65]) < 0.002f;
            for(int e = 0; e < 4; e++) g[e] = vitals[base + 64 + e];
            steady[c] = held ? steady[c] + 1 : 0;
            // If several buckets have the thumb, the highest index wins.
            if(thumb) litHeart = c;
            if(thumb && active != c) {
                active = c;
                // In body mode the active ring is not drawn, so a change of active needs no
                // relayout.
                if(!body) amountChanged = true;
            }
            // Reported amounts from setAmounts take precedence over this estimate.
            if(!amountKnown[c] && Math.abs(fill[c] - amt) > 0.01f) { fill[c] = amt; amountChanged = true; }
            known = true;
        }
        // layoutDots also invalidates, so this one call repaints the new fill and ring.
        if(amountChanged && (strip || fan || body)) layoutDots();
    }

    private static int clamp255(float v) { return Math.max(0, Math.min(255, Math.round(v * 255f))); }

    boolean known() { return known; }
    boolean has(int c) { return fill[c] > 0.005f; }
    int active() { return active; }
    /** Bucket with the thumb on it in the last update, or -1. */
    int lit() { return litHeart; }
    void setActive(int c) { if(active != c) { active = c; if(!body) invalidate(); } }

    /** Receives presses and drags of a held dot in body mode. */
    interface HoldChooser { void press(int slot, boolean down); default void moved(int slot, float dx, float dy) {} }

    int colour(int c) { return rgb[c]; }

    float fill(int c) { return fill[c]; }

    boolean held() { return heldColour >= 0; }

    /**
     * The amounts, flat {cur0,max0, cur1,max1, ...} in bucket order.
     *
     * @param offset index of this strip's first pair in {@code t}.
     */
    void setAmounts(float[] t, int offset) {
        boolean moved = false;
        for(int c = 0; c < COLOURS; c++) {
            int o = c * 2 + offset;
            float cur = t[o], max = t[o + 1];
            // A pair that is not finite or is negative is skipped, and that bucket keeps its
            // previous values.
            if(!Float.isFinite(cur) || !Float.isFinite(max) || cur < 0 || max < 0) continue;
            // A zero maximum gives an empty bucket rather than a division by zero. 30 of 120 gives
            // 0.25, and a current above the maximum clamps to 1.
            float f = max > 0 ? Math.max(0f, Math.min(1f, cur / max)) : 0f;
            moved |= !amountKnown[c] || current[c] != cur || maximum[c] != max || fill[c] != f;
            current[c] = cur; maximum[c] = max; fill[c] = f; amountKnown[c] = true;
        }
        // Repaints only when a dot or a label could show the new amounts.
        if(moved && (body || strip || fan || light >= 0)) invalidate();
    }

    void setHoldChooser(HoldChooser holdChooser) { holder = holdChooser; }

    /** Ends a hold in progress, releasing a held dot. */
    void cancelHold() {
        // The holder hears the release before the held dot is cleared.
        if(heldColour >= 0 && holder != null) holder.press(heldColour, false);
        heldColour = -1;
        stripHeld = false;
        picked = -1;
    }

    /** Areas the body column keeps clear of, besides the insets' holes. */
    void setObstacles(List<RectF> r) {
        if(obstacles.equals(r)) return;
        obstacles.clear();
        obstacles.addAll(r);
        if(body) layoutDots();
    }

    void setAmountLabels(boolean show) { if(amountLabels != show) { amountLabels = show; invalidate(); } }

    boolean dotShown(int c) { return dotShown[c]; }
    float dotX(int c) { return dotX[c]; }
    float dotY(int c) { return dotY[c]; }
    float dotRadius() { return dotRadius; }

    /** Whether a touch at (x, y) lands on a dot this view handles itself. */
    boolean wants(float x, float y) {
        // The fan takes priority: with the fan shown, no strip or body dot is claimed.
        if(!(strip || body) || fan) return false;
        for(int c = 0; c < COLOURS; c++) {
            if(!dotShown[c]) continue;
            if(Math.hypot(x - dotX[c], y - dotY[c]) < dotRadius * 1.25f) return true;
        }
        return false;
    }

    /** Whether (x, y) lies in the square zone around any shown dot of the strip or fan. */
    boolean inZone(float x, float y) {
        if(!(strip || fan)) return false;
        for(int c = 0; c < COLOURS; c++) {
            if(!dotShown[c]) continue;
            if(Math.abs(x - dotX[c]) <= dotRadius * 1.6f && Math.abs(y - dotY[c]) <= dotRadius * 1.6f) return true;
        }
        return false;
    }

    /** Keeps the label open until pinLabel(false), after which it lingers briefly. */
    void pinLabel(boolean pin) {
        if(labelPinned == pin) return;
        labelPinned = pin;
        // Unpinning leaves at most 300 ms of label time, even if more was left.
        if(!pin) lightUntil = Math.min(lightUntil, SystemClock.uptimeMillis() + 300);
        removeCallbacks(hide);
        // This repaint runs just after the label would expire, so it clears the label from the
        // screen.
        postDelayed(hide, pin ? 1850 : 350);
        invalidate();
    }

    void setFan(boolean show) {
        if(fan == show) return;
        fan = show;
        highlighted = -1;
        layoutDots();
    }

    /** Highlights and labels the fan dot nearest to (x, y) within reach, and returns it, or -1. */
    int fanAt(float x, float y) {
        // Only a dot within 1.6 radii can be picked, and the nearest one wins.
        float best = dotRadius * 1.6f;
        int pick = -1;
        for(int c = 0; c < COLOURS; c++) {
            if(!dotShown[c]) continue;
            float d = (float)Math.hypot(x - dotX[c], y - dotY[c]);
            if(d < best) { pick = c; best = d; }
        }
        if(pick != highlighted) {
            highlighted = pick;
            if(pick >= 0) showLabel(pick);
            invalidate();
        } else if(pick >= 0) {
            // Staying on the same dot keeps its label alive without a redraw, and moves the
            // repaint that clears it.
            lightUntil = SystemClock.uptimeMillis() + 1800;
            removeCallbacks(hide);
            postDelayed(hide, 1850);
        }
        return pick;
    }

    /**
     * Lays the seven dots down a column at x between zone and face, at most space apart. Where
     * holes (and in body mode obstacles) cross the column, the dots split into a run above and a
     * run below them.
     */
    private void column(float wantx, float zone, float face, float space) {
        float gap = dp(6);
        List<RectF> occ = new ArrayList<>(holes);
        if(body) occ.addAll(obstacles);
        // With nothing in the way, hole0 stays above hole1, so no dot can collide.
        float hole0 = Float.MAX_VALUE, hole1 = -Float.MAX_VALUE;
        for(RectF h : occ) {
            // Only rectangles that overlap the dot's width plus gap block the column. All of them
            // merge into one band, padded by a radius and gap at each end.
            if(h.right < wantx - dotRadius - gap || h.left > wantx + dotRadius + gap) continue;
            hole0 = Math.min(hole0, h.top - dotRadius - gap);
            hole1 = Math.max(hole1, h.bottom + dotRadius + gap);
        }
        // Example: with face - zone = 240 px, the spacing is 40 px unless space is smaller.
        float pitch = Math.min(space, (face - zone) / (COLOURS - 1f));
        // The first body column starts at the top; any other column is centred.
        boolean first = body && firstSlot == FIRST_SLOT;
        float top = first ? zone : (zone + face) / 2f - (COLOURS - 1f) * pitch / 2f;
        boolean collide = false;
        for(int c = 0; c < COLOURS; c++) {
            float y = top + c * pitch;
            collide |= y > hole0 && y < hole1;
        }
        if(!collide) {
            for(int c = 0; c < COLOURS; c++) { dotX[c] = wantx; dotY[c] = top + c * pitch; dotShown[c] = true; }
            return;
        }
        // Try every split into a run above and below the blocked band; take the widest spacing,
        // then the most even split.
        int best = -1;
        float bestSpread = -1;
        for(int above = 0; above <= COLOURS; above++) {
            int below = COLOURS - above;
            // A run may be used only if the padded band leaves room for it: a run above needs
            // hole0 at or below zone, and a run below needs hole1 at or above face.
            if(above > 0 && hole0 < zone || below > 0 && hole1 > face) continue;
            // A run of 0 or 1 dots needs no spacing, so it keeps pitch. Longer runs shrink to fit,
            // so the top dot never rises above zone.
            float spread = above > 1 ? Math.min(pitch, (hole0 - zone) / (above - 1f)) : pitch;
            if(below > 1) spread = Math.min(spread, (face - hole1) / (below - 1));
            // While best is -1, bestDiff is 4.5, so the first split that fits always wins.
            float diff = Math.abs(above - COLOURS / 2f), bestDiff = Math.abs(best - COLOURS / 2f);
            // Spreads within half a pixel count as equal. The split closer to 3.5 above then wins,
            // and in the first body column a tie goes to the split with more dots above.
            if(spread > bestSpread + 0.5f || (Math.abs(spread - bestSpread) <= 0.5f
                    && (diff < bestDiff || first && diff == bestDiff && above > best))) {
                best = above;
                bestSpread = spread;
            }
        }
        // If no split fits, the dots keep the plain column even though it crosses the band.
        if(best < 0) {
            for(int c = 0; c < COLOURS; c++) { dotX[c] = wantx; dotY[c] = top + c * pitch; dotShown[c] = true; }
            return;
        }
        for(int c = 0; c < COLOURS; c++) {
            dotX[c] = wantx;
            // The run above is stacked upward so its last dot sits on hole0. The run below starts
            // on hole1. With best = 3, dots 0, 1 and 2 land at hole0 - 2 * spread, hole0 - spread
            // and hole0.
            dotY[c] = c < best ? hole0 - (best - 1 - c) * bestSpread : hole1 + (c - best) * bestSpread;
            dotShown[c] = true;
        }
    }

    void setInsets(int l, int r, List<RectF> boxes) {
        if(l == insetLeft && r == insetRight && holes.equals(boxes)) return;
        insetLeft = l; insetRight = r;
        holes.clear();
        holes.addAll(boxes);
        layoutDots();
    }

    void setAnchor(float x, float y, float size, boolean right, boolean custom) {
        if(anchorX == x && anchorY == y && buttonSize == size && rightSide == right && customAnchor == custom) return;
        anchorX = x;
        anchorY = y;
        buttonSize = size;
        rightSide = right;
        customAnchor = custom;
        if(strip || fan) layoutDots();
    }

    void setReadability(float textScale, boolean textContrast) {
        if(this.textScale == textScale && this.textContrast == textContrast) return;
        this.textScale = textScale;
        this.textContrast = textContrast;
        invalidate();
    }

    void setStrip(boolean show) {
        if(show == strip) return;
        strip = show;
        layoutDots();
    }

    boolean fanShown() { return fan; }

    void setBody(boolean show) {
        if(body == show) return;
        // An ongoing hold is released before the mode changes, so no dot stays held across
        // layouts.
        cancelHold();
        body = show;
        layoutDots();
    }

    /** The next bucket with paint from `from` stepping by dir, wrapping around, or -1. */
    int nextValid(int from, int dir) {
        for(int k = 1; k <= COLOURS; k++) {
            int start = from < 0 ? (dir <= 0 ? 0 : -1) : from;
            // Adding twice COLOURS keeps the sum non-negative before the modulo, since (dir * k) %
            // COLOURS can be as low as -6 and start as low as -1. With from = -1, the first step
            // lands on 0 going forward and on 6 going back.
            int c = (start + dir * k % COLOURS + COLOURS * 2) % COLOURS;
            // At k = COLOURS the step wraps back onto from, which is excluded, so from itself is
            // never returned.
            if(has(c) && c != from) return c;
        }
        return -1;
    }

    void showLabel(int c) {
        light = c;
        lightUntil = SystemClock.uptimeMillis() + 1800;
        invalidate();
        removeCallbacks(hide);
        postDelayed(hide, 1850); // repaint once the label has expired
    }

    /** The grip point inside a bucket's box, or null until the box has held still long enough. */
    float[] heartPoint(int c) {
        float[] g = heart[c];
        // At least three unmoved samples and a positive width are needed before a point is given.
        if(steady[c] < 3 || g[2] <= g[0]) return null;
        float[] fr = (firstSlot == FIRST_SLOT ? GRIP : MEMORY_GRIP)[c];
        // Example: a box from x 100 to 300 and a fraction of 0.25 give x = 150.
        return new float[] { g[0] + (g[2] - g[0]) * fr[0], g[1] + (g[3] - g[1]) * fr[1] };
    }

    private void layoutDots() {
        Arrays.fill(dotShown, false);
        dotRadius = dp(19);
        if(body) {
            // Leaves 30 dp plus a radius clear at top and bottom. The first palette sits 34 dp
            // from the left edge, any other 34 dp from the right.
            float skirt = dp(30), w = getWidth(), h0 = skirt + dotRadius, h1 = getHeight() - skirt - dotRadius;
            column(firstSlot == FIRST_SLOT ? dp(34) : w - dp(34), h0, h1, dp(48));
        }
        else if(strip && !fan) {
            // A column beside the anchor button, on the side away from the screen edge.
            float pitch = Math.min(dp(48), (getHeight() - dp(60)) / (COLOURS - 1f)), pad = dp(12), bar = dp(40);
            // Clears half of the larger of the button and the 40 dp bar, plus padding and a dot
            // radius.
            float off = Math.max(buttonSize, bar) / 2f + pad + dotRadius, gap = dotRadius * 1.3f + dp(4);
            float wantx = rightSide ? anchorX - off : anchorX + off;
            // Keeps the column's x inside the side insets, with room for an enlarged dot.
            column(Math.max(insetLeft + gap, Math.min(getWidth() - insetRight - gap, wantx)),
                    dp(30) + dotRadius, getHeight() - dp(30) - dotRadius, pitch);
        } else if(fan) { // an arc of 150 degrees around the anchor
            float r = Math.max(dp(92), buttonSize * 1.7f);
            float span = (float)Math.toRadians(150), start = (float)(rightSide ? Math.PI : 0);
            int k = 0;
            for(int c = 0; c < COLOURS; c++) {
                // The fraction k / 6 spreads the seven dots over the whole span, endpoints
                // included, so they sit at start - 75, start - 50, ... start + 75 degrees.
                float a = start - span / 2 + span * k / 6;
                k++;
                // Negating the angle mirrors the arc to the anchor's right while keeping colour 0
                // at the top on both sides.
                if(!rightSide) a = -a;
                dotX[c] = anchorX + r * (float)Math.cos(a);
                // Screen y grows downward, so a positive sine places the dot above the anchor.
                dotY[c] = anchorY - r * (float)Math.sin(a);
                dotShown[c] = true;
            }
        }
        // Fan dots are clamped inward so an outer one stays inside the view.
        if(fan && !body) {
            float gap = dotRadius * 1.3f + dp(4);
            for(int c = 0; c < COLOURS; c++) if(dotShown[c]) {
                dotX[c] = Math.max(insetLeft + gap, Math.min(getWidth() - insetRight - gap, dotX[c]));
                dotY[c] = Math.max(gap, Math.min(getHeight() - gap, dotY[c]));
            }
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        drawLabel(canvas);
        if(!strip && !fan && !body) return;
        for(int c = 0; c < COLOURS; c++) {
            if(!dotShown[c]) continue;
            // The fan dot under the finger is drawn 30 % larger.
            float cx = dotX[c], cy = dotY[c], radius = dotRadius * (c == highlighted ? 1.3f : 1f);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb(170, 10, 10, 16));
            canvas.drawCircle(cx, cy, radius, p);
            // Fill empties from the bottom; a tiny reserve stays visible so low buckets do not
            // disappear entirely.
            canvas.save();
            // Fill is drawn at no less than 12 % of the diameter. With fill 0.5, the clip starts
            // at the centre.
            float bottom = cy + radius, level = bottom - radius * 2 * Math.max(0.12f, fill[c]);
            canvas.clipRect(cx - radius, level, cx + radius, bottom);
            p.setColor(rgb[c]);
            // The coloured disc is smaller than the backing, so a dark ring always frames it.
            canvas.drawCircle(cx, cy, radius * 0.86f, p);
            canvas.restore();
            boolean on = c == active && !body;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(on ? 3f : 1.5f));
            p.setColor(on ? 0xFFFFFFFF : Color.argb(150, 255, 255, 255));
            canvas.drawCircle(cx, cy, radius, p);
            if(!has(c)) { // struck through with a faint X
                p.setStrokeWidth(dp(2));
                p.setColor(Color.argb(210, 240, 240, 240));
                float pad = radius * 0.3f;
                canvas.drawLine(cx - pad, cy - pad, cx + pad, cy + pad, p);
                canvas.drawLine(cx - pad, cy + pad, cx + pad, cy - pad, p);
            }
        }
        if(body && amountLabels) for(int c = 0; c < COLOURS; c++) {
            if(dotShown[c]) drawDotLabel(canvas, c);
        }
    }

    private void drawDotLabel(Canvas canvas, int c) {
        String name = Settings.gameText(c), amount = amountKnown[c]
                ? (int)Math.ceil(current[c]) + " / " + (int)Math.ceil(maximum[c])
                : Math.round(fill[c] * 100) + " %";
        // Placing the baseline at 0.35 of the text size below the centre roughly centres the text
        // on the dot.
        float size = dp(14) * textScale, start, baseline = dotY[c] + size * .35f;
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(size);
        float nameW = p.measureText(name);
        float gap = dp(6), textW = nameW + gap + p.measureText(amount);
        // The label sits on the inner side of the dot: right of the first palette's column, left
        // of any other.
        start = firstSlot == FIRST_SLOT ? dotX[c] + dotRadius + dp(10) : dotX[c] - dotRadius - dp(10) - textW;
        if(textContrast) {
            p.setColor(Color.argb(205, 10, 10, 16));
            canvas.drawRoundRect(start - dp(6), dotY[c] - size * .8f, start + textW + dp(6), dotY[c] + size * .8f, dp(8), dp(8), p);
        }
        p.setTextAlign(Paint.Align.LEFT);
        p.setColor(rgb[c]);
        canvas.drawText(name, start, baseline, p);
        p.setColor(Color.argb(230, 255, 255, 255));
        canvas.drawText(amount, start + nameW + gap, baseline, p);
    }

    private void drawLabel(Canvas canvas) {
        if(body) return;
        // The label stays while a dot is held, while it is pinned, or until lightUntil. A
        // non-positive button size means there is no anchor to place it by.
        if(light < 0 || (heldColour < 0 && !labelPinned && SystemClock.uptimeMillis() > lightUntil) || !body && buttonSize <= 0) return;
        String name = Settings.gameText(light);
        String pct = Math.round(fill[light] * 100) + " %";
        String counts = amountKnown[light] ? (int)Math.ceil(current[light]) + " / " + (int)Math.ceil(maximum[light]) : pct;
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(dp(12) * textScale);
        float w0 = Math.max(dp(70), p.measureText(counts));
        p.setTextSize(dp(17) * textScale);
        p.getTextBounds(name, 0, name.length(), txt);
        float contentWidth = Math.max(txt.width(), w0);
        // The offset is half the button, plus the dot column's width (a 38 dp diameter between
        // margins), so the panel clears the dots.
        float far = buttonSize / 2 + dp(14) + dp(19) * 2 + dp(18);
        // The panel sits beyond the dot column, on the same side of the anchor.
        float x1 = rightSide ? anchorX - far : anchorX + far + contentWidth;
        float x0 = x1 - contentWidth;
        float y0 = Math.max(dp(24) * textScale, Math.min(getHeight() - dp(30) * textScale, anchorY - dp(6)));
        // Vertically the panel is mirrored to the other half of the view.
        float y1 = getHeight() - y0 - dp(30) * textScale + dp(24) * textScale;
        float barSpan = x1 - x0;
        // Keeps the panel at least 10 dp inside both edges of the view.
        float barLeft = Math.max(dp(10), Math.min(getWidth() - barSpan - dp(10), x0));
        float barRight = barLeft + barSpan;
        float top = Math.max(dp(24) * textScale, Math.min(getHeight() - dp(30) * textScale, y1));
        if(textContrast) {
            p.setColor(Color.argb(220, 10, 10, 16));
            canvas.drawRoundRect(barLeft - dp(10), top - dp(24) * textScale, barRight + dp(10), top + dp(30) * textScale, dp(10), dp(10), p);
        }
        p.setColor(rgb[light]);
        p.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(name, barLeft, top, p);
        float barTop = top + dp(8) * textScale;
        p.setColor(Color.argb(110, 255, 255, 255));
        canvas.drawRect(barLeft, barTop, barRight, barTop + dp(5), p);
        p.setColor(rgb[light]);
        canvas.drawRect(barLeft, barTop, barLeft + (barRight - barLeft) * Math.max(0f, Math.min(1f, fill[light])), barTop + dp(5), p);
        p.setTextSize(dp(12) * textScale);
        p.setColor(Color.argb(220, 255, 255, 255));
        canvas.drawText(counts, barLeft, barTop + dp(18) * textScale, p);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // A body-mode hold owns the touch until the finger lifts, reporting the drag.
        if(body && heldColour >= 0) {
            if(e.getActionMasked() == MotionEvent.ACTION_MOVE && holder != null)
                holder.moved(heldColour, e.getX() - heldX, e.getY() - heldY);
            if(e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                if(holder != null) holder.press(heldColour, false);
                heldColour = -1;
            }
            return true;
        }
        // A touch that began on the strip picks whatever dot the finger moves over.
        if(stripHeld) {
            if(e.getActionMasked() == MotionEvent.ACTION_MOVE) selectAt(e.getX(), e.getY());
            if(e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) { stripHeld = false; picked = -1; }
            return true;
        }
        // Only a press starts a hold or a strip pick. Fan dots are never handled here.
        if(!strip && !body || fan || e.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
        for(int c = 0; c < COLOURS; c++) {
            if(!dotShown[c]) continue;
            // This uses the same 1.25-radius reach as wants() and selectAt(). Keep them in step,
            // or a touch that wants() claims may not be handled.
            if(!(Math.hypot(e.getX() - dotX[c], e.getY() - dotY[c]) < dotRadius * 1.25f)) continue;
            if(body) {
                if(IconButton.haptics != null) IconButton.haptics.tick();
                heldColour = c; heldX = e.getX(); heldY = e.getY();
                if(holder != null) holder.press(c, true);
            } else { stripHeld = true; selectAt(e.getX(), e.getY()); }
            return true;
        }
        return false;
    }

    /** Labels the dot under the finger and, if it has paint, makes it active and chooses it. */
    private void selectAt(float x, float y) {
        for(int s = 0; s < COLOURS; s++) {
            if(!dotShown[s]) continue;
            if(Math.hypot(x - dotX[s], y - dotY[s]) >= dotRadius * 1.25f) continue;
            if(s != picked) {
                picked = s;
                showLabel(s);
                if(has(s)) {
                    setActive(s);
                    if(IconButton.haptics != null) IconButton.haptics.tick();
                    chooser.choose(s);
                }
            }
            return;
        }
    }

    /** Receives the strip's pick. */
    interface Chooser {
        void choose(int slot);
    }
}
