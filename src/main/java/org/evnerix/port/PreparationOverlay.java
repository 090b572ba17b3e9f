/*
 * A full-screen view over the loading screen that draws a title, a thin progress line and two
 * diamond end marks on a dark gradient band along the bottom. update() clamps and stores the text
 * and counts, sets the accessibility description and requests a redraw. onDraw scales every size
 * by one factor fitted to an 800x540 reference layout. With a known total the line fills in
 * proportion; with total 0, a short segment is placed according to the clock. The detail text
 * appears only in the content description.
 */
package org.evnerix.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

/**
 * Draws restrained runtime preparation progress over the loading screen.
 */
final class PreparationOverlay extends View {
    /**
     * One Paint serves all drawing, so each step sets the shader, style, colour and size it needs.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String title = "";

    private String detail = "";

    private int completed;

    private int total;

    PreparationOverlay(Context context) {
        super(context);
        paint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Being clickable makes the overlay consume touches instead of passing them to the views
        // below.
        setClickable(true);
    }

    void update(String title, String detail, int completed, int total) {
        this.title = title;
        this.detail = detail;
        // A negative total becomes 0, which means indeterminate, and completed is clamped into
        // 0..total; update(..., 7, 5) stores 5 of 5, and with total 0, completed becomes 0.
        this.total = Math.max(0, total);
        this.completed = Math.max(0, Math.min(completed, this.total));
        setContentDescription(title + ". " + detail);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Fits the 800x540 reference into the view; a 1600x900 view gives min(900/540, 1600/800) =
        // min(1.667, 2) = 1.667.
        float k = Math.min(h / 540f, w / 800f);
        float cx = w / 2f;
        // The bar is 360 scaled units wide, or narrower on small views so that 28 units stay free
        // on each side.
        float span = Math.min(w - 56f * k, 360f * k);
        float left = cx - span / 2f;
        float right = cx + span / 2f;
        float y = h - 26f * k;

        // The gradient spans the bottom 92 scaled units and is rebuilt on each frame.
        paint.setShader(new LinearGradient(0, h - 92f * k, 0, h,
                new int[] { 0x060408, 0xd9060408, 0xf0060408 },
                null, Shader.TileMode.CLAMP));
        // The band's top is clamped to 0 for views shorter than the band.
        canvas.drawRect(left - 20f * k, Math.max(0, h - 92f * k),
                right + 20f * k, h, paint);
        // The shader must be cleared here, or the text and lines would be painted with the
        // gradient.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        label(canvas, title, cx, y - 18f * k, 18f * k,
                span, 0xfff0e8d4);
        // The stroke is kept at least 1 pixel wide at small scales.
        paint.setStrokeWidth(Math.max(1f, k));
        paint.setColor(0x705c5649);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(0xffe1d3b1);

        // The filled length is span * completed / total; a 600-pixel span at 3 of 4 fills 450
        // pixels.
        if (total > 0) {
            canvas.drawLine(left, y, left
                    + span * completed / total, y, paint);
        } else {
            // The phase runs from 0 to 1 every 2.4 s, and 1 - |2p - 1| rises from 0 to 1 and back
            // to 0, so the segment moves right and then left. With a span of 600 and a width of
            // 100, p = 0.25 gives 0.5, so the segment starts at left + 250.
            float phase = (SystemClock.uptimeMillis() % 2400) / 2400f;
            float width = span / 6f;
            float start = left + (span - width)
                    * (1f - Math.abs(phase * 2f - 1f));
            canvas.drawLine(start, y, start + width, y, paint);
        }

        // The diamonds sit 9 units beyond each end of the bar, in the fill colour.
        diamond(canvas, left - 9f * k, y, 3f * k);
        diamond(canvas, right + 9f * k, y, 3f * k);
    }

    private void label(Canvas canvas, String text, float x, float y,
            float size, float maxWidth, int colour) {
        paint.setTextSize(size);
        float width = paint.measureText(text);
        // Shrinks the text in proportion; 18-pixel text measuring 400 in a width of 300 is drawn
        // at 13.5 pixels.
        if (width > maxWidth) {
            paint.setTextSize(size * maxWidth / width);
        }
        paint.setColor(colour);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Draws the outline with four strokes, using the current colour and stroke width.
     */
    private void diamond(Canvas canvas, float x, float y, float r) {
        canvas.drawLine(x - r, y, x, y - r, paint);
        canvas.drawLine(x, y - r, x + r, y, paint);
        canvas.drawLine(x + r, y, x, y + r, paint);
        canvas.drawLine(x, y + r, x - r, y, paint);
    }
}
