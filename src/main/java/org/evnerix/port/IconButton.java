package org.evnerix.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** A circular icon button: dimmed translucent backdrop ring, glyph, press flash and an
 *  optional colour fill rising from the bottom. Pressing and releasing fire onPress; a
 *  long press (if a long action is set) runs that action and reports the release early.
 *  An optional drag callback receives the pointer's raw position while pressed. */
final class IconButton extends View
{
    /**
     * The up flag is true only on the final call, made when the press ends.
     */
    interface Drag { void moved(float rawX, float rawY, boolean up); }

    /** press / release dispatch. */
    interface Listener { void onPress(IconButton button, boolean down); }

    static Haptics haptics;       // shared feedback
    final int icon;
    private final Listener listener;
    private Drag drag;
    private Runnable longPress;
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the runnable that ACTION_DOWN
     * posted.
     */
    private final Runnable hold = this::fireLongPress;
    private boolean pressed, longFired, toggled, dim;
    private int colour;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * uptimeMillis is never negative, so -1 can safely mean "not blinking".
     */
    private long blinkStart = -1;   // >=0 while blinking
    private float opacity = 0.6f;
    /**
     * -1 means no fill is drawn. setColour clamps to 0..1, so once set, a fill of 0 is how to hide
     * it again.
     */
    private float colourFill = -1f;

    IconButton(Context ctx, int icon, Listener listener)
    {
        super(ctx);
        this.icon = icon;
        this.listener = listener;
    }

    /** base backdrop opacity. */
    void setOpacity(float o) { if (opacity != o) { opacity = o; invalidate(); } }

    /** dim state (50%, unless blinking). */
    void setDim(boolean d) { if (dim != d) { dim = d; invalidate(); } }

    /** drag gestures. */
    void setDrag(Drag d) { this.drag = d; }

    /** action run on a long press. */
    void setLongPress(Runnable r) { this.longPress = r; }

    /** colour fill 0..1 rising from the bottom. */
    void setColour(int rgb, float fill)
    {
        // Compares the raw, unclamped fill, so a value outside 0..1 still causes one redundant
        // invalidate.
        if (colour == rgb && colourFill == fill) return;
        colour = rgb;
        colourFill = Math.max(0f, Math.min(1f, fill));
        invalidate();
    }

    /** on/off toggle state — the toggled button reads red. */
    void setToggled(boolean active) { if (toggled != active) { toggled = active; invalidate(); } }
    boolean toggled() { return toggled; }

    /** blink: pulses the button's opacity between 6% and the larger of its base opacity and 85%. */
    void setBlinking(boolean on)
    {
        // A repeated call with the same state returns here, so the pulse phase does not restart.
        if (on == (blinkStart >= 0)) return;
        blinkStart = on ? SystemClock.uptimeMillis() : -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The radius fits the shorter side, less 1 px. For example, a 100x80 view gives r = 39.
        final float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f - 1f;
        float eff = opacity;
        if (blinkStart >= 0)
        {   // cosine pulse with a 1.6 s period, down to a 6% floor
            // The pulse starts at the 6% floor. At 800 ms it peaks at max(opacity, 0.85), e.g.
            // 0.85 for the default 0.6.
            double t = (SystemClock.uptimeMillis() - blinkStart) / 1600.0;
            float wave = (float) (0.5 - 0.5 * Math.cos(t * 2 * Math.PI));
            eff = 0.06f + (Math.max(opacity, 0.85f) - 0.06f) * wave;
            // Schedules the next frame. Redrawing stops on its own once blinkStart is back to -1.
            postInvalidateOnAnimation();
        }
        // Dimming is ignored while blinking, so the blink keeps its full range.
        if (dim && blinkStart < 0) eff *= 0.5f;

        // A press adds 0.3, capped at 1. For example, 0.6 becomes 0.9.
        if (pressed) eff = Math.min(1f, eff + 0.3f);

        paint.setStyle(Paint.Style.FILL);
        // faint dark fill for legibility; the on/off toggle reads red (never solid, so it stays see-through)
        paint.setColor((toggled && icon != Icons.PAINT)
                ? Color.argb((int) (200 * eff), 150, 40, 40)
                : Color.argb((int) (150 * eff), 20, 20, 30));
        canvas.drawCircle(w / 2f, h / 2f, r, paint);

        // colour fill rising from the bottom
        if (colourFill >= 0f)
        {
            canvas.save();
            // The clip top sits at the circle's bottom minus fill times the diameter. A fill of
            // 0.5 clips at the centre, and 1 shows the whole circle.
            canvas.clipRect(0, h / 2f + r - colourFill * (r * 2), w, h);
            // The colour's own alpha bits are dropped and replaced by 220 * eff, so the alpha is
            // at most 220.
            paint.setColor((colour & 0xFFFFFF) | ((int) (220 * eff) << 24));
            canvas.drawCircle(w / 2f, h / 2f, r, paint);
            canvas.restore();
        }

        paint.setStyle(Paint.Style.STROKE);
        // painting-mode indicator: a thick ring in the selected colour with a pulsing
        // brightness, plus an inner cream ring.
        boolean isPaint = toggled && icon == Icons.PAINT;
        if (isPaint)
        {
            float sw = Math.max(2f, r * 0.16f);
            // The period is taken from uptime, not from blinkStart, so it runs independently of
            // any blink.
            double t = (SystemClock.uptimeMillis() % 1800) / 1800.0;
            float lum = 0.72f + 0.28f * (float) (0.5 + 0.5 * Math.cos(t * 2 * Math.PI));
            // The alpha never drops below 0.7 * 255 * 0.72, about 128, even when the button is
            // dimmed.
            float a = Math.min(1f, Math.max(eff, 0.7f)) * 255f * lum;
            // ring tinted to the selected paint colour, each channel at least 60
            int cr = Math.max(60, (colour >> 16) & 0xFF), cg = Math.max(60, (colour >> 8) & 0xFF), cb = Math.max(60, colour & 0xFF);
            paint.setStrokeWidth(sw);
            paint.setColor(Color.argb((int) a, cr, cg, cb));
            // Inset by half the stroke so the thick ring stays inside the radius.
            canvas.drawCircle(w / 2f, h / 2f, r - sw / 2f, paint);
            // warm inner accent ring
            paint.setStrokeWidth(Math.max(1f, r * 0.04f));
            paint.setColor(Color.argb((int) (200 * eff), 255, 245, 210));
            canvas.drawCircle(w / 2f, h / 2f, r - sw - Math.max(1f, r * 0.02f), paint);
            // Paint mode keeps requesting frames for as long as it is active.
            postInvalidateOnAnimation();
        }
        else
        {
            paint.setStrokeWidth(Math.max(1f, r * 0.05f));
            paint.setColor(Color.argb((int) (160 * eff), 255, 255, 255));
            canvas.drawCircle(w / 2f, h / 2f, r, paint);
        }

        // glyph (slightly larger for readability on the translucent backdrop)
        paint.setColor(Color.argb((int) (255 * Math.min(1f, eff + 0.25f)), 255, 255, 255));
        // The glyph is scaled to 1.15 times the radius. Icons.draw changes the paint's style and
        // stroke, which is why onDraw sets the style again at the start.
        Icons.draw(canvas, icon, w / 2f, h / 2f, r * 1.15f, paint);
    }

    private void fireLongPress()
    {
        // The pressed check drops a hold that runs after the press has already ended.
        if (pressed && longPress != null)
        {
            longFired = true;
            longPress.run();
            // The release is reported now, and longFired stops ACTION_UP or cancelPress from
            // reporting it a second time.
            listener.onPress(this, false);
        }
    }

    boolean held() { return pressed; }

    /** Abort an in-progress press; reports the release unless a long press already did. */
    void cancelPress()
    {
        removeCallbacks(hold);
        if (!pressed) return;
        pressed = false;
        invalidate();
        if (!longFired) listener.onPress(this, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        switch (e.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                longFired = false;
                // A long press fires after 650 ms unless UP, CANCEL or cancelPress removes it
                // first.
                if (longPress != null) postDelayed(hold, 650);
                if (haptics != null) haptics.tick();
                invalidate();
                listener.onPress(this, true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed && drag != null) drag.moved(e.getRawX(), e.getRawY(), false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(hold);
                if (pressed)
                {
                    pressed = false;
                    invalidate();
                    // The drag callback gets the final position even after a long press has fired.
                    if (drag != null) drag.moved(e.getRawX(), e.getRawY(), true);
                    if (!longFired) listener.onPress(this, false);
                }
                break;
        }
        // Consuming ACTION_DOWN is what makes the view receive the later MOVE and UP events.
        return true;
    }
}
