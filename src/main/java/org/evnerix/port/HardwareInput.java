/*
 * Turns Android hardware input from keyboards, gamepad buttons, sticks, hats, triggers and mice
 * into key, mouse-button, wheel, look and cursor calls on Input, with Controls deciding whether a
 * panel, cursor mode or skipping is active. Each press is recorded in the held map under a
 * device-and-code token together with the value it sent, so its release sends that same value, and
 * release(), touch() and device removal flush these entries. motion() only stores stick values;
 * frame() applies them each frame as look movement, held walk keys and repeating wheel steps, and
 * also decides whether the cursor is hidden. Only one pad (padDevice) drives walking at a time,
 * and a switch of pad releases the old pad's walk keys first.
 */
package org.evnerix.port;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class HardwareInput implements InputManager.InputDeviceListener {
    // Pseudo key codes for held bindings that do not come from a real key.
    private static final int MOUSE = 0x20000;
    /**
     * WALK to WALK + 3 are the token codes for the forward, back, left and right walk keys that
     * frame() holds.
     */
    private static final int WALK = 0x10000;
    /**
     * Token code for the second binding that a controller A press holds next to its own.
     */
    private static final int EXTRA_A = 0x30000;
    /**
     * Index i here becomes game mouse button i, sent as -i - 1 through send().
     */
    private static final int[] MOUSE_FLAGS = {
            MotionEvent.BUTTON_PRIMARY,
            MotionEvent.BUTTON_SECONDARY,
            MotionEvent.BUTTON_TERTIARY,
            MotionEvent.BUTTON_BACK,
            MotionEvent.BUTTON_FORWARD
    };

    private final Controls controls;
    private final Input in;
    private final Map<String, Integer> actions;
    /**
     * Maps token(device, code) to the value sent on press. A value of 0 records a press that sent
     * nothing, because send ignores 0. Presence of the token is what down() reports.
     */
    private final Map<Long, Integer> held = new HashMap<>();
    /**
     * Fraction of a wheel step not yet sent, carried between scroll events.
     */
    private float wheelRest;
    /**
     * Uptime in ms before which frame() must not repeat a D-pad wheel step.
     */
    private long wheelAt;
    /**
     * Nanosecond time of the previous frame. A value of 0 makes the next frame use dt = 0.
     */
    private long frameTime;
    /**
     * Stick values after the dead zone, each in -1..1, written by motion() and read by frame().
     */
    private float walkX;
    private float walkY;
    private float lookX;
    private float lookY;
    /**
     * Pad whose sticks are in use; -1 means none.
     */
    private int padDevice = -1;
    /**
     * Set by any mouse event and cleared by touch(); capture() does nothing while it is false.
     */
    private boolean mouseActive;
    /**
     * Whether mouseX and mouseY hold the last absolute position, so repeated events at the same
     * spot are skipped.
     */
    private boolean mouseKnown;
    private float mouseX;
    private float mouseY;
    private boolean pointerActive;
    private long pointerMoved;
    /**
     * Null until the first frame, so the first frame always reports the cursor state.
     */
    private Boolean hidden;

    HardwareInput(Controls controls, Input in, Map<String, Integer> actions) {
        this.controls = controls;
        this.in = in;
        // Copied so that settings() never writes into the caller's map.
        this.actions = new HashMap<>(actions);
    }

    /**
     * Only names already in the map are looked up, as "action_" + name. Only the text before the
     * first comma is parsed, so a value "X, Y" uses "X". A result of 0 keeps the current binding.
     */
    void settings(File file) {
        String text = GameActivity.Release.read(file);
        for (String name : actions.keySet()) {
            int key = Keys.forName(Profile.prop(text, "action_" + name).split(",", 2)[0].trim());
            if (key != 0) actions.put(name, key);
        }
    }

    private int action(String name, int fallback) {
        Integer key = actions.get(name);
        return key == null ? fallback : key;
    }

    /**
     * The device goes in the high 32 bits and the code in the low 32. The mask stops negative
     * codes from sign-extending over the device bits, and onInputDeviceRemoved reads the device
     * back with id >> 32.
     */
    private static long token(int device, int code) {
        return ((long) device << 32) | (code & 0xFFFFFFFFL);
    }

    private boolean down(int device, int code) {
        return held.containsKey(token(device, code));
    }

    /**
     * Negative codes are mouse buttons: -1 is button 0 and -3 is button 2. Positive codes are
     * keys, and 0 sends nothing.
     */
    private void send(int code, boolean down) {
        if (code < 0) in.button(-code - 1, down);
        else if (code > 0) in.key(code, down);
    }

    /**
     * A second press of a held token is ignored, so repeats never resend. A release sends the
     * stored value rather than mapped, so it still matches the press after cursor or skip mode
     * changes. Releasing an unheld token does nothing.
     */
    private void bind(int device, int code, int mapped, boolean down) {
        long id = token(device, code);
        if (down) {
            if (held.containsKey(id)) return;
            held.put(id, mapped);
            send(mapped, true);
        } else {
            Integer sent = held.remove(id);
            if (sent != null) send(sent, false);
        }
    }

    /**
     * Checks the event's own source first, then the sources the device supports. A null device
     * counts only if the event source matches.
     */
    static boolean controller(KeyEvent event) {
        InputDevice device = event.getDevice();
        return event.isFromSource(InputDevice.SOURCE_GAMEPAD)
                || event.isFromSource(InputDevice.SOURCE_JOYSTICK)
                || device != null
                        && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                                || device.supportsSource(InputDevice.SOURCE_JOYSTICK));
    }

    /**
     * Returns true when the event is consumed. Releases of held tokens are handled first, so a
     * press made before a panel opened still gets its release while the panel shows.
     */
    boolean key(KeyEvent event) {
        int code = event.getKeyCode();
        int device = event.getDeviceId();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean controller = controller(event);
        // Only ACTION_DOWN and ACTION_UP are handled.
        if (!down && event.getAction() != KeyEvent.ACTION_UP) return false;
        if (!down && held.containsKey(token(device, code))) {
            // Also drops the skip binding that an A press added under EXTRA_A.
            if (controller && code == KeyEvent.KEYCODE_BUTTON_A) bind(device, EXTRA_A, 0, false);
            bind(device, code, 0, false);
            return true;
        }
        // While a panel shows, Escape, or controller B, Start or A, closes it on the first press
        // only. Other controller keys are swallowed, with D-pad up/down scrolling the help by 90.
        // Other keyboard keys go back to the system.
        if (controls.panelVisible()) {
            if (code == KeyEvent.KEYCODE_ESCAPE
                    || controller && (code == KeyEvent.KEYCODE_BUTTON_B
                            || code == KeyEvent.KEYCODE_BUTTON_START
                            || code == KeyEvent.KEYCODE_BUTTON_A)) {
                if (down && event.getRepeatCount() == 0) controls.closePanel();
                return true;
            }
            if (!controller) return false;
            if (down && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
                controls.scrollHardwareHelp(code == KeyEvent.KEYCODE_DPAD_UP ? -90 : 90);
            }
            return true;
        }
        if (!controller) {
            // A result of 0 from Keys.dik means the key is unmapped and the event is not consumed.
            int game = Keys.dik(code);
            if (game == 0) return false;
            if (down) controls.hardwareUsed();
            // Auto-repeats of a held key are resent as presses with the stored value, because bind
            // would ignore them.
            if (down && event.getRepeatCount() > 0 && down(device, code)) {
                GameActivity.nativeKey(held.get(token(device, code)), true);
            } else bind(device, code, game, down);
            return true;
        }
        if (down) controls.hardwareUsed();
        // A button from another pad takes over: the old pad's walk keys are released and its stick
        // values cleared.
        if (padDevice != device) {
            stopWalking();
            walkX = walkY = lookX = lookY = 0f;
            padDevice = device;
        }
        // Controller repeats are dropped.
        if (down && down(device, code)) return true;
        int game = Keys.MOUSE_RIGHT;
        // Game 0 still records the press, so its release is consumed without sending anything.
        if (code == KeyEvent.KEYCODE_BACK
                || code == KeyEvent.KEYCODE_BUTTON_B
                || code == KeyEvent.KEYCODE_BUTTON_START) {
            if (down) controls.escape();
            game = 0;
        } else if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Sends one step at once; frame() repeats after 400 ms, then every 100 ms.
            if (down) {
                in.wheel(code == KeyEvent.KEYCODE_DPAD_UP ? 120 : -120);
                wheelAt = SystemClock.uptimeMillis() + 400;
            }
            game = 0;
        } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            game = action("time_decelerate", 209);
        } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            game = action("time_accelerate", 201);
        } else if (code == KeyEvent.KEYCODE_BUTTON_A) {
            // Priority is skip first, then left mouse in cursor mode, otherwise jump.
            game = controls.hardwareSkipping()
                    ? action("skip_cutscene", 28)
                    : controls.hardwareCursor() ? Keys.MOUSE_LEFT : action("jump", Input.SPACE);
            // When A jumps, it also holds skip under EXTRA_A, so one press does both, unless jump
            // and skip share a code, which would send it twice.
            if (down && !controls.hardwareCursor() && !controls.hardwareSkipping()
                    && game != action("skip_cutscene", 28)) {
                bind(device, EXTRA_A, action("skip_cutscene", 28), true);
            }
        } else if (code == KeyEvent.KEYCODE_BUTTON_X) {
            game = action("use", Keys.MOUSE_RIGHT);
        } else if (code == KeyEvent.KEYCODE_BUTTON_Y) {
            game = action("body", 48);
        } else if (code == KeyEvent.KEYCODE_BUTTON_L1) {
            game = action("paint", Input.CTRL);
        } else if (code == KeyEvent.KEYCODE_BUTTON_R1) {
            game = action("database", Input.J);
            // When hardwareJournal takes the press, game becomes 0 and nothing is sent.
            if (down && controls.hardwareJournal(game)) game = 0;
        } else if (code == KeyEvent.KEYCODE_BUTTON_L2) {
            game = Keys.MOUSE_RIGHT;
        } else if (code == KeyEvent.KEYCODE_BUTTON_R2) {
            game = Keys.MOUSE_LEFT;
        } else if (code == KeyEvent.KEYCODE_BUTTON_THUMBL) {
            game = action("run", Input.SHIFT);
        } else if (code == KeyEvent.KEYCODE_BUTTON_THUMBR) {
            // Sends nothing, but stays held so frame() can read it as the precision modifier.
            game = 0;
        } else if (code == KeyEvent.KEYCODE_BUTTON_SELECT) {
            game = action("map", Input.M);
        } else return KeyEvent.isGamepadButton(code);
        // When openHardwareHelp takes a left-mouse press, 0 is stored, so the release also sends
        // nothing.
        bind(device,
                code,
                down && game == Keys.MOUSE_LEFT && controls.openHardwareHelp() ? 0 : game,
                down);
        return true;
    }

    /**
     * The dead zone is the device's flat value clamped to 0.15..0.9, or 0.15 without a range.
     * Larger values are rescaled to 0..1 with their sign kept. Example: dead 0.15 and value 0.575
     * give (0.575 - 0.15) / 0.85 = 0.5. Non-finite values read as 0.
     */
    private static float axis(MotionEvent event, int index) {
        float value = event.getAxisValue(index);
        if (!Float.isFinite(value)) return 0f;
        InputDevice device = event.getDevice();
        InputDevice.MotionRange range = device == null ? null : device.getMotionRange(index, event.getSource());
        float dead = Math.min(.9f, Math.max(.15f, range == null ? 0f : range.getFlat()));
        if (Math.abs(value) <= dead) return 0f;
        return Math.copySign(Math.min(1f, (Math.abs(value) - dead) / (1f - dead)), value);
    }

    /**
     * Turns a hat axis into synthetic D-pad key events passed through key(), so they get the same
     * mappings. a is the negative direction and b the positive one, each past 0.5. An event is
     * sent only when the wanted state differs from held. The gamepad source makes controller()
     * true.
     */
    private void hat(MotionEvent event, int axis, int a, int b) {
        InputDevice device = event.getDevice();
        if (device == null || device.getMotionRange(axis, event.getSource()) == null) return;
        float value = event.getAxisValue(axis);
        int[] keys = {a, b};
        for (int i = 0; i < 2; i++) {
            boolean want = keys[i] == a ? value < -.5f : value > .5f;
            if (want != down(event.getDeviceId(), keys[i])) {
                key(new KeyEvent(0, 0, want ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                        keys[i], 0, 0, event.getDeviceId(), 0, 0, InputDevice.SOURCE_GAMEPAD));
            }
        }
    }

    /**
     * Uses the trigger axis, or brake/gas if the device lacks it, normalised to 0..1 over its
     * range. Hysteresis presses above 0.55 and releases at or below 0.35, so 0.45 keeps the
     * current state. The token uses the L2/R2 key code, shared with the digital buttons.
     */
    private void trigger(MotionEvent event, int preferred, int fallback, int key, int game) {
        InputDevice device = event.getDevice();
        if (device == null) return;
        int axis = device.getMotionRange(preferred, event.getSource()) == null ? fallback : preferred;
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        if (range == null || range.getMax() <= range.getMin()) return;
        float value = (event.getAxisValue(axis) - range.getMin()) /
                (range.getMax() - range.getMin());
        boolean want = value > (down(event.getDeviceId(), key) ? .35f : .55f);
        if (want && !down(event.getDeviceId(), key)) {
            controls.hardwareUsed();
            if (game == Keys.MOUSE_LEFT && controls.openHardwareHelp()) game = 0;
        }
        // While a panel shows, trigger state is left unchanged.
        if (!controls.panelVisible()) bind(event.getDeviceId(), key, game, want);
    }

    /**
     * Handles only joystick move events; all others return false for other handlers.
     */
    boolean motion(MotionEvent event) {
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK)
                && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float leftX = axis(event, MotionEvent.AXIS_X), leftY = axis(event, MotionEvent.AXIS_Y);
            InputDevice device = event.getDevice();
            // The right stick is read from Z/RZ when the device has both, or when the device is
            // unknown; otherwise from RX/RY.
            boolean secondaryAxes = device == null
                    || device.getMotionRange(MotionEvent.AXIS_Z, event.getSource()) != null
                            && device.getMotionRange(MotionEvent.AXIS_RZ, event.getSource()) != null;
            float rightX = axis(event, secondaryAxes ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX),
                    rightY = axis(event, secondaryAxes ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY);
            if (leftX != 0f || leftY != 0f || rightX != 0f || rightY != 0f) {
                controls.hardwareUsed();
            }
            // A different pad takes over only if it has stick input or no pad is active. An idle
            // second pad's whole event, hats and triggers included, is swallowed.
            if (padDevice != event.getDeviceId()) {
                if ((leftX != 0f || leftY != 0f || rightX != 0f || rightY != 0f)
                        || padDevice == -1) {
                    stopWalking();
                    padDevice = event.getDeviceId();
                } else return true;
            }
            walkX = leftX;
            walkY = leftY;
            lookX = rightX;
            lookY = rightY;
            hat(event,
                    MotionEvent.AXIS_HAT_X,
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT);
            hat(event,
                    MotionEvent.AXIS_HAT_Y,
                    KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_DOWN);
            trigger(event,
                    MotionEvent.AXIS_LTRIGGER,
                    MotionEvent.AXIS_BRAKE,
                    KeyEvent.KEYCODE_BUTTON_L2,
                    Keys.MOUSE_RIGHT);
            trigger(event,
                    MotionEvent.AXIS_RTRIGGER,
                    MotionEvent.AXIS_GAS,
                    KeyEvent.KEYCODE_BUTTON_R2,
                    Keys.MOUSE_LEFT);
            return true;
        }
        return false;
    }

    static boolean mouseEvent(MotionEvent event) {
        return event.isFromSource(InputDevice.SOURCE_MOUSE)
                || event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE);
    }

    /**
     * Ignored while a panel shows. Relative (captured) events apply every historical sample, then
     * the current one, as look deltas. Absolute events move the cursor, normalised by view size,
     * in cursor mode, and otherwise look by the relative axes, only when the position changed.
     */
    boolean mouse(MotionEvent event) {
        if (!mouseEvent(event) || controls.panelVisible()) return false;
        int action = event.getActionMasked();
        controls.hardwareUsed();
        mouseActive = true;
        boolean capture = event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE);
        // For absolute mice, any action except hover exit and cancel counts as movement, so button
        // events also update the position.
        boolean move = action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_HOVER_MOVE
                || action == MotionEvent.ACTION_HOVER_ENTER
                || (!capture && action != MotionEvent.ACTION_HOVER_EXIT
                        && action != MotionEvent.ACTION_CANCEL);
        if (move) {
            if (capture) {
                for (int history = 0; history < event.getHistorySize(); history++) {
                    move(event.getHistoricalX(history), event.getHistoricalY(history));
                }
                move(event.getX(), event.getY());
            } else if (!mouseKnown || event.getX() != mouseX
                    || event.getY() != mouseY) {
                if (controls.hardwareCursor()) {
                    in.cursorTo(event.getX() / controls.getWidth(),
                            event.getY() / controls.getHeight());
                } else {
                    in.look(event.getAxisValue(MotionEvent.AXIS_RELATIVE_X),
                            event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y));
                }
                moved();
                mouseX = event.getX();
                mouseY = event.getY();
                mouseKnown = true;
            }
        }
        if (action == MotionEvent.ACTION_SCROLL) {
            // One scroll unit is 120. Example: 0.004 adds 0.48 and sends nothing until the rest
            // reaches a whole step. The cast truncates toward zero, so negative remainders stay
            // negative.
            wheelRest += event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 120f;
            int wheel = (int) wheelRest;
            wheelRest -= wheel;
            if (wheel != 0) in.wheel(wheel);
        }
        // A cancel counts as all buttons released.
        int buttons = action == MotionEvent.ACTION_CANCEL ? 0 : event.getButtonState();
        for (int i = 0; i < MOUSE_FLAGS.length; i++) {
            boolean down = (buttons & MOUSE_FLAGS[i]) != 0;
            // A new primary press taken by openHardwareHelp returns early, leaving it unheld and
            // skipping the later buttons and capture() for this event.
            if (down && !down(event.getDeviceId(), MOUSE + i) && i == 0 && controls.openHardwareHelp()) {
                return true;
            }
            bind(event.getDeviceId(), MOUSE + i, -i - 1, down);
        }
        capture();
        return true;
    }

    /**
     * Marks the pointer as in use and restarts the 30-second hide timer in frame().
     */
    private void moved() {
        pointerActive = true;
        pointerMoved = SystemClock.uptimeMillis();
        controls.hardwareActivity();
    }

    private void move(float x, float y) {
        // Zero and non-finite deltas are dropped, so idle sticks never count as activity.
        if (!Float.isFinite(x) || !Float.isFinite(y) || x == 0f && y == 0f) return;
        in.look(x, y);
        moved();
    }

    /**
     * Requests pointer capture only after mouse use, with window focus, no panel and no capture
     * yet.
     */
    void capture() {
        if (!mouseActive || !controls.hasWindowFocus() || controls.panelVisible()
                || controls.hasPointerCapture()) return;
        controls.requestFocus();
        controls.requestPointerCapture();
    }

    /**
     * Releases all four walk tokens; does nothing when no pad is active.
     */
    private void stopWalking() {
        if (padDevice == -1) return;
        bind(padDevice, WALK, 0, false);
        bind(padDevice, WALK + 1, 0, false);
        bind(padDevice, WALK + 2, 0, false);
        bind(padDevice, WALK + 3, 0, false);
    }

    void frame(long nanos, boolean disabled) {
        // dt is clamped to 0..0.05 s and is 0 on the first frame after a reset.
        float dt = frameTime == 0 ? 0 : Math.max(0, Math.min(.05f, (nanos - frameTime) / 1e9f));
        frameTime = nanos;
        if (controls.panelVisible()) {
            stopWalking();
            // The right stick's Y is preferred, else the left stick's. Example: full deflection at
            // dt 0.016 scrolls round(11.2) = 11.
            controls.scrollHardwareHelp(Math.round((lookY != 0f ? lookY : walkY) * dt * 700f));
        } else if (padDevice != -1) {
            boolean cursor = controls.hardwareCursor();
            float stickX = lookX, stickY = lookY;
            // In cursor mode, whichever stick is pushed further moves the cursor.
            if (cursor && Math.hypot(walkX, walkY) > Math.hypot(stickX, stickY)) {
                stickX = walkX;
                stickY = walkY;
            }
            float speed = cursor ? controls.hardwareCursorSpeed() : 313.7796f;
            if (down(padDevice, KeyEvent.KEYCODE_BUTTON_THUMBR)) speed *= .2f;
            // Squared response with the sign kept: half deflection gives a quarter of the speed.
            // Example: 0.5, speed 313.7796, dt 0.02 gives about 1.569. Holding R3 multiplies the
            // speed by 0.2.
            if (dt > 0) move(stickX * Math.abs(stickX) * speed * dt,
                    stickY * Math.abs(stickY) * speed * dt);
            // Called every frame; held suppresses duplicates. The 0.25 threshold applies to
            // post-dead-zone values, and cursor mode releases all four.
            bind(padDevice, WALK, action("forward", Input.W), !cursor && walkY < -.25f);
            bind(padDevice, WALK + 1, action("back", Input.S), !cursor && walkY > .25f);
            bind(padDevice, WALK + 2, action("left", Input.A), !cursor && walkX < -.25f);
            bind(padDevice, WALK + 3, action("right", Input.D), !cursor && walkX > .25f);
            long current = SystemClock.uptimeMillis();
            int wheel = (down(padDevice, KeyEvent.KEYCODE_DPAD_UP) ? 1 : 0)
                    - (down(padDevice, KeyEvent.KEYCODE_DPAD_DOWN) ? 1 : 0);
            if (wheel != 0 && current >= wheelAt) {
                in.wheel(wheel * 120);
                wheelAt = current + 100;
            }
        }
        // After pointer use, hides once 30000 ms pass without movement; otherwise follows
        // disabled. Native calls and logging happen only on change.
        boolean hide = pointerActive ? SystemClock.uptimeMillis() - pointerMoved >= 30000 : disabled;
        if (hidden == null || hidden != hide) {
            hidden = hide;
            GameActivity.nativeSetCursorHidden(hide);
            Log.i("TheVoid", "hardware cursor: " + (hide ? "hidden" : "visible"));
        }
    }

    /**
     * Switching to touch releases everything and stops pointer capture and the hide timer.
     */
    void touch() {
        release();
        mouseActive = false;
        pointerActive = false;
    }

    void release() {
        // The keys are copied first, so entries can be removed during the loop.
        for (Long id : held.keySet().toArray(new Long[0])) send(held.remove(id), false);
        wheelRest = 0f;
        lookX = lookY = walkX = walkY = 0f;
        frameTime = 0;
        padDevice = -1;
        mouseKnown = false;
        if (controls.hasPointerCapture()) controls.releasePointerCapture();
    }

    @Override
    public void onInputDeviceAdded(int device) {
    }

    @Override
    public void onInputDeviceChanged(int device) {
    }

    @Override
    public void onInputDeviceRemoved(int device) {
        // Releases only the removed device's tokens, including its walk keys, before its pad state
        // is cleared.
        for (Long id : held.keySet().toArray(new Long[0])) {
            if ((int) (id >> 32) == device) send(held.remove(id), false);
        }
        if (padDevice == device) {
            lookX = lookY = walkX = walkY = 0f;
            padDevice = -1;
        }
    }

    private static String language() {
        return Settings.language();
    }

    /**
     * Matches the language by prefix, accepting codes or names, for Russian, German and Polish,
     * else English.
     */
    static String helpTitle() {
        String language = language();
        return language.startsWith("ru") ? "Управление геймпадом"
                : language.startsWith("de") || language.startsWith("german") ? "Gamepad-Steuerung"
                : language.startsWith("pl") || language.startsWith("polish") ? "Sterowanie padem"
                : "Gamepad controls";
    }

    /**
     * Uses the same language choice as helpTitle. The text describes the bindings in key(),
     * frame() and the 30-second cursor hide.
     */
    static String helpText() {
        String language = language();
        if (language.startsWith("ru")) {
            return "Левый стик — движение. В меню и при рисовании оба стика перемещают курсор.\n\n"
                    + "Правый стик — камера / курсор. Удерживайте R3 (нажатие стика) для точного движения.\n\n"
                    + "A / × — прыжок; в меню — выбор; в сценах и роликах — пропуск.\n"
                    + "B / ○ — назад / меню. Start / Options — меню.\n"
                    + "X / □ — взаимодействие (правая кнопка мыши).\n"
                    + "Y / △ — тело. RB / R1 — журнал. Select / View — карта / выход из камеры.\n\n"
                    + "LB / L1 — удерживать кисть. RT / R2 — удерживать левую кнопку мыши (мазок, перенос цвета, перетаскивание).\n"
                    + "LT / L2 — правая кнопка мыши (взаимодействие, поворот тела, сдвиг карты).\n"
                    + "L3 — удерживать бег.\n\n"
                    + "Крестовина ↑ / ↓ — колесо мыши: цвет, прокрутка, масштаб. ← / → — замедлить / ускорить время на карте.\n\n"
                    + "Курсор скрывается через 30 секунд без движения мыши или стика. Кнопки названы по Xbox / PlayStation.\n"
                    + "Здесь: стик или ↑ / ↓ — прокрутка; A, B или Start — закрыть.";
        }
        if (language.startsWith("de") || language.startsWith("german")) {
            return "Linker Stick: bewegen; in Menüs und beim Malen bewegen beide Sticks den Cursor.\n\n"
                    + "Rechter Stick: Kamera / Cursor. R3 halten: präzise Bewegung.\n\n"
                    + "A / ×: springen, auswählen, Szenen überspringen.\n"
                    + "B / ○: zurück / Menü. Start / Options: Menü.\n"
                    + "X / □: benutzen (rechte Maustaste). Y / △: Körper. RB / R1: Tagebuch. Select / View: Karte.\n\n"
                    + "LB / L1 halten: Pinsel. RT / R2: linke Maustaste (malen, Farbe übertragen, ziehen).\n"
                    + "LT / L2: rechte Maustaste (benutzen, Körper drehen, Karte verschieben). L3 halten: laufen.\n\n"
                    + "Steuerkreuz ↑ / ↓: Mausrad (Farbe, scrollen, Zoom). ← / →: Zeit auf der Karte langsamer / schneller.\n\n"
                    + "Nach 30 Sekunden ohne Maus- oder Stickbewegung verschwindet der Cursor. Xbox- / PlayStation-Tasten.\n"
                    + "Hier: Stick oder ↑ / ↓ zum Scrollen; A, B oder Start zum Schließen.";
        }
        if (language.startsWith("pl") || language.startsWith("polish")) {
            return "Lewy drążek: ruch; w menu i podczas malowania oba drążki poruszają kursorem.\n\n"
                    + "Prawy drążek: kamera / kursor. Przytrzymaj R3: precyzyjny ruch.\n\n"
                    + "A / ×: skok, wybór, pomijanie scen. B / ○: wstecz / menu. Start / Options: menu.\n"
                    + "X / □: użyj (prawy przycisk myszy). Y / △: ciało. RB / R1: dziennik. Select / View: mapa.\n\n"
                    + "LB / L1: przytrzymaj pędzel. RT / R2: lewy przycisk myszy (malowanie, przenoszenie koloru, przeciąganie).\n"
                    + "LT / L2: prawy przycisk myszy (użycie, obrót ciała, przesuwanie mapy). L3: przytrzymaj bieg.\n\n"
                    + "Krzyżak ↑ / ↓: kółko myszy (kolor, przewijanie, zoom). ← / →: wolniejszy / szybszy czas na mapie.\n\n"
                    + "Kursor znika po 30 sekundach bez ruchu myszy lub drążka. Przyciski Xbox / PlayStation.\n"
                    + "Tutaj: drążek lub ↑ / ↓ przewija; A, B lub Start zamyka.";
        }
        return "Left stick: move. In menus and while painting, either stick moves the cursor.\n\n"
                + "Right stick: camera / cursor. Hold R3 (stick click) for precise movement.\n\n"
                + "A / ×: jump; select in menus; skip scenes and videos.\n"
                + "B / ○: back / menu. Start / Options: menu.\n"
                + "X / □: use (right mouse button). Y / △: body. RB / R1: journal. Select / View: map / leave chamber.\n\n"
                + "Hold LB / L1: brush. RT / R2: left mouse button (paint, transfer colour, drag).\n"
                + "LT / L2: right mouse button (use, rotate body, pan map). Hold L3: run.\n\n"
                + "D-pad ↑ / ↓: mouse wheel (colour, scroll, zoom). ← / →: slower / faster time on the map.\n\n"
                + "The cursor hides after 30 seconds without mouse or stick movement. Buttons use Xbox / PlayStation names.\n"
                + "Here: stick or ↑ / ↓ scrolls; A, B or Start closes.";
    }
}
