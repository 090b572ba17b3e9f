package org.evnerix.port;

import android.content.Context;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;

final class Controls extends FrameLayout implements Choreographer.FrameCallback,
        SensorEventListener {
    private interface BoolSink { void set(boolean v); }

    // One wheel notch per 18% change in pinch distance.
    private static final double NOTCH = Math.log(1.18);
    private long heartClicked;
    private float mapF;
    private float mapW;
    private long strokeEnded;
    private final Input in = new Input();
    private int screen = -1;
    private final Settings settings;
    private final Haptics haptics;
    private final boolean lymphHearts;
    private final PalettePicker picker;

    private interface FloatSink { void set(float v); }
    private interface IntSink { void set(int v); }

    private final class TouchView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int uiId = -1;
        private int uiId2 = -1;
        private float uiDownX, uiDownY, uiLastX, uiLastY;
        private long uiDownTime;
        private boolean twoFinger;
        private float twoDownX, twoDownY;
        private float pinchDist;
        // Midpoint of the two fingers at the previous move step.
        private float lastMidY;
        private float scrollRest;
        // Pinch not yet turned into whole wheel steps.
        private float zoomRest;
        private long twoDownTime;
        private boolean twoMoved;
        private boolean listScroll, longFired;
        private boolean dragging, strokeShort;
        private int bodyTarget = -1;
        /**
         * Kept as one instance so removeCallbacks can find the posted runnable again.
         */
        private final Runnable bodyDragReady = this::finishBodyDragStart;
        private boolean bodyDragPending;
        private boolean bodyReleasePending;
        private boolean bodyStatsHeld;
        private boolean bodyTransferHeld;
        private boolean heartProgressHeld;
        private boolean heartTicked;
        private boolean cardTap;
        private boolean depositHint;
        private int depositZone = -1;
        private boolean handDrawing;
        private int handFrom = 0;
        private boolean pouring;
        private int dragButton = 0;
        private final VelocityTracker[] tracker = new VelocityTracker[1];
        private Runnable strokePress;
        private int strokeId = -1;
        private float strokeX, strokeY;
        private float strokeLength;
        private int colourId = -1;
        private float colourY;
        private float dragScale;
        private boolean flingPixels;
        private float flingVelocity, flingRest;
        private long flingTime;
        // The previous tap, so a quick second tap lands on the same spot.
        private long lastTapTime;
        private float lastTapX, lastTapY;
        // Where a tap on the body screen points the guide, and until when.
        private float guideX, guideY;
        private long guideUntil;

        TouchView(Context c) { super(c); }

        private void ui(MotionEvent e) {
            if (threeFingerTap(e)) return;
            int act = e.getActionMasked(), idx = e.getActionIndex();
            int id = e.getPointerId(idx);
            float w = getWidth(), h = getHeight();
            // Created on first use and reused, cleared on each first press.
            if (tracker[0] == null) tracker[0] = VelocityTracker.obtain();
            if (act == MotionEvent.ACTION_DOWN) {
                // While a deposit zone is open, any press is taken as a card tap. Every later
                // event up to the lift is then ignored.
                if (screen == 3 && depositZone >= 0) { cardTap = true; uiId = id; return; }
                // Card and label hits are checked only with touch adaptations on.
                int c = (settings.touchAdaptations && screen == 3 && handFrom != 0 && !handDrawing) ? cardAt(e.getX(idx), e.getY(idx)) : 0;
                if (c != 0) { cardTap = true; uiId = id; useCard(c); return; }
                int l = (settings.touchAdaptations && screen == 3 && handHolds() && depositZone < 0) ? labelAt(e.getX(idx), e.getY(idx)) : -1;
                if (l >= 0) { cardTap = true; uiId = id; depositInto(l); return; }
                cardTap = false;
                heartTicked = false;
                guideUntil = 0;
                depositHint = false;
                // A new press while a body transfer is held cancels it.
                if (bodyTransferHeld) cancel();
                tracker[0].clear();
                // A new press stops any running fling.
                removeCallbacks(fling);
                uiId = id;
                uiDownX = uiLastX = e.getX(idx);
                uiDownY = uiLastY = e.getY(idx);
                uiDownTime = e.getEventTime();
                listScroll = false;
                twoFinger = false;
                longFired = false;
                dragging = false;
                bodyTarget = -1;
                if (screen == 3) resetBodyTransferColour();
                scrollRest = 0;
                // The cursor follows every first press before any other handling.
                in.cursorTo(uiDownX / w, uiDownY / h);
                if (beginSubtitle(uiDownX, uiDownY)) return;
                if (screen == 9 && onHeartProgress(uiDownX, uiDownY)) {
                    heartProgress(true);
                    longFired = true;
                    return;
                }
                if (settings.touchAdaptations && screen == 3 && onHeartProgress(uiDownX, uiDownY)) {
                    bodyStats(true);
                } else if (settings.touchAdaptations && screen == 3 && bodyMemory(uiDownX / w, uiDownY / h)) {
                    longFired = true;
                } else postDelayed(uiLongPress, screen == 3 ? 350 : 500);
            } else if (act == MotionEvent.ACTION_POINTER_DOWN) {
                if (cardTap) return;
                // Only two fingers are tracked; a third press is ignored here.
                if (uiId < 0 || uiId2 >= 0) return;
                uiId2 = id;
                twoFinger = true;
                // A second finger landing during a drag or scroll already counts as moved, so no
                // two-finger tap fires.
                twoMoved = dragging || listScroll;
                twoDownTime = e.getEventTime();
                twoDownX = e.getX(idx);
                twoDownY = e.getY(idx);
                removeCallbacks(uiLongPress);
                stopSkipping();
                stopPouring();
                heartProgress(false);
                bodyStats(false);
                bodySource(false);
                if (dragging && !listScroll) {
                    // Two fingers down mid-drag is a pinch: let go of whatever
                    // the first finger held.
                    if (bodyTransferHeld) releaseBodyTransfer();
                    else in.button(dragButton, false);
                }
                removeCallbacks(bodyDragReady);
                bodyReleasePending = false;
                bodyDragPending = false;
                listScroll = dragging = false;
                int mi = e.findPointerIndex(uiId);
                pinchDist = (float) Math.hypot(
                        e.getX(idx) - e.getX(mi), e.getY(idx) - e.getY(mi));
                lastMidY = (e.getY(idx) + e.getY(mi)) / 2f;
                scrollRest = 0;
                zoomRest = 0;
            } else if (act == MotionEvent.ACTION_MOVE) {
                if (cardTap) return;
                tracker[0].addMovement(e);
                int idxP = e.findPointerIndex(uiId);
                if (idxP < 0) return;
                if (twoFinger) {
                    int idxS = e.findPointerIndex(uiId2);
                    if (idxS < 0) return;
                    // Either finger passing slop rules out a two-finger tap.
                    if (Math.hypot(e.getX(idxP) - uiDownX, e.getY(idxP) - uiDownY)
                            > slop() || Math.hypot(e.getX(idxS) - twoDownX,
                                    e.getY(idxS) - twoDownY) > slop()) {
                        twoMoved = true;
                    }
                    // Spreading or pinching the fingers steps the wheel.
                    float dist = (float) Math.hypot(
                            e.getX(idxS) - e.getX(idxP), e.getY(idxS) - e.getY(idxP));
                    // Both distances must be positive so the log never sees zero and nothing
                    // divides by zero when the fingers meet. Screen 4 has no pinch wheel; there
                    // two fingers only scroll.
                    if (pinchDist > 0 && dist > 0 && screen != 4) {
                        // Logs of successive distance ratios add up, so the total depends only on
                        // start and end spread, not on how many move events arrive. A spread by
                        // exactly 1.18 gives 1 × 120 × 1.5 = 180 wheel units. Fractions stay in
                        // zoomRest.
                        zoomRest += (float) (Math.log(dist / pinchDist) / NOTCH) * 120 * 1.5f;
                        pinchDist = dist;
                        // The cast truncates toward zero, so spreading and pinching both keep
                        // their fractional rest with the right sign.
                        int steps = (int) zoomRest;
                        if (steps != 0) {
                            in.wheel(steps);
                            zoomRest -= steps;
                            twoMoved = true;
                        }
                    }
                    // Sliding both fingers scrolls, measured from the previous step.
                    float midY = (e.getY(idxP) + e.getY(idxS)) / 2f;
                    if (screen == 4) {
                        // Screen 4 scrolls in game pixels, sending whole units and keeping the
                        // fraction.
                        scrollRest += (midY - lastMidY) * gamePixel();
                        lastMidY = midY;
                        int lines = (int) scrollRest;
                        if (lines != 0) { in.wheel(lines); scrollRest -= lines; }
                    } else {
                        scrollRest += midY - lastMidY;
                        lastMidY = midY;
                        float stepPx = dp(34);
                        // Each dp(34) of midpoint travel sends one notch. The loops send several
                        // notches when one event covers more.
                        while (scrollRest > stepPx) { in.wheel(120); scrollRest -= stepPx; twoMoved = true; }
                        while (scrollRest < -stepPx) { in.wheel(-120); scrollRest += stepPx; twoMoved = true; }
                    }
                } else {
                    float movedX = e.getX(idxP), movedY = e.getY(idxP);
                    if (screen == 9 && (heartProgressHeld || !dragging && onHeartProgress(movedX, movedY))) {
                        removeCallbacks(uiLongPress);
                        heartProgress(onHeartProgress(movedX, movedY));
                        longFired = true;
                        return;
                    }
                    if (settings.touchAdaptations && screen == 3 && !dragging && !pouring && !bodyStatsHeld) {
                        // On the body screen, movement in the first 60 ms after the press is
                        // ignored, and uiLastX/uiLastY are not updated.
                        if (e.getEventTime() - uiDownTime < 60) return;
                        captureBodyTarget();
                        if (handHolds() && bodyTarget >= 0) { longFired = true; return; }
                        float adx = movedX - uiDownX, ady = movedY - uiDownY;
                        if (bodyTarget >= 0) {
                            // A horizontal swipe on a body target starts a transfer:
                            // leftwards from the lympha, rightwards from the heart.
                            if (!lymphHearts && adx < 0) return;
                            // The swipe must pass transferSlop and be more horizontal than
                            // vertical.
                            if (Math.abs(adx) <= transferSlop() || Math.abs(adx) < Math.abs(ady)) return;
                            dragging = true;
                            longFired = false;
                            dragButton = 0;
                            removeCallbacks(uiLongPress);
                            bodySource(adx < 0);
                            Log.i("TheVoid", "body: transfer target " + bodyTarget
                                    + ", source " + (adx < 0 ? "lympha" : "heart")
                                    + ", from " + uiDownX + "," + uiDownY
                                    + ", dx " + adx);
                            in.cursorTo(uiDownX / w, uiDownY / h);
                            in.button(0, true);
                            bodyTransferHeld = true;
                            startHand(adx < 0 ? 2 : 1, -1, bodyTarget >> 1);
                            bodyDragPending = true;
                            // The transfer drag goes live 60 ms after the press.
                            postDelayed(bodyDragReady, 60);
                        }
                    }
                    // Dragging begins once the first finger passes slop, unless a long press has
                    // already fired.
                    if (!dragging && !longFired
                            && Math.hypot(movedX - uiDownX, movedY - uiDownY) > slop()) {
                        dragging = true;
                        stopSkipping();
                        removeCallbacks(uiLongPress);
                        stopPouring();
                        // On screens 8 and 4, a mostly vertical drag scrolls a list instead of
                        // pressing a button.
                        if ((screen == 8 || screen == 4)
                                && Math.abs(movedY - uiDownY) > Math.abs(movedX - uiDownX)) {
                            listScroll = true;
                        } else {
                            boolean mapHere = screen == 2;
                            boolean bodyHere = screen == 3;
                            // Map and body drags hold button 1 and turn the view via look. Other
                            // drags hold button 0 and move the cursor.
                            dragButton = (mapHere || bodyHere) ? 1 : 0;
                            dragScale = mapHere ? 0.3f : 0.6f;
                            if (bodyHere) {
                                Log.i("TheVoid", "body: rotate, target " + bodyTarget);
                            }
                            in.button(dragButton, true);
                        }
                    }
                    if (listScroll && screen == 4) {
                        scrollRest += (movedY - uiLastY) * gamePixel();
                        int lines = (int) scrollRest;
                        if (lines != 0) { in.wheel(lines); scrollRest -= lines; }
                    } else if (listScroll) {
                        // One wheel notch of 120 per row height moved; the rest carries over.
                        scrollRest += (movedY - uiLastY) / rowHeight();
                        while (scrollRest >= 1f) { in.wheel(120); scrollRest -= 1f; }
                        while (scrollRest <= -1f) { in.wheel(-120); scrollRest += 1f; }
                    } else if (dragging && dragButton == 1) {
                        // Turn per pixel scales with view height. With h = 1440 and dragScale 0.6,
                        // f = 0.6 × 720 / 1440 = 0.3. The map uses mapW and mapF instead once both
                        // are positive.
                        float f = dragScale * 720f / h;
                        if (screen == 2 && mapW > 0 && mapF > 0)
                            f = mapW * 2f / (mapF * 0.0637f * h);
                        Controls.this.in.look((movedX - uiLastX) * f, (movedY - uiLastY) * f);
                    } else if (dragging && !bodyDragPending) {
                        Controls.this.in.cursorTo(movedX / w, movedY / h);
                    }
                    uiLastX = movedX;
                    uiLastY = movedY;
                }
            } else if (act == MotionEvent.ACTION_POINTER_UP) {
                if (cardTap) return;
                if (id == uiId2) {
                    uiId2 = -1;
                } else if (id == uiId) {
                    // When the first finger lifts, the second becomes primary.
                    uiId = uiId2;
                    uiId2 = -1;
                }
            } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                if (cardTap) {
                    cardTap = false;
                    // Forget the consumed pointer so the next press starts afresh.
                    uiId2 = uiId = -1;
                    return;
                }
                removeCallbacks(uiLongPress);
                stopSkipping();
                stopPouring();
                heartProgress(false);
                bodyStats(false);
                // A cancel skips fling, release and tap handling.
                if (act == MotionEvent.ACTION_CANCEL) { cancel(); return; }
                if (listScroll) {
                    tracker[0].addMovement(e);
                    tracker[0].computeCurrentVelocity(1000);
                    flingPixels = screen == 4;
                    // Velocity is per second. Game-pixel flings keep the finger's sign; row flings
                    // are negated.
                    flingVelocity = flingPixels
                            ? tracker[0].getYVelocity() * gamePixel()
                            : -tracker[0].getYVelocity() / rowHeight();
                    flingRest = 0;
                    flingTime = SystemClock.uptimeMillis();
                    // Flings need over 120 game pixels or 3 rows per second. Row flings run only
                    // on screen 8.
                    if (Math.abs(flingVelocity) > (flingPixels ? 120 : 3)
                            && (flingPixels || screen == 8)) {
                        postOnAnimation(fling);
                    }
                } else if (dragging) {
                    // A release before bodyDragReady has run is only marked pending, not sent.
                    if (bodyDragPending && dragButton == 0) bodyReleasePending = true;
                    else if (bodyTransferHeld) releaseBodyTransfer();
                    else { in.button(dragButton, false); bodySource(false); }
                } else if (!twoFinger && !longFired
                        && e.getEventTime() - uiDownTime < 450) {
                    float tx = e.getX(idx), ty = e.getY(idx);
                    boolean body = settings.touchAdaptations && screen == 3;
                    if (onSubtitle(tx / w, ty / h)) nextLine();
                    else if (onExit(tx / w, ty / h)) askExit(tx, ty);
                    else if (body && GameActivity.nativeBodyTarget() < 0) {
                        in.tapKey(103);
                        clearHand();
                    } else if (body && !handHolds()) {
                        // No tick if heartTicked is already set.
                        if (!heartTicked) haptics.tick();
                        guideX = uiDownX;
                        guideY = uiDownY;
                        // The guide is shown for 1800 ms.
                        guideUntil = SystemClock.uptimeMillis() + 1800L;
                        invalidate();
                    } else {
                        tap(tx, ty, e.getEventTime());
                        if (body) clearHand();
                    }
                } else if (twoFinger && !twoMoved && e.getEventTime() - twoDownTime < 450) {
                    // A two-finger tap is a right click at the first finger.
                    Log.i("TheVoid", "ui: two-finger tap (right button)");
                    in.cursorTo(uiDownX / w, uiDownY / h);
                    in.click(1);
                }
                listScroll = dragging = false;
                uiId2 = uiId = -1;
                twoFinger = false;
            }
        }

        // A single left click; a quick second tap near the first reuses its spot.
        private void tap(float x, float y, long at) {
            if (at - lastTapTime < 450 && Math.hypot(x - lastTapX, y - lastTapY) < dp(40)) {
                x = lastTapX;
                y = lastTapY;
            }
            lastTapTime = at;
            lastTapX = x;
            lastTapY = y;
            float fx = x / getWidth(), fy = y / getHeight();
            in.click(0, () -> in.cursorTo(fx, fy));
        }

        boolean stroking() { return strokeId >= 0; }

        boolean lastStrokeShort() { return strokeShort; }

        private void cancelStroke() {
            if (strokePress != null) {
                // Dropping the pending press means a stroke that never pressed sends no release.
                removeCallbacks(strokePress);
                strokePress = null;
            }
            GameActivity.nativeCancelStroke();
            // The button is released only if a stroke was active.
            if (strokeId >= 0) in.button(0, false);
            strokeId = -1;
            strokeShort = true;
            // Counts as a short stroke and records when it was cut off.
            heartClicked = SystemClock.uptimeMillis();
            haptics.tick();
        }

        // Painting: one finger draws with the left button, a finger that starts
        // in the picker's zone turns the colour by vertical steps.
        private void paint(MotionEvent e) {
            int act = e.getActionMasked(), idx = e.getActionIndex();
            int id = e.getPointerId(idx);
            float w = getWidth(), h = getHeight();
            // Presses fall through to the branches at the end.
            if (act != MotionEvent.ACTION_DOWN && act != MotionEvent.ACTION_POINTER_DOWN) {
                if (act == MotionEvent.ACTION_MOVE) {
                    int si = e.findPointerIndex(strokeId);
                    if (si >= 0) {
                        strokeLength += (float) Math.hypot(e.getX(si) - strokeX, e.getY(si) - strokeY);
                        strokeX = e.getX(si);
                        strokeY = e.getY(si);
                        in.warp(e.getX(si) / w, e.getY(si) / h);
                    }
                    int ci = e.findPointerIndex(colourId);
                    // At most one colour step per event. colourY jumps to the finger, so travel
                    // beyond dp(34) is dropped.
                    if (ci >= 0 && Math.abs(e.getY(ci) - colourY) >= dp(34)) {
                        int step = e.getY(ci) > colourY ? 1 : -1;
                        colourY = e.getY(ci);
                        turnColour(step);
                    }
                } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP
                        || act == MotionEvent.ACTION_CANCEL) {
                    // A cancel ends both the colour finger and the stroke.
                    if (id == colourId || act == MotionEvent.ACTION_CANCEL) colourId = -1;
                    if (id == strokeId || act == MotionEvent.ACTION_CANCEL) {
                        // A stroke under dp(30) of path length counts as short.
                        strokeShort = strokeLength < dp(30);
                        if (strokeId >= 0) {
                            if (strokePress != null) {
                                // The press had not gone out yet: send it now and
                                // release shortly after.
                                removeCallbacks(strokePress);
                                strokePress.run();
                                // The release follows 60 ms later rather than at once.
                                postDelayed(() -> in.button(0, false), 60);
                            } else {
                                in.button(0, false);
                            }
                        }
                        strokeId = -1;
                        strokeEnded = SystemClock.uptimeMillis();
                    }
                }
            } else if (colourId < 0 && strokeId < 0 && picker.inZone(e.getX(idx), e.getY(idx))) {
                colourId = id;
                colourY = e.getY(idx);
            } else if (strokeId < 0 && id != colourId) {
                strokeId = id;
                strokeX = e.getX(idx);
                strokeY = e.getY(idx);
                strokeLength = 0;
                // The cursor is warped before the delayed press, so the press lands at the finger.
                in.warp(e.getX(idx) / w, e.getY(idx) / h);
                strokePress = () -> {
                    strokePress = null;
                    picker.pinLabel(false);
                    in.button(0, true);
                };
                // The button goes down 40 ms after the finger.
                postDelayed(strokePress, 40);
            }
        }
    }
}
