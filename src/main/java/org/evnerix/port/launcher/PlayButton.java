package org.evnerix.port.launcher;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.widget.TextView;

/** The play button: a pulsing glow, a passing sheen and rising sparks while it is enabled. */
public final class PlayButton extends TextView {
    private int glow;
    private int particles;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final Matrix shift = new Matrix();
    private LinearGradient sheen;
    /** Whether the effects run; the new launcher's button is still until Ui.attention sets it. */
    boolean lively = true;

    public PlayButton(Context context) {
        super(context);
        style("void");
    }

    /** The new launcher's play button, in its theme's colours and still until it has attention. */
    PlayButton(Context context, String theme) {
        this(context);
        lively = false;
        style(theme);
    }

    public void style(String library) {
        int[] colours = playColours(library);
        if (glow == colours[2]) return;      // already in these colours
        glow = colours[2];
        particles = colours[3];
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(14));
        shape.setColor(colours[0]);
        shape.setStroke(dp(2), colours[1]);
        setBackground(shape);
        // spark is the particle colour with alpha 0, so the sheen is transparent at both ends
        // and alpha 0x28, about 16 percent, in the middle of its 80 dp.
        int spark = particles & 0xFFFFFF;
        sheen = new LinearGradient(0, 0, dp(80), 0,
                new int[] { spark, spark | 0x28000000, spark }, null, Shader.TileMode.CLAMP);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        clip.reset();
        // The effects are clipped to the button's rounded shape, which is rebuilt on every
        // size change.
        clip.addRoundRect(0, 0, width, height, dp(14), dp(14), Path.Direction.CW);
    }

    // Redrawn when focus or visibility changes, so the animation resumes on return.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); invalidate(); }

    @Override
    protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only an enabled button draws the effects and, through postInvalidateDelayed(33),
        // asks for the next frame about 30 times a second. A disabled one is plain text.
        // So is one that is not lively, as the new launcher's is until it has attention.
        if (isEnabled() && lively) {
            boolean animate = ValueAnimator.areAnimatorsEnabled();
            // One cycle lasts 3.6 s. With system animations turned off, phase stays at 0.25,
            // which gives pulse 0.5 and a still frame.
            float phase = animate ? SystemClock.uptimeMillis() % 3600 / 3600f : 0.25f;
            // pulse goes from 0 to 1 and back within a cycle: 0 at phase 0 and 1 at phase 0.5.
            float pulse = (float) (0.5 - 0.5 * Math.cos(phase * 2 * Math.PI));
            float inset = dp(1);

            int layer = canvas.save();
            canvas.clipPath(clip);
            paint.setColor(glow);
            // The glow fill's alpha runs from 12 to 34 out of 255 with the pulse; the ring
            // below runs from 45 to 130.
            paint.setAlpha((int) (12 + 22 * pulse));
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(14), dp(14), paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setAlpha((int) (45 + 85 * pulse));
            canvas.drawRoundRect(inset, inset, getWidth() - inset, getHeight() - inset,
                    dp(13), dp(13), paint);
            paint.setStyle(Paint.Style.FILL);

            // The sheen travels the width plus 160 dp, so it starts fully left of the button
            // at phase 0 and ends fully right at phase 1.
            shift.setTranslate(-dp(80) + (getWidth() + dp(160)) * phase, 0);
            sheen.setLocalMatrix(shift);
            paint.setShader(sheen);
            paint.setAlpha(255);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setShader(null);

            // rising sparks, every other one with a cross
            int motes = 6;
            paint.setColor(particles);
            for (int i = 0; i < motes; i++) {
                // The six sparks are a sixth of a cycle apart, so a new one starts every 0.6
                // s.
                float cycle = (i / (float) motes + phase) % 1f;
                // Stepping by 0.173 modulo 0.84, plus 0.08, keeps every spark between 8 and 92
                // percent of the width.
                float px = getWidth() * ((i * 0.173f) % 0.84f + 0.08f);
                // Each spark rises from 95 to 10 percent of the height. Its radius and alpha
                // peak at mid cycle and are zero at both ends.
                float py = getHeight() * (0.95f - 0.85f * cycle);
                float radius = dp(1.5f) * (float) Math.sin(cycle * Math.PI);
                paint.setAlpha((int) (Math.sin(cycle * Math.PI) * 190));
                canvas.drawCircle(px, py, radius, paint);
                if (i % 2 == 0) {
                    paint.setStrokeWidth(dp(1));
                    canvas.drawLine(px - 2 * radius, py, px + 2 * radius, py, paint);
                    canvas.drawLine(px, py - 2 * radius, px, py + 2 * radius, paint);
                }
            }
            canvas.restoreToCount(layer);

            // animates only while shown and focused
            if (animate && hasWindowFocus() && getWindowVisibility() == VISIBLE && isShown())
                postInvalidateDelayed(33);
        }
        // The text is drawn last, above the glow, the sheen and the sparks.
        super.onDraw(canvas);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Fill, edge, glow and particles of the play button for a library. */
    static int[] playColours(String library) {
        // style keys on the glow entry at index 2, so two libraries with the same glow would share
        // one style. Any library but void_tension, null included, gets the second set.
        if ("void_tension".equals(library))
            return new int[] { 0xFF321529, 0xFFAC577B, 0xFFE792B8, 0xFFFFD4EB };
        return new int[] { 0xFF3C2C0A, 0xFFAA7D14, 0xFFFFCD32, 0xFFFFF0B0 };
    }
}
