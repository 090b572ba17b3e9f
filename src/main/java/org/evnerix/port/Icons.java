/*
 * Draws one of a fixed set of line icons, chosen by integer id, centred on a point and scaled from
 * a 24x24 design grid. The canvas is translated and scaled so every shape is written in grid
 * units, and restored before returning. The caller's Paint is reused as is: its colour is kept,
 * while style, stroke width, caps and joins are overwritten and stay changed after the call, so
 * callers should set the style again before their own drawing.
 */
package org.evnerix.port;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/** The icon set. Each icon is drawn on a 24x24 grid scaled to the view size. */
final class Icons
{
    /**
     * Icon ids used as switch keys in draw; any other value falls through to the plain circle in
     * the default case.
     */
    static final int MENU = 0, BODY = 1, JOURNAL = 2, MAP = 3, JUMP = 4, USE = 5,
            PAINT = 6, RUN = 7, GEAR = 8, SAVE = 9, LOAD = 10, CLOSE = 11,
            CHECK = 12, SKIP = 13, FAST = 14, SLOW = 15, BACK = 16, HELP = 17,
            TOUCH = 18, CAMERA = 19, LOCATE = 20, RESET = 21, DEBUG = 22;

    private Icons() { }

    /**
     * Draws icon with the grid centre (12,12) placed at (cx,cy); size is the pixel length that the
     * 24-unit grid spans.
     */
    static void draw(Canvas c, int icon, float cx, float cy, float size, Paint p)
    {
        // Scale from grid units to pixels: a size of 48 gives s=2, so grid x=24 lands 24 pixels
        // right of cx.
        final float s = size / 24f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1.5f, 2f * s));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        c.save();
        // Translating before scaling puts grid origin (0,0) at (cx-12s, cy-12s), so the grid
        // centre maps to exactly (cx,cy).
        c.translate(cx - 12 * s, cy - 12 * s);
        c.scale(s, s);
        // Set after scaling, so this width is in grid units and becomes 2s pixels, e.g. 4 pixels
        // when s=2.
        p.setStrokeWidth(2f);
        // One Path is shared by every case; cases that draw several separate shapes reset it
        // between them so earlier contours are not drawn twice.
        Path path = new Path();
        switch (icon)
        {
            case MENU:
                c.drawLine(5, 7, 19, 7, p);
                c.drawLine(5, 12, 19, 12, p);
                c.drawLine(5, 17, 19, 17, p);
                break;
            case BODY:    // heart
                path.moveTo(12, 20);
                path.cubicTo(4, 14.5f, 3, 10, 5, 7);
                path.cubicTo(7, 4, 11, 4.5f, 12, 8);
                path.cubicTo(13, 4.5f, 17, 4, 19, 7);
                path.cubicTo(21, 10, 20, 14.5f, 12, 20);
                path.close();
                c.drawPath(path, p);
                break;
            case JOURNAL:   // open book
                path.moveTo(12, 7); path.cubicTo(9.5f, 5.2f, 6.5f, 5, 3.5f, 5.5f);
                path.lineTo(3.5f, 18); path.cubicTo(6.5f, 17.5f, 9.5f, 17.8f, 12, 19.5f);
                path.cubicTo(14.5f, 17.8f, 17.5f, 17.5f, 20.5f, 18); path.lineTo(20.5f, 5.5f);
                path.cubicTo(17.5f, 5, 14.5f, 5.2f, 12, 7); path.lineTo(12, 19.5f);
                c.drawPath(path, p);
                break;
            case MAP:   // connected nodes
                c.drawLine(7, 8, 12, 14, p); c.drawLine(17, 7, 12, 14, p); c.drawLine(12, 14, 13, 20, p);
                // Switching to FILL after the three stroked lines turns the node circles solid
                // while the connecting lines stay thin.
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(7, 7.5f, 2.6f, p); c.drawCircle(17.5f, 6.5f, 2.2f, p);
                c.drawCircle(12, 14, 3.2f, p); c.drawCircle(13, 20, 1.8f, p);
                break;
            case JUMP:   // vertical arrow up from a line
                c.drawLine(12, 17, 12, 5, p);
                path.moveTo(7, 10); path.lineTo(12, 5); path.lineTo(17, 10);
                c.drawPath(path, p);
                c.drawLine(6, 20.5f, 18, 20.5f, p);
                break;
            case USE:   // interact: hand
                path.moveTo(7.5f, 6.5f); path.lineTo(7.5f, 15);
                path.cubicTo(7.5f, 19, 10, 21, 13, 21); path.cubicTo(16, 21, 17.5f, 19, 17.5f, 15);
                path.lineTo(17.5f, 12);
                path.moveTo(10.5f, 12); path.lineTo(10.5f, 4.5f);
                path.moveTo(13.5f, 12); path.lineTo(13.5f, 5);
                path.moveTo(16.5f, 12.5f); path.lineTo(16.5f, 7.5f);
                path.moveTo(7.5f, 15.5f); path.lineTo(5, 12.5f);
                c.drawPath(path, p);
                break;
            case PAINT:   // brush with a paint drop
                // The handle is stroked on its own first; reset follows so the closed drop below
                // is a separate contour that gets filled rather than stroked.
                path.moveTo(19.5f, 3.5f); path.lineTo(11, 12); c.drawPath(path, p);
                path.reset();
                path.moveTo(11, 12); path.cubicTo(8, 11, 6, 13, 6, 15.5f);
                path.cubicTo(6, 17.5f, 4.5f, 18.5f, 3.5f, 19); path.cubicTo(7, 20.5f, 11.5f, 19.5f, 12.5f, 15.5f);
                path.close();
                p.setStyle(Paint.Style.FILL);
                c.drawPath(path, p);
                break;
            case RUN:   // double chevron
                path.moveTo(5, 6); path.lineTo(11, 12); path.lineTo(5, 18);
                path.moveTo(12, 6); path.lineTo(18, 12); path.lineTo(12, 18);
                c.drawPath(path, p);
                break;
            case GEAR:
            {
                c.drawCircle(12, 12, 3, p);
                // Eight spokes at 45-degree steps from radius 6.5 to 9; for i=2, a=pi/2 and the
                // spoke runs from (12,18.5) down to (12,21).
                for (int i = 0; i < 8; i++)
                {
                    double a = i * Math.PI / 4;
                    float r1 = 6.5f, r2 = 9f;
                    c.drawLine(12 + (float) Math.cos(a) * r1, 12 + (float) Math.sin(a) * r1,
                            12 + (float) Math.cos(a) * r2, 12 + (float) Math.sin(a) * r2, p);
                }
                c.drawCircle(12, 12, 6.5f, p);
                break;
            }
            // SAVE and LOAD share the open tray and vertical shaft and differ only in the chevron:
            // at the shaft's bottom end (y=15) pointing down for SAVE, at its top end (y=3.5)
            // pointing up for LOAD.
            case SAVE:   // download into a tray
            case LOAD:   // upload from a tray
                path.moveTo(4, 14); path.lineTo(4, 20); path.lineTo(20, 20); path.lineTo(20, 14);
                c.drawPath(path, p);
                c.drawLine(12, 3.5f, 12, 15, p);
                path.reset();
                if (icon == SAVE)
                {
                    path.moveTo(7.5f, 10.5f); path.lineTo(12, 15); path.lineTo(16.5f, 10.5f);
                }
                else
                {
                    path.moveTo(7.5f, 8); path.lineTo(12, 3.5f); path.lineTo(16.5f, 8);
                }
                c.drawPath(path, p);
                break;
            case CLOSE:
                c.drawLine(6, 6, 18, 18, p); c.drawLine(18, 6, 6, 18, p);
                break;
            case CHECK:
                path.moveTo(5, 12.5f); path.lineTo(10, 17.5f); path.lineTo(19, 6.5f);
                c.drawPath(path, p);
                break;
            case SKIP:   // play triangle with a bar
                path.moveTo(6, 6); path.lineTo(15, 12); path.lineTo(6, 18); path.close();
                c.drawPath(path, p);
                c.drawLine(18.5f, 6, 18.5f, 18, p);
                break;
            case FAST:   // fast forward: ▶▶
                p.setStyle(Paint.Style.FILL);
                path.moveTo(3.5f, 6.5f); path.lineTo(11.5f, 12); path.lineTo(3.5f, 17.5f); path.close();
                // Both triangles go into one path as separate closed contours, so a single fill
                // draws the pair.
                path.moveTo(12, 6.5f); path.lineTo(20, 12); path.lineTo(12, 17.5f); path.close();
                c.drawPath(path, p);
                break;
            case SLOW:   // slow motion: hourglass
                c.drawLine(6, 4.5f, 18, 4.5f, p); c.drawLine(6, 19.5f, 18, 19.5f, p);
                path.moveTo(7.5f, 4.5f); path.cubicTo(7.5f, 9, 11, 10.5f, 12, 12); path.cubicTo(13, 10.5f, 16.5f, 9, 16.5f, 4.5f);
                path.moveTo(7.5f, 19.5f); path.cubicTo(7.5f, 15, 11, 13.5f, 12, 12); path.cubicTo(13, 13.5f, 16.5f, 15, 16.5f, 19.5f);
                c.drawPath(path, p);
                // The hourglass outline is stroked first; the path is then reset so only the small
                // sand triangle is filled.
                path.reset();
                p.setStyle(Paint.Style.FILL);
                path.moveTo(9.5f, 19); path.lineTo(12, 16); path.lineTo(14.5f, 19); path.close();
                c.drawPath(path, p);
                break;
            case BACK:   // ← left arrow
                c.drawLine(19, 12, 5.5f, 12, p);
                path.moveTo(11, 6.5f); path.lineTo(5.5f, 12); path.lineTo(11, 17.5f);
                c.drawPath(path, p);
                break;
            case HELP:   // question mark
                path.moveTo(8.5f, 9); path.cubicTo(8.5f, 5, 15.5f, 5, 15.5f, 9);
                path.cubicTo(15.5f, 12, 12, 12, 12, 15);
                c.drawPath(path, p);
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(12, 19, 1.4f, p);
                break;
            case TOUCH:   // cursor
                c.drawCircle(12, 12, 7, p);
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(12, 12, 2.5f, p);
                break;
            case RESET:   // circular arrow
                // Arc on a radius-7 circle from -60 degrees sweeping 290; with Android's clockwise
                // angles its start is about (15.5, 5.9), which is where the arrowhead below sits.
                path.addArc(new RectF(5, 5, 19, 19), -60, 290);
                c.drawPath(path, p);
                path.reset();
                path.moveTo(15.5f, 3.5f); path.lineTo(16, 6.4f); path.lineTo(13.1f, 7.2f);
                c.drawPath(path, p);
                break;
            case CAMERA:   // camera
                path.moveTo(3.5f, 8); path.lineTo(7.5f, 8); path.lineTo(9.2f, 5.5f);
                path.lineTo(14.8f, 5.5f); path.lineTo(16.5f, 8); path.lineTo(20.5f, 8);
                path.lineTo(20.5f, 19); path.lineTo(3.5f, 19); path.close();
                c.drawPath(path, p);
                c.drawCircle(12, 13.2f, 3.6f, p);
                break;
            case LOCATE:   // location arrow
                p.setStyle(Paint.Style.FILL);
                path.moveTo(12, 3.5f); path.lineTo(19.5f, 20); path.lineTo(12, 15.5f);
                path.lineTo(4.5f, 20); path.close();
                c.drawPath(path, p);
                break;
            case DEBUG:   // terminal prompt
                path.moveTo(5, 7.5f); path.lineTo(10, 12); path.lineTo(5, 16.5f);
                c.drawPath(path, p);
                c.drawLine(12.5f, 17, 19, 17, p);
                break;
            // Unknown ids draw a plain circle instead of nothing, so a bad id still gives a
            // visible button.
            default:
                c.drawOval(new RectF(6, 6, 18, 18), p);
                break;
        }
        // Undoes the translate and scale only; paint changes made above are not undone.
        c.restore();
    }
}
