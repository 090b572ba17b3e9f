package org.evnerix.port;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;
import android.widget.FrameLayout;

final class Controls extends FrameLayout implements Choreographer.FrameCallback, SensorEventListener {
    /**
     * Slots read below: 0 heart zone, 1 hearts, 2 maximum, 3 and 4 the stats heart row, 5 to 11
     * the seven stat percentages, 12 glyph id, 13 lymph amount.
     */
    private final float[] bodyDetails = new float[14];
    private final String[] bodyStatNames = new String[7];
    private final Settings settings;
    private final boolean lymphHearts;
    private final PalettePicker picker;

    // Up to 21 labels of five floats each: zone, x, y, amount, cap.
    private final float[] zoneLabels = new float[105];
    private int zoneLabelCount;
    private int renderW;
    private int renderH;

    private final class TouchView extends View {
        private static final int LEFT = 1;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private int uiId = -1;
        private float uiDownX;
        private float uiDownY;
        private float guideX;
        private float guideY;

        private int handFrom = 0;
        private boolean handDrawing;
        private float handTaken;
        private float handPeak = -1f;
        private int handColour = -1;

        private final String[] statLines = new String[8];
        private final float[] statValues = new float[9];
        private int statNames = -1;
        private float statWidth;
        private float statTextSize;

        private boolean bodyStatsHeld;
        private int memoryCardAction;
        private int paletteCardAction;

        /**
         * Negative means no heart card this frame. It is reset on every draw before the heart
         * card, and drawHandDrop reads it, so the card must be drawn first.
         */
        private float heartCardTop = -1f;
        private float heartCardBottom = -1f;
        private float bodyTextWidth;
        private float bodyTextRight;
        private boolean bodyTransferHeld;

        /**
         * One slot per label, filled in draw order. Skipped labels leave no gap, so an index here
         * is not an index into zoneLabels; labelZones maps it back to the zone.
         */
        private final float[] labelRects = new float[84];
        private final float[] labelCircles = new float[42];
        private final int[] labelZones = new int[21];
        private int labelsDrawn;

        private boolean depositHint;

        /**
         * Rounds up, so 2.1 shows as 3. Negative, NaN or infinite values show a dash.
         */
        private String amount(float value) {
            return Float.isFinite(value) && value >= 0f
                    ? Integer.toString((int) Math.ceil(value))
                    : "—";
        }

        private void bodyCard(Canvas c, float left, float top, float width, float height) {
            bodyTextWidth = Math.max(1f, width - dp(32f));
            bodyTextRight = left + width - dp(12f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(settings.textContrast ? 235 : 180, 10, 10, 16));
            c.drawRoundRect(left, top, left + width, top + height,
                    dp(12f), dp(12f), paint);
        }

        private void bodyLine(Canvas c, String text, float x, float y, float base, int colour) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(dp(base) * settings.textSize);
            float width = paint.measureText(text);
            // Shrinks the text size in proportion when the text is too wide. For example, 200px of
            // text with 150px of room scales the size by 0.75. The shrunken size stays on the
            // paint, so callers set the size again before measuring.
            float available = Math.max(1f, Math.min(bodyTextWidth, bodyTextRight - x));
            if (width > available) {
                paint.setTextSize(paint.getTextSize() * available / width);
            }
            paint.setColor(colour);
            c.drawText(text, x, y, paint);
        }

        private void layoutStats() {
            float size = dp(18f) * settings.textSize;
            int names = 0;
            for (String name : bodyStatNames) {
                if (name != null && !name.isEmpty()) {
                    names++;
                }
            }
            // Rebuild only when the text size, the count of named stats or any of the nine watched
            // values changed. Float.compare treats NaN as equal to NaN, so a NaN value does not
            // force a rebuild every frame.
            boolean cached = statLines[0] != null && statTextSize == size
                    && statNames == names;
            for (int i = 0; i < 9 && cached; i++) {
                cached = Float.compare(statValues[i], bodyDetails[i + 3]) == 0;
            }
            if (cached) {
                return;
            }
            for (int i = 0; i < 9; i++) {
                statValues[i] = bodyDetails[i + 3];
            }
            statTextSize = size;
            statNames = names;
            statLines[0] = "♡  " + amount(bodyDetails[3]) + " / " + amount(bodyDetails[4]);
            for (int i = 0; i < 7; i++) {
                String name = bodyStatNames[i] == null || bodyStatNames[i].isEmpty()
                        ? Settings.gameText(i) : bodyStatNames[i];
                statLines[i + 1] = name + ": " + Math.round(bodyDetails[i + 5]) + "%";
            }
            paint.setTextSize(size);
            // The heart row is inset 16dp. Stat rows are inset 38dp to clear the colour dot. 20dp
            // of right padding is added last.
            statWidth = dp(16f) + paint.measureText(statLines[0]);
            for (int i = 1; i < 8; i++) {
                statWidth = Math.max(statWidth, dp(38f) + paint.measureText(statLines[i]));
            }
            statWidth += dp(20f);
        }

        private void drawBodyDetails(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float text = settings.textSize;
            memoryCardAction = 0;
            paletteCardAction = 0;
            if (bodyStatsHeld) {
                layoutStats();
                float line = Math.min(dp(27f) * text, (height - dp(16f)) / 9.2f);
                float cardWidth = Math.min(width - dp(16f), Math.max(dp(200f), statWidth));
                float cardHeight = 9.2f * line;
                float top = Math.max(dp(8f), (height - cardHeight) / 2f);
                float left = (width - cardWidth) / 2f;
                bodyCard(canvas, left, top, cardWidth, cardHeight);
                bodyLine(canvas, statLines[0], left + dp(16f), top + line, 18f, 0xffffffff);
                for (int i = 0; i < 7; i++) {
                    float rowY = top + (i + 2.2f) * line;
                    paint.setColor(picker.colour(i));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(left + dp(22f), rowY - dp(5f), dp(6f), paint);
                    bodyLine(canvas, statLines[i + 1], left + dp(38f), rowY, 18f,
                            picker.colour(i));
                }
                return;
            }
            float line = dp(23f) * text;
            // Mode 3 shows zone rings instead of the heart card. The zone must fall within the
            // seven palette colours.
            boolean heart = heartShown() && handFrom != 3;
            int heartZone = Math.round(bodyDetails[0]);
            heart &= heartZone >= 0 && heartZone < 7;
            heartCardTop = -1f;
            heartCardBottom = -1f;
            // Must run before drawHeartCard sets the card bounds that drawHandDrop reads.
            drawZoneLabels(canvas);
            if (heart) {
                drawHeartCard(canvas, heartZone, line);
            }
            if (handFrom != 0 && handColour >= 0 && handColour < 7
                    && (handDrawing || handTaken >= 0.5f)) {
                if (handTaken >= 0.5f && handFrom != 3) {
                    drawHandDrop(canvas, handColour, handTaken, handPeak, line);
                }
                int idle = handDrawing ? 0 : 1;
                int tone = handDrawing ? 0 : 2;
                switch (handFrom) {
                    case 1 -> sideCards(canvas, handColour, false, true, idle, line);
                    case 2 -> sideCards(canvas, handColour, true, false, idle, line);
                    case 3 -> sideCards(canvas, handColour, false, true, 0, line);
                    default -> sideCards(canvas, handColour, true, false, tone, line);
                }
            } else if (heart && !bodyTransferHeld && !depositHint) {
                sideCards(canvas, heartZone, lymphHearts, true, 0, line);
            }
            if (heart && !bodyTransferHeld && !depositHint) {
                drawHeartGuide(canvas, heartZone);
            }
        }

        private void drawHeartCard(Canvas canvas, int zone, float line) {
            float width = getWidth();
            float height = getHeight();
            float text = settings.textSize;
            float hearts = bodyDetails[1];
            float maximum = bodyDetails[2];
            String title = Settings.gameText(zone);
            String heartRow = "♡  " + amount(hearts) + " / " + amount(maximum);
            paint.setTextSize(dp(20f) * text);
            float titleWidth = paint.measureText(title);
            paint.setTextSize(dp(17f) * text);
            float rowWidth = Math.max(titleWidth, paint.measureText(heartRow));
            float artSize = dp(40f) * Math.min(1.3f, text);
            // The 30% screen cap is applied last, so on narrow screens the card can be under
            // 150dp.
            float cardWidth = Math.min(width * 0.30f, Math.max(dp(150f),
                    dp(14f) + rowWidth + dp(10f) + artSize + dp(12f)));
            String lymphRow = lymphHearts ? "↳  " + amount(bodyDetails[13]) : "";
            float cardHeight = line * (lymphHearts ? 3.9f : 2.9f);
            float left = (width - cardWidth) / 2f;
            // While a pointer is down (uiId >= 0) its down point is used; otherwise the last guide
            // point is.
            float touchY = uiId >= 0 ? uiDownY : guideY;
            // The card goes to the half away from the touch: a touch in the top half puts it 78dp
            // above the bottom, otherwise 12dp from the top.
            float top = touchY < height / 2f ? height - cardHeight - dp(78f) : dp(12f);
            heartCardTop = top;
            heartCardBottom = top + cardHeight;
            bodyCard(canvas, left, top, cardWidth, cardHeight);
            // Narrows the text area set by bodyCard so the rows stop short of the glyph at the
            // right.
            bodyTextWidth = Math.max(1f, cardWidth - dp(36f) - artSize);
            bodyTextRight = left + cardWidth - artSize - dp(20f);
            bodyLine(canvas, title, left + dp(14f), top + line, 20f, picker.colour(zone));
            bodyLine(canvas, heartRow, left + dp(14f), top + 1.95f * line, 17f, 0xffffffff);
            if (lymphHearts) {
                bodyLine(canvas, lymphRow, left + dp(14f), top + 2.9f * line, 17f, 0xffffffff);
            }
            bar(canvas, left + dp(14f), top + (lymphHearts ? 3.3f : 2.3f) * line,
                    cardWidth - dp(28f), hearts, 0f, maximum, zone);
            Bitmap art = bodyGlyph(Math.round(bodyDetails[12]));
            if (art != null) {
                paint.setColor(0xffffffff);
                float artX = left + cardWidth - artSize - dp(10f);
                float artY = top + (2.2f * line - artSize) / 2f + dp(2f);
                canvas.drawBitmap(art, null, new RectF(artX, artY, artX + artSize,
                        artY + artSize), paint);
            }
        }

        private void bar(Canvas c, float x, float y, float width, float value,
                float add, float max, int colour) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(100, 255, 255, 255));
            c.drawRect(x, y, x + width, y + dp(5f), paint);
            if (max <= 0f) {
                return;
            }
            // left is the solid fill and right the end of the translucent pending part, both
            // clamped to 0..1. For example, value 3, add 2, max 10 gives solid to 30% and
            // translucent from 30% to 50%. A max of zero or less draws only the track, which
            // avoids a division by zero.
            float left = Math.max(0f, Math.min(1f, value / max));
            float right = Math.max(0f, Math.min(1f, (value + add) / max));
            if (right > left) {
                paint.setColor(0x90000000 | (picker.colour(colour) & 0xffffff));
                c.drawRect(x + width * left, y, x + width * right, y + dp(5f), paint);
            }
            paint.setColor(picker.colour(colour));
            c.drawRect(x, y, x + width * left, y + dp(5f), paint);
        }

        private void drawHeartGuide(Canvas c, int zone) {
            float x = uiId >= 0 ? uiDownX : guideX;
            float y = uiId >= 0 ? uiDownY : guideY;
            float radius = dp(26f);
            // Cycles 0..1 every 1100ms. The three chevrons per side are a third apart and fade
            // from alpha 255 at the ring to 20 at 54dp out.
            float time = (SystemClock.uptimeMillis() % 1100L) / 1100f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3f));
            paint.setColor(0xd0000000 | (picker.colour(zone) & 0xffffff));
            c.drawCircle(x, y, radius, paint);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Starts at -1 only with lymph hearts, so left-pointing chevrons appear only then.
            // Right-pointing ones always appear.
            for (int side = lymphHearts ? -1 : 1; side <= 1; side += 2) {
                for (int i = 0; i < 3; i++) {
                    float progress = (i + time) / 3f;
                    float tip = x + side * (radius + dp(14f) + dp(54f) * progress);
                    float size = dp(9f);
                    paint.setColor(Color.argb(
                            (int) (20 + 235 * (1f - progress)), 255, 255, 255));
                    c.drawLine(tip - side * size, y - size, tip, y, paint);
                    c.drawLine(tip - side * size, y + size, tip, y, paint);
                }
            }
            paint.setStrokeCap(Paint.Cap.BUTT);
        }

        private void drawHandDrop(Canvas c, int zone, float taken, float peak, float line) {
            float width = getWidth();
            float height = getHeight();
            int colour = picker.colour(zone);
            float centreX = width / 2f;
            float near = height * 0.42f;
            // Keep clear of the heart card: above it when the card sits low, below it otherwise.
            float radius = dp(44f) * settings.textSize;
            float centreY = heartCardTop >= 0f && heartCardTop > height / 2f
                    ? Math.min(near, heartCardTop - radius - line - dp(22f))
                    : heartCardBottom >= 0f
                    ? Math.max(near, heartCardBottom + radius + dp(20f)) : near;
            paint.setTextSize(dp(15f) * settings.textSize);
            String title = Settings.gameText(zone);
            // Half-width of the backdrop: wide enough for the ring plus 16dp, or for the title
            // plus 14dp.
            float quarter = Math.max(dp(16f) + radius,
                    paint.measureText(title) / 2f + dp(14f));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(settings.textContrast ? 220 : 160, 10, 10, 16));
            c.drawRoundRect(centreX - quarter, centreY - radius - dp(12f),
                    centreX + quarter, centreY + radius + line + dp(14f),
                    dp(18f), dp(18f), paint);
            // Fill fraction. For example, taken 3 with peak 12 fills a quarter. With no usable
            // peak, any positive amount fills the whole circle.
            float amount = peak > 0.5f ? Math.min(1f, taken / peak)
                    : taken > 0f ? 1f : 0f;
            c.save();
            // Top edge of the clip. Amount 0 leaves an empty clip at the bottom and amount 1
            // exposes the whole circle.
            float fill = centreY + radius - 2f * radius * amount;
            c.clipRect(centreX - radius, fill, centreX + radius, centreY + radius);
            paint.setColor(colour);
            c.drawCircle(centreX, centreY, radius, paint);
            c.restore();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, dp(2f)));
            paint.setColor(Color.argb(230, 255, 255, 255));
            c.drawCircle(centreX, centreY, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            float numberSize = dp(22f) * settings.textSize;
            paint.setTextSize(numberSize);
            // Integer weighted brightness. Yellow (255,255,0) gives 225930 / 1000 = 225, which is
            // over 150, so the number is drawn dark.
            int luma = (299 * ((colour >> 16) & 0xff) + 587 * ((colour >> 8) & 0xff)
                    + 114 * (colour & 0xff)) / 1000;
            float textY = centreY + numberSize * 0.35f;
            // True when the fill reaches the top of the number. Dark text is used only then;
            // otherwise white text with a shadow stays readable over the empty ring.
            boolean fits = fill <= textY - numberSize * 0.80f;
            paint.setColor(luma > 150 && fits ? 0xff101018 : 0xffffffff);
            if (!fits) {
                paint.setShadowLayer(dp(2f), 0f, 0f, 0xff000000);
            }
            c.drawText("+" + Math.round(taken), centreX, textY, paint);
            paint.clearShadowLayer();
            paint.setTextSize(dp(15f) * settings.textSize);
            paint.setColor(0xfff0e8d4);
            c.drawText(title, centreX, centreY + radius + line, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }

        private void drawZoneLabels(Canvas canvas) {
            labelsDrawn = 0;
            // Rings exist only in mode 3. A zero render size would make the mapping below divide
            // by zero.
            if (handFrom != 3 || zoneLabelCount <= 0 || renderW <= 0 || renderH <= 0) {
                return;
            }
            float width = getWidth();
            float height = getHeight();
            float textSize = dp(14f) * settings.textSize;
            float pad = dp(6f);
            float radius = dp(26f);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics m = paint.getFontMetrics();
            for (int i = 0; i < zoneLabelCount; i++) {
                int b = i * 5;
                // Maps a render-space position to view pixels. For example, renderW 320, a view
                // 1080 wide and x 148 give (148 + 12) / 320 * 1080 = 540.
                float centreX = (zoneLabels[b + 1] + 12f) / renderW * width;
                float centreY = (zoneLabels[b + 2] + 35f) / renderH * height;
                // Labels more than pad off-screen are dropped. Only the slightly off ones are
                // clamped back in below.
                if (centreX < -pad || centreX > width + pad
                        || centreY < -pad || centreY > height + pad) {
                    continue;
                }
                // Keep the ring fully on-screen so the finger always has it.
                centreX = Math.max(radius, Math.min(width - radius, centreX));
                centreY = Math.max(radius, Math.min(height - radius, centreY));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(3f));
                paint.setColor(handColour >= 0 && handColour < 7
                        ? 0xd0000000 | (picker.colour(handColour) & 0xffffff) : 0xffffffff);
                canvas.drawCircle(centreX, centreY, radius, paint);
                String text = amount(zoneLabels[b + 3]) + " / "
                        + amount(zoneLabels[b + 4]);
                float half = paint.measureText(text) / 2f + pad;
                float top = centreY - radius - dp(8f);
                float rectPad = pad * 0.6f;
                // Places the text so its descent sits rectPad above the gap over the ring. The box
                // then extends up by the ascent plus rectPad.
                float baseline = top - rectPad - m.descent;
                float rectTop = baseline + m.ascent - rectPad;
                float rectBottom = top;
                // Moves only the box, not the ring, back inside the screen. For example, centreX
                // 20 and half 50 give shiftX 30, so the box starts at x 0.
                float shiftX = Math.max(0f, half - centreX) - Math.max(0f, centreX + half - width);
                float shiftY = Math.max(0f, -rectTop) - Math.max(0f, rectBottom - height);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(settings.textContrast ? 220 : 160, 10, 10, 16));
                canvas.drawRoundRect(centreX - half + shiftX, rectTop + shiftY,
                        centreX + half + shiftX, rectBottom + shiftY, dp(8f), dp(8f), paint);
                if (handColour >= 0 && handColour < 7) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1.5f, dp(1.5f)));
                    paint.setColor(0xb0000000 | (picker.colour(handColour) & 0xffffff));
                    canvas.drawRoundRect(centreX - half + shiftX, rectTop + shiftY,
                            centreX + half + shiftX, rectBottom + shiftY, dp(8f), dp(8f), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                paint.setColor(0xffffffff);
                canvas.drawText(text, centreX + shiftX, baseline + shiftY, paint);
                // Hit data is stored at the drawn position and matches what labelAt searches.
                int out = labelsDrawn++;
                labelCircles[out * 2] = centreX;
                labelCircles[out * 2 + 1] = centreY;
                labelRects[out * 4] = centreX - half + shiftX;
                labelRects[out * 4 + 1] = rectTop + shiftY;
                labelRects[out * 4 + 2] = centreX + half + shiftX;
                labelRects[out * 4 + 3] = rectBottom + shiftY;
                labelZones[out] = Math.round(zoneLabels[b]);
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }

        /**
         * Returns a drawn-label index or -1. Rings win first, nearest centre within 32dp, and with
         * <= a later ring wins a tie. Only if no ring is near are the text boxes checked, each
         * grown by 6dp, and the first match is returned.
         */
        private int labelAt(float x, float y) {
            int out = -1;
            float radius = dp(26f) + dp(6f);
            double best = radius;
            for (int i = 0; i < labelsDrawn; i++) {
                double distance = Math.hypot(x - labelCircles[i * 2], y - labelCircles[i * 2 + 1]);
                if (distance <= best) {
                    best = distance;
                    out = i;
                }
            }
            if (out >= 0) {
                return out;
            }
            float pad = dp(6f);
            for (int i = 0; i < labelsDrawn; i++) {
                if (x >= labelRects[i * 4] - pad && x <= labelRects[i * 4 + 2] + pad
                        && y >= labelRects[i * 4 + 1] - pad
                        && y <= labelRects[i * 4 + 3] + pad) {
                    return i;
                }
            }
            return -1;
        }
    }
}
