/*
 * Turns control actions into calls on GameActivity's native input methods. Keys and mouse buttons
 * are reference-counted, so several controls can hold one and the game sees one press and one
 * release. Queued clicks run one at a time on a main-looper Handler: an optional hover action, a
 * 50 ms pause, the press, then the release once the game has run two frames or 600 ms have passed.
 * Look movement carries fractional remainders between calls, and releaseAll drops pending work and
 * lifts everything held.
 */
package org.evnerix.port;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

final class Input {
    static final int LEFT = 0;
    static final int RIGHT = 1;

    static final int ESC = 1;
    static final int W = 0x11;
    static final int A = 0x1E;
    static final int S = 0x1F;
    static final int D = 0x20;
    static final int M = 0x32;
    static final int J = 0x24;
    static final int CTRL = 0x1D;
    static final int SHIFT = 0x2A;
    static final int SPACE = 0x39;
    static final int F5 = 0x3F;
    static final int F8 = 0x42;
    static final int HEART_PROGRESS = 100;
    static final int BODY_STATS = 102;
    static final int BODY_RETURN = 103;
    static final int BODY_LYMPHA = 104;
    static final int BODY_WIDGET = 105;

    private static final class MouseClick {
        final int code;
        final Runnable hover;

        MouseClick(int code, Runnable hover) {
            this.code = code;
            this.hover = hover;
        }
    }

    private final Map<Integer, Integer> keyRefs = new HashMap<>();
    private final Map<Integer, Integer> buttonRefs = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<MouseClick> clicks = new ArrayDeque<>();
    private final Runnable clickStep = this::advanceClick;
    private float restX;
    private float restY;
    private long clickFrame;
    private long clickTime;
    private boolean clickPressed;

    /**
     * Sends to native only on the 0→1 and 1→0 transitions: two controls pressing W give counts 1
     * and 2 with one native down, and a stray release at 0 stays 0 and sends nothing.
     */
    void key(int dik, boolean down) {
        int previous = keyRefs.getOrDefault(dik, 0);
        int next = Math.max(0, previous + (down ? 1 : -1));
        if (next == 0) {
            keyRefs.remove(dik);
        } else {
            keyRefs.put(dik, next);
        }
        if ((previous == 0) != (next == 0)) {
            GameActivity.nativeKey(dik, down);
        }
    }

    /**
     * The release runs 90 ms later on the main looper; releaseAll discards it if it is still
     * pending.
     */
    void tapKey(int dik) {
        key(dik, true);
        handler.postDelayed(() -> key(dik, false), 90);
    }

    void button(int index, boolean down) {
        int previous = buttonRefs.getOrDefault(index, 0);
        int next = Math.max(0, previous + (down ? 1 : -1));
        if (next == 0) {
            buttonRefs.remove(index);
        } else {
            buttonRefs.put(index, next);
        }
        if ((previous == 0) != (next == 0)) {
            GameActivity.nativeMouseButton(index, down);
        }
    }

    void click(int index) {
        click(index, null);
    }

    /**
     * Only a click that finds the queue empty starts the sequence; later ones are started by
     * advanceClick as each finishes.
     */
    void click(int index, Runnable hover) {
        clicks.addLast(new MouseClick(index, hover));
        if (clicks.size() == 1) startClick();
    }

    private void startClick() {
        MouseClick item = clicks.peekFirst();
        if (item.hover != null) item.hover.run();
        handler.postDelayed(clickStep, 50);
    }

    /**
     * The first call presses and records the frame count from the high 32 bits of nativeHudState;
     * later calls poll every 10 ms until release.
     */
    private void advanceClick() {
        MouseClick item = clicks.peekFirst();
        if (item == null) return;
        if (!clickPressed) {
            button(item.code, true);
            clickPressed = true;
            clickFrame = GameActivity.nativeHudState() >>> 32;
            clickTime = SystemClock.uptimeMillis();
            handler.postDelayed(clickStep, 90);
            return;
        }
        // Keep the button down until the game has run two frames or 600 ms have passed.
        long processed = (GameActivity.nativeHudState() >>> 32) - clickFrame & 0xFFFFFFFFL;
        // The mask makes the frame difference wrap like an unsigned 32-bit counter: recorded
        // 0xFFFFFFFF and now 1 gives 2.
        if (processed < 2 && SystemClock.uptimeMillis() - clickTime < 600) {
            handler.postDelayed(clickStep, 10);
            return;
        }
        button(item.code, false);
        clickPressed = false;
        clicks.removeFirst();
        if (!clicks.isEmpty()) startClick();
    }

    /**
     * The held button is released through button() so its count stays right, then every queued
     * click is dropped.
     */
    void cancelClicks() {
        handler.removeCallbacks(clickStep);
        if (clickPressed) button(clicks.peekFirst().code, false);
        clicks.clear();
        clickPressed = false;
    }

    boolean held(int index) {
        return buttonRefs.containsKey(index);
    }

    /**
     * Only whole units are sent, cast toward zero: 0.4 then 0.7 gives 1.1, sends 1 and keeps 0.1;
     * -1.2 sends -1 and keeps -0.2.
     */
    void look(float dx, float dy) {
        restX += dx;
        restY += dy;
        int wholeX = (int) restX;
        int wholeY = (int) restY;
        if (wholeX == 0 && wholeY == 0) return;
        restX -= wholeX;
        restY -= wholeY;
        GameActivity.nativeMouseMove(wholeX, wholeY, true);
    }

    void cursorTo(float x, float y) {
        GameActivity.nativeMouseMove(x, y, false);
    }

    void warp(float x, float y) {
        GameActivity.nativeMouseWarp(x, y);
    }

    void wheel(int delta) {
        GameActivity.nativeMouseWheel(delta);
    }

    void movement(float forward, float right) {
        GameActivity.nativeMovement(forward, right);
    }

    /**
     * cancelClicks runs first so its release goes through the counts; clearing all handler
     * messages also drops pending tapKey releases, so each key and button still counted is sent up
     * directly before the maps are cleared.
     */
    void releaseAll() {
        cancelClicks();
        handler.removeCallbacksAndMessages(null);
        for (Integer key : keyRefs.keySet().toArray(new Integer[0])) GameActivity.nativeKey(key, false);
        for (Integer index : buttonRefs.keySet().toArray(new Integer[0])) {
            GameActivity.nativeMouseButton(index, false);
        }
        keyRefs.clear();
        buttonRefs.clear();
        restX = restY = 0;
        movement(0, 0);
    }
}
