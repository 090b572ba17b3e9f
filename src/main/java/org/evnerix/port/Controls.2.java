package org.evnerix.port;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

final class Controls extends FrameLayout implements Choreographer.FrameCallback, SensorEventListener {
    private boolean bodyAfterJournal;
    private long cancelTime;
    private float cancelX;
    private float cancelY;
    private boolean fastHeld;
    private int fingersDown;
    private boolean holdTouch;
    private int hud;
    private int insetLeft;
    private int insetRight;
    private boolean journalAfterBody;
    private TouchLayoutEditor layoutEditor;
    private boolean menuSeen;
    private boolean padActive;
    private boolean paintMode;
    private boolean polling;
    private boolean resumed;
    private boolean revealing;
    private final Input in = new Input();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int mode = 0;
    private int screen = -1;
    /**
     * Holds the uptime at which each hud bit was last seen, indexed by bit position; 0 means
     * never.
     */
    private final long[] seen = new long[32];
    private long lastTouch = SystemClock.uptimeMillis();
    private long alphaTime = lastTouch;
    private float overlayAlpha = 1.0F;
    private int cancelFinger = -1;
    /**
     * Below API 28 the insets count as known from the start.
     */
    private boolean insetsKnown = Build.VERSION.SDK_INT < 28;
    private final List<RectF> bodyButtons = new ArrayList<>();
    private final SparseArray<View> fingers = new SparseArray<>();
    private int holdingFor = -1;
    private final GameActivity activity;
    private final Settings settings;
    private final Haptics haptics;
    private final HardwareInput hardware;
    private final InputManager inputManager;
    private final SharedPreferences layoutPrefs;
    private TouchLayout touchLayout;
    private final TouchView touch;
    private final PalettePicker picker;
    private final PalettePicker memoryPicker;
    private final LinearLayout systemColumn;
    private final LinearLayout actionColumn;
    private final IconButton menuB;
    private final IconButton journalB;
    private final IconButton paintB;
    private final LinearLayout timeRow;
    private final IconButton[] layoutButtons;
    private final View[] buttonAnchors;
    private final FrameLayout buttonLayer;
    private final IconButton bodyBackB;
    private final TextView gamepadHelp;
    private final FrameLayout panel;

    private void applyButtonLayout() {
        int width = getWidth(), height = getHeight();
        // Before the first layout the view has no size, so nothing is placed.
        if (width <= 0 || height <= 0) return;
        // a legacy layout is refitted to the safe area once and saved
        if (touchLayout.legacy && insetsKnown) {
            // This waits for insetsKnown so a legacy layout is not fitted to insets still at zero.
            touchLayout = touchLayout.fromSafeArea(insetLeft, insetRight, width);
            layoutPrefs.edit().putString("layout", touchLayout.encode()).apply();
        }
        int[] origin = new int[2], at = new int[2];
        getLocationOnScreen(origin);
        ArrayList<Rect> exclusions = new ArrayList<>();
        for (int i = 0; i < layoutButtons.length; i++) {
            View anchor = buttonAnchors[i];
            anchor.getLocationOnScreen(at);
            int size = anchor.getWidth();
            int left = at[0] - origin[0], top = at[1] - origin[1];
            TouchLayout.Rect rect = touchLayout.get(TouchLayout.BUTTONS[i]);
            if (rect != null) {
                // a placed button is a square of at least 36 dp, centred on its spot and kept on screen
                int placed = Math.max(dp(36), Math.round(Math.min(rect.width * width, rect.height * height)));
                // A rect of 0.1 by 0.15 on a 1000 by 600 view gives min(100, 90) = 90 px. That is
                // raised to 36 dp if smaller, then capped by the shorter side, 600.
                size = Math.min(Math.min(width, height), placed);
                float half = size / 2f;
                // With size 90 and rect.x 0.98, 980 - 45 = 935 is clamped to 1000 - 90 = 910.
                left = Math.max(0, Math.min(width - size, Math.round(rect.x * width - half)));
                top = Math.max(0, Math.min(height - size, Math.round(rect.y * height - half)));
            }
            // An anchor with no width and no placed rect leaves its button as it is, with no
            // exclusion rect.
            if (size <= 0) continue;
            IconButton button = layoutButtons[i];
            if (button == journalB && screen == 3) {
                // on screen 3 the journal sits beside the menu button
                FrameLayout.LayoutParams menu = (FrameLayout.LayoutParams) menuB.getLayoutParams();
                left = Math.min(width - size, menu.leftMargin + menu.width + dp(10));
                top = Math.max(0, Math.min(height - size, menu.topMargin + (menu.height - size) / 2));
            }
            FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) button.getLayoutParams();
            // setLayoutParams requests a new layout, so it is called only when something changed.
            if (current.width != size || current.height != size || current.leftMargin != left
                    || current.topMargin != top) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
                params.leftMargin = left;
                params.topMargin = top;
                button.setLayoutParams(params);
            }
            if (button.getVisibility() == View.VISIBLE) exclusions.add(new Rect(left, top, left + size, top + size));
            if ((button == menuB || button == journalB) && screen == 3 && button.getVisibility() == View.VISIBLE)
                bodyButtons.add(new RectF(left, top, left + size, top + size));
        }
        picker.setObstacles(bodyButtons);
        bodyButtons.clear();
        // A scale of 1 gives 54 dp. The button sits 70 dp in from the right safe edge and 12 dp
        // above the bottom, never left of the left inset.
        int back = dp(settings.buttonScale * 54f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(back, back, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = Math.max(insetLeft, getWidth() - insetRight - dp(70) - back);
        params.topMargin = height - back - dp(12);
        FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) bodyBackB.getLayoutParams();
        if (current.width != back || current.leftMargin != params.leftMargin || current.topMargin != params.topMargin)
            bodyBackB.setLayoutParams(params);
        bodyBackB.setOpacity(settings.buttonOpacity);
        // system back gestures must not start on the buttons
        if (Build.VERSION.SDK_INT >= 29) buttonLayer.setSystemGestureExclusionRects(exclusions);
        anchorPicker();
    }

    /** The layout the buttons have where the anchors put them, as fractions of this view. */
    private TouchLayout defaultTouchLayout() {
        TouchLayout layout = TouchLayout.zones(settings.leftHanded);
        // Each is at least 1, so an unlaid view still yields finite fractions. An anchor centred
        // at 900 in a 1000-wide view gives x 0.9.
        float width = Math.max(1, getWidth()), height = Math.max(1, getHeight());
        int[] origin = new int[2], at = new int[2];
        getLocationOnScreen(origin);
        for (int i = 0; i < buttonAnchors.length; i++) {
            View anchor = buttonAnchors[i];
            anchor.getLocationOnScreen(at);
            float centreX = at[0] - origin[0] + anchor.getWidth() / 2f;
            float centreY = at[1] - origin[1] + anchor.getHeight() / 2f;
            layout.put(TouchLayout.BUTTONS[i], centreX / width, centreY / height,
                    Math.max(1, anchor.getWidth()) / width, Math.max(1, anchor.getHeight()) / height);
        }
        return layout;
    }

    private void editTouchLayout() {
        // Held buttons, strokes and keys are let go first, since further touches go only to the
        // editor.
        releaseAll();
        panel.setVisibility(View.GONE);
        panel.removeAllViews();
        layoutEditor = new TouchLayoutEditor(getContext(), defaultTouchLayout(), touchLayout, insetLeft, insetRight,
                settings.buttonOpacity, edited -> {
            removeView(layoutEditor);
            layoutEditor = null;
            editorClosed();
            // null means the edit was dropped, so the layout and prefs stay as they were.
            if (edited != null) {
                touchLayout = edited;
                layoutPrefs.edit().putString("layout", edited.encode()).apply();
                applyButtonLayout();
            }
        }, this::showHelp);
        addView(layoutEditor, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        activity.freezeGame(true);
        buttonLayer.setVisibility(View.INVISIBLE);
        picker.setVisibility(View.INVISIBLE);
        memoryPicker.setVisibility(View.INVISIBLE);
    }

    private void editorClosed() {
        activity.freezeGame(false);
        buttonLayer.setVisibility(View.VISIBLE);
        picker.setVisibility(View.VISIBLE);
        memoryPicker.setVisibility(View.VISIBLE);
    }

    /** Puts the palette picker at the paint button. */
    private void anchorPicker() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) paintB.getLayoutParams();
        // Zero width means paintB has no layout yet, so the picker keeps its old anchor.
        if (params.width <= 0) return;
        float centreX = params.leftMargin + params.width / 2f;
        boolean placed = touchLayout.get("paint") != null;
        // a placed button opens the picker towards the side it is on, else the handedness decides
        picker.setAnchor(centreX, params.topMargin + params.height / 2f, params.width,
                placed ? centreX >= getWidth() / 2f : !settings.leftHanded, placed);
    }

    private void sizeButton(View view, int size, int marginX, int marginY) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(marginX, marginY, marginX, marginY);
        view.setLayoutParams(params);
        if (view instanceof IconButton) ((IconButton) view).setOpacity(settings.buttonOpacity);
    }

    void resume() {
        resumed = true;
        if (inputManager != null) inputManager.registerInputDeviceListener(hardware, handler);
        hardware.capture();
        // The flag keeps a second resume from posting a second frame callback.
        if (!polling) { polling = true; Choreographer.getInstance().postFrameCallback(this); }
        registerGyro();
    }

    void pause() {
        resumed = false;
        if (inputManager != null) inputManager.unregisterInputDeviceListener(hardware);
        unregisterGyro();
        haptics.pulse(false);
        releaseAll();
        releasePicture();
        holdTouch = journalAfterBody = bodyAfterJournal = false;
    }

    /** A return after more than three seconds away, on screen 0 and outside paint mode, opens the game's menu. */
    void cameBack(long now) {
        if (now > 3000 && screen == 0 && !paintMode) {
            Log.i("TheVoid", "back after " + now + " ms: the game's menu");
            in.tapKey(1);
        }
    }

    void releaseAll() {
        touch.cancel();
        picker.cancelHold();
        memoryPicker.cancelHold();
        // buttons still held by fingers that are dropped here let go too
        for (int i = 0; i < buttonLayer.getChildCount(); i++)
            if (buttonLayer.getChildAt(i) instanceof IconButton) ((IconButton) buttonLayer.getChildAt(i)).cancelPress();
        fingers.clear();
        if (fastHeld) fastTime(false);
        if (paintMode) setPaintMode(false);
        // It is zeroed so a stale count cannot keep the controls from fading.
        fingersDown = 0;
        hardware.release();
        in.releaseAll();
    }

    /**
     * The checks run in order: mouse, editor, hold, slot tap, undo finger, pad reveal, panel, then
     * routing. Each earlier one can swallow the event.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (HardwareInput.mouseEvent(event)) {
            // Mouse events go to the hardware handler first, even while the layout editor is open,
            // and reach the views only when it does not take them.
            return hardware.mouse(event) || super.dispatchTouchEvent(event);
        }
        // With the editor open, touches go straight to it and do not count as activity for fading.
        if (layoutEditor != null) return super.dispatchTouchEvent(event);
        lastTouch = SystemClock.uptimeMillis();
        int action = event.getActionMasked(), finger = event.getActionIndex();
        // While something is held, a fresh gesture is swallowed whole until its up or cancel, even
        // if the hold ends in between.
        if (holdingFor >= 0 && action == MotionEvent.ACTION_DOWN) holdTouch = true;
        if (holdTouch) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) holdTouch = false;
            return true;
        }
        // A first finger on slot 19 while hud bit 0x8000000 is set leaves paint mode and becomes a
        // click at that spot, given as fractions of the view.
        if (screen != 3 && !panelVisible() && settings.touchAdaptations && action == MotionEvent.ACTION_DOWN
                && (hud & 0x8000000) != 0
                && inSlot(19, event.getX(finger) / getWidth(), event.getY(finger) / getHeight(), 0f)) {
            setPaintMode(false);
            touch.cancel();
            in.cursorTo(event.getX(finger) / getWidth(), event.getY(finger) / getHeight());
            in.click(0);
            return true;
        }
        // a second finger that lands during a stroke and lifts within 300 ms without moving far
        // undoes the stroke; its own down and up do not reach the page
        boolean swallowed = false;
        // The id is kept rather than the index, since indexes shift as other fingers lift.
        if (action == MotionEvent.ACTION_POINTER_DOWN && paintMode && touch.stroking()) {
            cancelFinger = event.getPointerId(finger);
            cancelX = event.getX(finger); cancelY = event.getY(finger);
            cancelTime = event.getEventTime();
            swallowed = true;
        } else if (action == MotionEvent.ACTION_MOVE && cancelFinger >= 0) {
            int i = event.findPointerIndex(cancelFinger);
            // The undo is disarmed if the finger leaves the event or moves more than 12 dp.
            if (i < 0 || Math.hypot(event.getX(i) - cancelX, event.getY(i) - cancelY) > dp(12)) cancelFinger = -1;
        } else if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(finger) == cancelFinger) {
            // The 300 ms are measured between event times. A later lift is still swallowed but
            // keeps the stroke.
            if (event.getEventTime() - cancelTime <= 300) touch.cancelStroke();
            cancelFinger = -1;
            swallowed = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Any gesture end disarms, so an armed finger never carries into the next gesture.
            cancelFinger = -1;
        }
        // fingers still down after this event
        fingersDown = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 0 :
                event.getPointerCount() - (action == MotionEvent.ACTION_POINTER_UP ? 1 : 0);
        // The first finger down after a gamepad was in use gives control back to touch. This
        // happens only outside the panel.
        if (action == MotionEvent.ACTION_DOWN && padActive && !panelVisible()) {
            hardware.touch();
            padActive = false;
            activity.applyPortSettings();
            revealing = true;
            Log.i("TheVoid", "input: a touch, the buttons are back");
            updateButtons();
        }
        // the touch that brought the buttons back is swallowed until it lifts
        if (revealing) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) revealing = false;
            return true;
        }
        if (swallowed) return true;
        // the panel gets the touches; fingers tracked on buttons are dropped
        if (panelVisible()) {
            // Moves and lifts are then not routed to targets picked before the panel opened.
            fingers.clear();
            return super.dispatchTouchEvent(event);
        }
        return route(event);
    }

    private View fingerTarget(float x, float y) {
        if (gamepadHelp.getVisibility() == View.VISIBLE && x >= gamepadHelp.getLeft() && x < gamepadHelp.getRight()
                && y >= gamepadHelp.getTop() && y < gamepadHelp.getBottom()) return gamepadHelp;
        // The last child is checked first, so the button drawn on top wins where buttons overlap.
        for (int i = buttonLayer.getChildCount() - 1; i >= 0; i--) {
            View view = buttonLayer.getChildAt(i);
            if (view.getVisibility() != View.VISIBLE || view.getWidth() <= 0) continue;
            if (x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom()) return view;
        }
        // the pickers take touches on themselves before the page does
        if (memoryPicker.wants(x, y)) return memoryPicker;
        if (picker.wants(x, y)) return picker;
        return touch;
    }

    /**
     * Hands each finger's events to the view it first touched: each target gets only its own
     * fingers, at the positions they really had.
     */
    private boolean route(MotionEvent event) {
        int action = event.getActionMasked(), count = event.getPointerCount();
        if (count > 3) touch.uiFingers = 4;
        // A new gesture starts with an empty map, so targets left by a gesture that never ended
        // are dropped.
        if (action == MotionEvent.ACTION_DOWN) fingers.clear();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int finger = event.getActionIndex();
            fingers.put(event.getPointerId(finger),
                    fingerTarget(event.getX(finger), event.getY(finger)));
        }
        // a down or up goes only to the target of the finger it is about; moves and cancels go to all
        View lifting = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL ? null :
                fingers.get(event.getPointerId(event.getActionIndex()));
        // If the finger of a down or up has no target, lifting stays null and every target gets
        // the event, turned into a move by fingersOf.
        java.util.ArrayList<View> targets = new java.util.ArrayList<>(3);
        for (int i = 0; i < count; i++) {
            View target = fingers.get(event.getPointerId(i));
            // A target under several fingers is added once and gets one event holding all of them.
            if (target != null && !targets.contains(target) && (lifting == null || target == lifting))
                targets.add(target);
        }
        for (View target : targets) {
            MotionEvent share = fingersOf(event, target);
            target.dispatchTouchEvent(share);
            // Each obtained event is recycled after dispatch, so targets must not keep it.
            share.recycle();
        }
        // The pointer up is dispatched before its finger is dropped, so that finger's target still
        // gets the up.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) fingers.clear();
        else if (action == MotionEvent.ACTION_POINTER_UP) fingers.remove(event.getPointerId(event.getActionIndex()));
        return true;
    }

    private MotionEvent fingersOf(MotionEvent event, View target) {
        int count = event.getPointerCount(), mine = 0;
        // Counted first because the pointer arrays must be sized before they are filled.
        for (int i = 0; i < count; i++) if (fingers.get(event.getPointerId(i)) == target) mine++;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[mine];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[mine];
        // coordinates go to raw screen space first, then into the target's frame below
        float sinceX = event.getRawX() - event.getX(), sinceY = event.getRawY() - event.getY();
        // earlier counts this target's fingers copied so far, so index becomes the acting finger's
        // position in the new event, not in the original.
        int action, index = -1, earlier = 0;
        for (int i = 0; i < count; i++) {
            if (fingers.get(event.getPointerId(i)) != target) continue;
            props[earlier] = new MotionEvent.PointerProperties(); event.getPointerProperties(i, props[earlier]);
            coords[earlier] = new MotionEvent.PointerCoords(); event.getPointerCoords(i, coords[earlier]);
            coords[earlier].x += sinceX; coords[earlier].y += sinceY;
            if (i == event.getActionIndex()) index = earlier;
            earlier++;
        }
        int kind = event.getActionMasked();
        // A down or up whose finger belongs to another target, or to no tracked target, reaches
        // this one as a plain move.
        if ((kind == MotionEvent.ACTION_MOVE || kind == MotionEvent.ACTION_CANCEL) || index < 0) {
            action = kind == MotionEvent.ACTION_CANCEL ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_MOVE;
        } else {
            boolean downed = kind == MotionEvent.ACTION_DOWN || kind == MotionEvent.ACTION_POINTER_DOWN;
            // With one finger of its own the target sees a plain down or up. With more, the action
            // carries that finger's index in the new event, so its second finger landing gives (1
            // << 8) | ACTION_POINTER_DOWN.
            action = mine == 1 ? (downed ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP)
                               : (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                                 | (downed ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP);
        }
        MotionEvent share = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), action, mine,
                props, coords, event.getMetaState(), event.getButtonState(), event.getXPrecision(),
                event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(),
                event.getFlags());
        // The net shift subtracts the target's left and top, plus its parent's when that parent is
        // not this view, because the raw offset added above is taken off again. A finger at x 300
        // on a button at left 250, in a layer at left 0, arrives at x 50. Targets must sit in this
        // view or one level below it.
        View parent = (View) target.getParent();
        share.offsetLocation(-(sinceX + (target.getLeft() + (parent != this ? parent.getLeft() : 0))),
                -(sinceY + (target.getTop() + (parent != this ? parent.getTop() : 0))));
        return share;
    }

    /**
     * The controls start to fade 20 seconds after the last touch, are gone 5 seconds later, and
     * come back over half a second.
     */
    private void fadeControls(long now) {
        // Touching or an open panel keeps the controls fully shown.
        if (fingersDown > 0 || panelVisible()) lastTouch = now;
        long away = Math.max(0, now - alphaTime);
        long since = Math.max(0, now - lastTouch);
        alphaTime = now;
        // At 22.5 s after the last touch alpha is 1 - 2500/5000 = 0.5. After a touch, each 100 ms
        // adds 0.2 until 1. The min keeps a fade from stepping back up.
        overlayAlpha = since <= 20_000
                ? Math.min(1f, overlayAlpha + away / 500f)
                : Math.min(overlayAlpha, Math.max(0f, 1f - (since - 20_000) / 5_000f));
        buttonLayer.setAlpha(overlayAlpha);
        systemColumn.setAlpha(overlayAlpha);
        actionColumn.setAlpha(overlayAlpha);
        timeRow.setAlpha(overlayAlpha);
        picker.setAlpha(overlayAlpha);
        memoryPicker.setAlpha(overlayAlpha);
        // On screens 7 and 5 the page stays opaque.
        touch.setAlpha(screen == 7 || screen == 5 ? 1f : overlayAlpha);
    }

    private boolean shown(int bit, long within) {
        long now = SystemClock.uptimeMillis();
        // Any set bit of the mask seen within the window is enough. Bit 31 works too, as 1 << 31
        // is the sign bit.
        for (int i = 0; i < 32; i++) if ((bit & (1 << i)) != 0 && seen[i] != 0
                && now - seen[i] < within) return true;
        return false;
    }

    private long lastSeen(int bit) {
        long last = 0;
        // Gives the latest time over the mask's bits, or 0 if none was seen.
        for (int i = 0; i < 32; i++) if ((bit & (1 << i)) != 0) last = Math.max(last, seen[i]);
        return last;
    }

    /** Which screen the game shows now, from the hud bits and how lately each of them was seen. */
    private int screen() {
        if (!menuSeen) {
            // menuSeen stays true once set, so 13 is returned only until then. The mask 0x1105000
            // tests bits 12, 14, 20 and 24.
            menuSeen = shown(0x1105000, 700) || GameActivity.nativeBrushColour() >= 0;
            if (!menuSeen) return 13;
        }
        // Order decides which screen wins when several bits are set.
        if (mode == 2) return 11;
        if ((hud & 0x20000) != 0) return 10;
        if (shown(0x800000, 500)) return 14;
        if (mode == 0) return shown(0x1000000, 400) ? 2 : shown(0x40000, 800) ? 1 : 0;
        if ((hud & 0x80000) != 0) return 6;
        if ((hud & 0x200000) != 0) return 5;
        if ((hud & 0x100000) != 0) return 7;
        if ((hud & 0x1000) != 0) return 3;
        if ((hud & 0x4000) != 0) return 4;
        // The bits of 0x1010400 count only while 0x8000 is clear.
        if ((hud & 0x1010400) != 0 && (hud & 0x8000) == 0) return 2;
        // the hud no longer says it, so what was seen lately decides
        if (shown(0x80000, 700)) return 6;
        if (shown(0x200000, 700)) return 5;
        if (shown(0x100000, 700)) return 7;
        if (shown(0x1000, 700)) return 3;
        if (shown(0x4000, 700)) return 4;
        if (shown(0x8000, 1000) && !shown(0x400, 400)) return 9;
        if (shown(0x1010400, 1500)) return 2;
        return shown(0x400000, 700) ? 8 : 12;
    }
}
