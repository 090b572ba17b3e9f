package org.evnerix.port;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import java.util.Arrays;

final class Controls extends FrameLayout implements Choreographer.FrameCallback, SensorEventListener {
    private boolean menuSeen;
    private int renderH;
    private int zoneLabelCount;
    private final Input in = new Input();
    /**
     * 27 slots of 72 values each (27 × 72 = 1944). The menu reads slot 26's rectangle at 26 × 72 +
     * 64, up to index 1939.
     */
    private final float[] slotValues = new float[1944];
    /**
     * Seven colours, two values each: palette amounts start at colour × 2, Memory amounts at 14 +
     * colour × 2.
     */
    private final float[] bodyAmounts = new float[28];
    private final float[] bodyDetails = new float[14];
    private final float[] zoneLabels = new float[105];
    private int mode = 0;
    private int screen = -1;
    private long menuFrame = -100L;
    private int cancelFinger = -1;
    private final Settings settings;
    private final Haptics haptics;
    private final boolean lymphHearts;
    private final PalettePicker picker;
    private final PalettePicker memoryPicker;

    /** Touch layer drawn over the game. */
    private final class TouchView extends View {
        private boolean bodyDragPending;
        private boolean bodyLymphaHeld;
        private boolean bodyReleasePending;
        private boolean bodyStatsHeld;
        private boolean bodyTransferHeld;
        private boolean cardTap;
        private boolean depositHint;
        private boolean dragging;
        private boolean drawnSomething;
        private int drawnZoneCount;
        private long guideUntil;
        private float guideX;
        private float guideY;
        private boolean handDrawing;
        private float handTaken;
        private boolean heartProgressHeld;
        private boolean heartTicked;
        private boolean hintUse;
        private boolean listScroll;
        private boolean longFired;
        private boolean lookUse;
        private float lookX;
        private float lookY;
        private int memoryCardAction;
        private boolean memoryPour;
        private int menuShown;
        private int paletteCardAction;
        private boolean pourPressed;
        private boolean pouring;
        private boolean skippingLines;
        private Runnable strokePress;
        private boolean twoFinger;
        private float uiDownX;
        private float uiDownY;
        private int uiFingers;
        private float uiLastX;
        private float uiLastY;
        private boolean videoContact;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean stickShown = true;
        private int stickId = -1;
        private int lookId = -1;
        private int hintId = -1, uiId = -1, uiId2 = -1, uiId3 = -1, bodyTransferColour = -1;
        private final Runnable bodyTransferRelease = this::releaseBodyTransfer;
        private int bodyTarget = -1;
        private final Runnable bodyDragReady = this::finishBodyDragStart;
        // While a subtitle is held, keeps tapping the skip key.
        private final Runnable skipHold = new Runnable() { public void run() {
            if (!skippingLines) return;
            if (shown(262144, 800)) in.tapKey(skipKey);
            postDelayed(this, 200);
        } };
        // Where the hand took its colour from: 0 nothing, 1 and 2 a zone,
        // 3 the Memory, 4 the palette.
        private int handFrom = 0, handColour = -1, handZone = -1;
        private float handPeak = -1, handDestAt = -1;
        private final RectF paletteCard = new RectF();
        private final RectF memoryCard = new RectF();
        private final float[] drawnDetails = new float[14];
        private final float[] drawnAmounts = new float[28];
        private final float[] drawnZones = new float[105];
        // Seven menu rectangles (slots 20 to 26) and slot 18, four values each.
        private final float[] menuRects = new float[32];
        private final long[] menuSeen = new long[8];
        /**
         * 1 puts the label left of the box, 2 right of it, and anything else centred above it.
         */
        private final int[] menuSide = {1, 0, 2, 2, 1, 2, 2, 1};
        /**
         * Vertical position of a side label as a fraction of the inner box; it is not used for a
         * label placed above.
         */
        private final float[] menuHeight = {0.5f, 0.0f, 0.3f, 0.3f, 0.5f, 0.85f, 0.5f, 0.5f};
        private final Paint menuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int dragButton = 0;
        private int strokeId = -1;
        private int depositZone = -1;
        private final Runnable depositStep = this::depositStep;
        private int colourId = -1;

        private void finishBodyDragStart() {
            bodyDragPending = false;
            if (!dragging && !bodyReleasePending) return;
            if (dragButton != 0 || screen != 3) return;
            // Cursor coordinates are fractions of the view size, in 0 to 1.
            in.cursorTo(uiLastX / getWidth(), uiLastY / getHeight());
            // A release that arrived while the start was pending is carried out only now.
            if (bodyReleasePending) {
                bodyReleasePending = false;
                // The transfer release follows 90 ms after the cursor move.
                postDelayed(bodyTransferRelease, 90);
            }
        }

        // Whether a touch or drag on the body screen is still in progress.
        boolean bodyGesture() {
            return uiId >= 0 || uiId2 >= 0 || dragging || pouring
                || bodyTransferHeld || picker.held() || memoryPicker.held();
        }

        private void startBodyColour(boolean fromMemory, int colour) {
            if (pouring) return;
            float[] point = (fromMemory ? memoryPicker : picker).heartPoint(colour);
            if (point == null) return;
            in.cursorTo(point[0], point[1]);
            beginPour();
        }

        private void bodyColour(boolean fromMemory, int colour, boolean pressed) {
            if (!pressed) {
                stopPouring();
                releaseHand();
                return;
            }
            boolean holding = handHolds();
            // Touching the Memory heart of the same colour the hand took from the Memory taps key
            // 103, the same key useCard uses for "back", and empties the hand.
            if (holding && fromMemory && handFrom == 3 && handColour == colour) {
                stopPouring();
                in.tapKey(103);
                clearHand();
                return;
            }
            // While the hand holds some other colour, the touch drops it into the touched picker
            // as card action 1.
            if (handHolds()) {
                useCard((fromMemory ? 32 : 16) | 1);
                return;
            }
            cancel();
            guideUntil = 0;
            heartTicked = false;
            resetBodyTransferColour();
            if (fromMemory) {
                bodyTransferColour = colour;
            }
            float amount = bodyAmounts[(fromMemory ? 14 : 0) + colour * 2];
            in.key(105, true);
            memoryPour = fromMemory;
            // A hand is started only when more than 0.5 of the colour is available.
            if (amount > 0.5f) {
                startHand(fromMemory ? 3 : 4, colour, -1);
                startBodyColour(fromMemory, colour);
            }
        }

        // The amount left at the hand's source, or -1 when it cannot be read.
        private float handSource() {
            switch (handFrom) {
                case 1:
                case 2:
                    // A zone source is readable only while bodyDetails[12] still names the same
                    // zone. The colour is filled in from bodyDetails[0] the first time it is
                    // needed.
                    if (handZone >= 0 && Math.round(bodyDetails[12]) == handZone) {
                        if (handColour < 0) {
                            handColour = Math.round(bodyDetails[0]);
                        }
                        // With lymphHearts, a take with handFrom 2 reads slot 13 instead of slot
                        // 1.
                        return bodyDetails[handFrom == 2 && lymphHearts ? 13 : 1];
                    }
                    return -1;
                case 3:
                    return bodyAmounts[handColour * 2 + 14];
                case 4:
                    return bodyAmounts[handColour * 2];
                default:
                    return -1;
            }
        }

        private void startHand(int handFrom, int handColour, int handZone) {
            this.handFrom = handFrom;
            this.handColour = handColour;
            this.handZone = handZone;
            handPeak = -1;
            handTaken = 0;
            handDestAt = -1;
            handDrawing = true;
            // Runs after the resets because handSource reads handFrom, handColour and handZone.
            // When this returns -1, handFrame sets the peak on the first readable frame.
            handPeak = handSource();
            Log.i("TheVoid", "body: hand from " + handFrom + ", colour " + this.handColour + ", zone " + handZone
                + ", source " + handPeak);
            invalidate();
        }

        private void releaseHand() {
            if (handFrom == 0 || !handDrawing) return;
            // With lymphHearts, a take with handFrom 2 is dropped on release rather than kept in
            // the hand.
            if (lymphHearts && handFrom == 2) {
                clearHand();
                return;
            }
            handDrawing = false;
            handDestAt = -1;
            Log.i("TheVoid", "body: hand holds " + handTaken + " of colour " + handColour);
            invalidate();
        }

        private void clearHand() {
            if (handFrom == 0) return;
            handFrom = 0;
            handColour = -1;
            invalidate();
        }

        private boolean handHolds() {
            // && binds tighter than ||, so a recent shown(512, 300) counts as holding even when no
            // hand is set.
            return handFrom != 0 && !handDrawing && handTaken >= 0.5f || shown(512, 300);
        }

        private void handFrame() {
            if (handFrom == 0) return;
            float source = handSource();
            if (source >= 0) {
                // The peak may only rise while drawing. After release it stays fixed, so the taken
                // amount keeps measuring what left the source.
                if (handPeak < 0 || handDrawing && source > handPeak) {
                    handPeak = source;
                }
                // Example: peak 6 and source 3.5 give 2.5 taken. A source above the peak gives 0,
                // never a negative amount.
                handTaken = Math.max(0.0f, handPeak - source);
            }
            if (!handDrawing && handColour >= 0) {
                float dest;
                if (handFrom == 1) {
                    // The destination is the other side: a take from a zone with handFrom 1 lands
                    // in the Memory amounts, and one with handFrom 2 lands in the palette amounts.
                    dest = bodyAmounts[handColour * 2 + 14];
                } else if (handFrom == 2) {
                    dest = bodyAmounts[handColour * 2];
                } else {
                    dest = -1;
                }
                // Sampled once, on the first frame after release, as the baseline for the put
                // test.
                if (handDestAt < 0) {
                    handDestAt = dest;
                }
                // Back at the source when it refilled so that less than 0.5 is missing from its
                // peak.
                boolean back = source >= 0 && handTaken < 0.5f;
                // Emptied into the destination once it rose by at least max(0.5, half the taken
                // amount). For example, a hand that took 3 needs the destination up by 1.5, and
                // one that took 0.6 needs 0.5.
                boolean put = dest >= 0 && handDestAt >= 0 && dest - handDestAt >= Math.max(0.5f, handTaken * 0.5f);
                if (back || put) {
                    Log.i("TheVoid", "body: hand empty (" + (put ? "put" : "back") + ")");
                    clearHand();
                }
            }
        }

        // Card action under the point, with 0x10 for the palette card and 0x20 for the Memory card.
        private int cardAt(float x, float y) {
            if (paletteCardAction != 0 && paletteCard.contains(x, y)) {
                return paletteCardAction | 0x10;
            }
            if (memoryCardAction != 0 && memoryCard.contains(x, y)) {
                return memoryCardAction | 0x20;
            }
            return 0;
        }

        private void useCard(int card) {
            int colour = handColour;
            haptics.tick();
            // The low four bits hold the card action, and action 2 sends the colour back.
            if ((card & 0xf) == 2) {
                Log.i("TheVoid", "body: card, colour " + colour + " back");
                in.tapKey(103);
            } else {
                boolean toMemory = (card & 0x20) != 0;
                PalettePicker target = toMemory ? memoryPicker : picker;
                float[] drop = colour >= 0 ? target.heartPoint(colour) : null;
                Log.i("TheVoid", "body: card, colour " + colour + " into the " + (toMemory ? "Memory" : "palette")
                    + (drop == null ? " (its drop not seen)" : ""));
                if (drop != null) {
                    in.key(105, true);
                    in.cursorTo(drop[0], drop[1]);
                    // The press waits 40 ms after the cursor move, and the release comes at 110 ms
                    // together with key 105.
                    postDelayed(() -> GameActivity.nativeMouseButton(0, true), 40);
                    postDelayed(() -> {
                        GameActivity.nativeMouseButton(0, false);
                        in.key(105, false);
                    }, 110);
                }
            }
            clearHand();
        }

        private boolean heartShown() {
            if (twoFinger || cardTap) return false;
            if (uiId >= 0) {
                // While touching, the heart shows only after it has ticked, and never during a
                // drag on button 1.
                return bodyTarget >= 0 && heartTicked && (!dragging || dragButton != 1);
            }
            return SystemClock.uptimeMillis() < guideUntil;
        }

        void bodyFrame(boolean overBody) {
            if (!overBody) {
                clearHand();
                guideUntil = 0;
                if (drawnSomething) {
                    drawnSomething = false;
                    invalidate();
                }
                return;
            }
            // The tick and log happen once per touch, since heartTicked stays set until the next
            // touch resets it.
            if (uiId >= 0 && !heartTicked && bodyTarget >= 0 && !twoFinger && !dragging && !bodyStatsHeld && !cardTap) {
                heartTicked = true;
                guideX = uiDownX;
                guideY = uiDownY;
                haptics.tick();
                Log.i("TheVoid", "body: heart " + bodyTarget + " touched at " + uiDownX + "," + uiDownY);
            }
            handFrame();
            boolean heartUp = heartShown() && handFrom != 3;
            boolean something = bodyStatsHeld || heartUp || handFrom != 0 || zoneLabelCount > 0;
            // Otherwise the view redraws only when the drawn copies differ from the live values.
            boolean changed = something != drawnSomething
                || something && !(Arrays.equals(drawnDetails, bodyDetails)
                    && Arrays.equals(drawnAmounts, bodyAmounts)
                    && drawnZoneCount == zoneLabelCount
                    && Arrays.equals(drawnZones, zoneLabels));
            // A shown heart forces a redraw on every frame unless a transfer is held or the
            // deposit hint is up.
            if (changed || heartUp && !bodyTransferHeld && !depositHint) {
                System.arraycopy(bodyDetails, 0, drawnDetails, 0, drawnDetails.length);
                System.arraycopy(bodyAmounts, 0, drawnAmounts, 0, drawnAmounts.length);
                System.arraycopy(zoneLabels, 0, drawnZones, 0, drawnZones.length);
                drawnZoneCount = zoneLabelCount;
                drawnSomething = something;
                invalidate();
            }
        }

        void menuFrame(int entering, boolean showingOver) {
            long now = SystemClock.uptimeMillis();
            // Uses & rather than &&, so shown() is evaluated even when showingOver is false.
            boolean show = showingOver & (settings.showMenuLabels && !shown(4194304, 500));
            boolean changed = false;
            int visible = 0;
            for (int k = 0; k <= 7; k++) {
                // k 0 to 6 map to slots 20 to 26, and k 7 maps to slot 18.
                int ord = k < 7 ? 20 + k : 18;
                // entering is a bitmask indexed by slot number.
                if (show && (entering & (1 << ord)) != 0) {
                    menuSeen[k] = now;
                    // 72 values per slot, its rectangle at 64.
                    for (int c = 0; c < 4; c++) {
                        float v = slotValues[ord * 72 + 64 + c];
                        // Changes of 0.002 or less are ignored so that jitter does not force a
                        // redraw.
                        if (Math.abs(menuRects[k * 4 + c] - v) > 0.002f) {
                            menuRects[k * 4 + c] = v;
                            changed = true;
                        }
                    }
                }
                // A label stays up for 300 ms after its slot was last seen entering.
                if (show && now - menuSeen[k] < 300) visible |= 1 << k;
            }
            if (changed || visible != menuShown) {
                menuShown = visible;
                invalidate();
            }
        }

        private void drawMenuLabels(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float textSize = dp(15) * settings.textSize;
            menuPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            menuPaint.setTextSize(textSize);
            for (int k = 0; k <= 7; k++) {
                if ((menuShown & 1 << k) == 0 || k == 3) continue;
                int r = k * 4;
                // Corners may arrive in either order, so min and max are taken before scaling to
                // view pixels.
                float left = Math.min(menuRects[r], menuRects[r + 2]) * w;
                float right = Math.max(menuRects[r], menuRects[r + 2]) * w;
                float top = Math.min(menuRects[r + 1], menuRects[r + 3]) * h;
                float bottom = Math.max(menuRects[r + 1], menuRects[r + 3]) * h;
                float boxW = right - left;
                if (boxW < dp(8)) continue;
                float boxH = bottom - top;
                if (boxH < dp(8)) continue;
                // The label is placed against a box inset by 22% on each side.
                float insetX = boxW * 0.22f;
                float insetY = boxH * 0.22f;
                float innerL = left + insetX;
                float innerR = right - insetX;
                float innerT = top + insetY;
                float innerB = bottom - insetY;
                String label = Settings.gameText(k + 7);
                if (label.isEmpty()) continue;
                float tw = menuPaint.measureText(label);
                float x;
                float y;
                switch (menuSide[k]) {
                    case 1:
                        x = innerL - dp(8) - tw;
                        y = innerT + (innerB - innerT) * menuHeight[k] + 0.35f * textSize;
                        break;
                    case 2:
                        x = innerR + dp(8);
                        y = innerT + (innerB - innerT) * menuHeight[k] + 0.35f * textSize;
                        break;
                    default:
                        x = (innerL + innerR - tw) / 2f;
                        y = innerT - dp(6);
                        break;
                }
                // Clamped so the label stays at least 8 dp inside the view horizontally and clear
                // of the top and bottom edges.
                x = Math.max(dp(8), Math.min(w - tw - dp(8), x));
                y = Math.max(dp(4) + textSize, Math.min(h - dp(6), y));
                if (settings.textContrast) {
                    menuPaint.setColor(Color.argb(150, 6, 8, 12));
                    canvas.drawRoundRect(x - dp(8), y - 1.05f * textSize, tw + x + dp(8), y + 0.45f * textSize,
                        dp(9), dp(9), menuPaint);
                }
                menuPaint.setShadowLayer(dp(3), 0, dp(1), Color.BLACK);
                menuPaint.setColor(k == 3 ? Color.argb(190, 200, 196, 186) : 0xFFF0E6CE);
                canvas.drawText(label, x, y, menuPaint);
                menuPaint.clearShadowLayer();
            }
        }

        private boolean bodyMemory(float x, float y) {
            for (int k = 0; k < 7; k++) {
                // True when the point lies in any of slots 8 to 14.
                if (inSlot(k + 8, x, y, 0)) return true;
            }
            return false;
        }

        private void stopSkipping() {
            skippingLines = false;
            removeCallbacks(skipHold);
        }

        private boolean beginSubtitle(float x, float y) {
            if (!onSubtitle(x / getWidth(), y / getHeight())) return false;
            skippingLines = true;
            // Repeats start after 450 ms and then come every 200 ms while flag 262144 was shown
            // within 800 ms.
            postDelayed(skipHold, 450);
            return true;
        }

        private void beginPour() {
            if (pouring) return;
            pourPressed = true;
            pouring = true;
            in.button(0, true);
        }

        private void releasePour() {
            // Button 0 is released only if beginPour pressed it.
            if (pourPressed) in.button(0, false);
            pourPressed = false;
        }

        private void stopPouring() {
            showBodyTransferLabel();
            memoryPour = false;
            pouring = false;
            releasePour();
            in.key(105, false);
        }

        private float gamePixel() {
            // Game pixels per view pixel, for example 720 / 1440 = 0.5, or 1 while either height
            // is unknown.
            return renderH > 0 && getHeight() > 0 ? (float) renderH / getHeight() : 1;
        }

        private float slop() { return dp(9); }

        private float transferSlop() { return dp(28); }

        private float stickRadius() { return dp(settings.buttonScale * 58); }

        private float rowHeight() { return getHeight() * 0.072f; }

        private boolean onHeartProgress(float x, float y) {
            // Both bounds use the height: the left 40% of the height, in the lower 45% of the
            // view.
            return x <= getHeight() * 0.4f && y >= getHeight() * 0.55f;
        }

        private void heartProgress(boolean heartProgressHeld) {
            // Edge-triggered, so key 100 is sent only when the state changes.
            if (this.heartProgressHeld == heartProgressHeld) return;
            this.heartProgressHeld = heartProgressHeld;
            if (heartProgressHeld) {
                // The cursor moves to the corner before key 100 is pressed.
                in.cursorTo(0, 0);
            }
            in.key(100, heartProgressHeld);
        }

        private void bodyStats(boolean bodyStatsHeld) {
            if (this.bodyStatsHeld == bodyStatsHeld) return;
            this.bodyStatsHeld = bodyStatsHeld;
            if (bodyStatsHeld) {
                longFired = true;
            }
            // Without touch adaptations the game's key 102 shows the stats. With them, the pickers
            // show amount labels instead.
            if (!settings.touchAdaptations) {
                in.key(102, bodyStatsHeld);
            }
            picker.setAmountLabels(bodyStatsHeld && settings.touchAdaptations);
            memoryPicker.setAmountLabels(bodyStatsHeld && settings.touchAdaptations);
            invalidate();
        }

        private void bodySource(boolean bodyLymphaHeld) {
            if (this.bodyLymphaHeld == bodyLymphaHeld) return;
            this.bodyLymphaHeld = bodyLymphaHeld;
            in.key(104, bodyLymphaHeld);
        }

        @Override public boolean onHoverEvent(MotionEvent event) {
            // Hover drives the heart progress only on screen 9.
            if (screen != 9) return super.onHoverEvent(event);
            boolean over = event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT
                && onHeartProgress(event.getX(), event.getY());
            heartProgress(over);
            return true;
        }

        /** Drops every touch in progress and releases whatever it held down. */
        void cancel() {
            videoContact = false;
            removeCallbacks(depositStep);
            depositZone = -1;
            stopSkipping();
            bodyStats(false);
            bodySource(false);
            removeCallbacks(bodyDragReady);
            removeCallbacks(bodyTransferRelease);
            // Read before releaseBodyTransfer runs. When a transfer was held on button 0, the
            // drag's button is not released again below.
            boolean loaned = bodyTransferHeld;
            releaseBodyTransfer();
            clearHand();
            guideUntil = 0;
            depositHint = false;
            cardTap = false;
            bodyReleasePending = false;
            bodyDragPending = false;
            heartProgress(false);
            removeCallbacks(uiLongPress);
            stopPouring();
            removeCallbacks(fling);
            if (stickId >= 0) stickRelease();
            if (hintId >= 0 && hintUse) in.button(1, false);
            hintId = -1;
            endLookUse();
            // A list scroll never pressed a button, so there is nothing to release for it.
            if (dragging && !listScroll && (!loaned || dragButton != 0)) in.button(dragButton, false);
            listScroll = false;
            dragging = false;
            if (strokePress != null) {
                removeCallbacks(strokePress);
                strokePress = null;
                strokeId = -1;
            }
            // A stroke whose delayed press already ran has button 0 down.
            if (strokeId >= 0) { strokeId = -1; in.button(0, false); }
            in.cancelClicks();
            uiId2 = -1; uiId = -1; lookId = -1; uiFingers = 0; uiId3 = -1;
            colourId = cancelFinger = -1;
            twoFinger = false;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // Body details are drawn only on screen 3 with touch adaptations on.
            if (settings.touchAdaptations && screen == 3) {
                drawBodyDetails(canvas);
            }
            if (menuShown != 0 && (screen == 7 || screen == 5)) {
                drawMenuLabels(canvas);
            }
            // In mode 0 with the stick shown, only the look ring can be drawn.
            if (mode == 0 && stickShown) {
                if (lookUse && lookId >= 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(3));
                    paint.setColor(Color.argb(150, 255, 255, 255));
                    canvas.drawCircle(lookX, lookY, dp(40), paint);
                }
                return;
            }
        }
    }
}
