package org.evnerix.port;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** Touch overlay over the game surface: on-screen controls, gyroscope look and
 *  the settings panel. */
final class Controls extends FrameLayout implements Choreographer.FrameCallback, SensorEventListener {
    private final Input in = new Input();
    private final Haptics haptics;
    private final Settings settings;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int mode = 0;
    private int screen = -1;       // current overlay screen
    private final String startKey;   // fingerprint of the start-up-relevant settings
    private final int skipKey;     // key tapped while skipping lines
    private final PalettePicker picker;    // colour ring for body lympha transfers
    private final PalettePicker memoryPicker;  // colour ring for memory pours
    private SensorManager sensors;
    private long gyroTime;
    private boolean resumed;
    private boolean menuSeen;
    private boolean padActive;

    private int settingsPage;

    private void settingsRows(LinearLayout host) {
        // Pages 0 and 1 are built here, and any other value falls through to the start-up page.
        host.addView(heading((settingsPage + 1) + " / 3"));
        if (settingsPage == 0) {
            host.addView(heading(Settings.text(27)));
            host.addView(toggle(28, settings.gyro, v -> settings.gyro = v));
            host.addView(slider(29, 0.3f, 3.0f, settings.gyroSpeed, v -> settings.gyroSpeed = v));
            host.addView(toggle(70, settings.invertGyroVertical, v -> settings.invertGyroVertical = v));
            host.addView(toggle(30, settings.leftHanded, v -> settings.leftHanded = v));
            host.addView(slider(31, 0.7f, 1.5f, settings.buttonScale, v -> settings.buttonScale = v));
            host.addView(slider(32, 0.25f, 0.95f, settings.buttonOpacity, v -> settings.buttonOpacity = v));
            host.addView(toggle(34, settings.vibration, v -> settings.vibration = v));
            host.addView(toggle(61, settings.touchAdaptations, v -> settings.touchAdaptations = v));
            host.addView(toggle(66, settings.showMenuButton, v -> settings.showMenuButton = v));
            host.addView(toggle(86, settings.showMenuLabels, v -> settings.showMenuLabels = v));
            host.addView(toggle(67, settings.showActionButton, v -> settings.showActionButton = v));
            host.addView(toggle(68, settings.showBodyButton, v -> settings.showBodyButton = v));
            host.addView(heading(Settings.text(1)));
            host.addView(toggle(3, settings.hideCursor, v -> settings.hideCursor = v));
            host.addView(choice(7, new int[]{8, 9, 10},
                    new int[]{0, 1, 2}, settings.colorPicker, v -> settings.colorPicker = v));
            return;
        }
        if (settingsPage == 1) {
            host.addView(heading(Settings.text(1)));
            host.addView(slider(59, 40f, 100f, settings.fieldOfView, v -> settings.fieldOfView = v));
            host.addView(slider(60, 1f, 5f, settings.veinBrightness, v -> settings.veinBrightness = v));
            // This row exists only when Settings.legacyGame is set.
            if (Settings.legacyGame) {
                host.addView(toggle(87, settings.reflections, v -> settings.reflections = v));
            }
            host.addView(toggle(62, settings.debugCommands, v -> settings.debugCommands = v));
            host.addView(toggle(35, settings.headBob, v -> settings.headBob = v));
            host.addView(toggle(37, settings.lookAccel, v -> settings.lookAccel = v));
            return;
        }
        // Relaunch advice hides while every start-up setting sits back at the
        // running value - changing a setting and changing it back comes up clean.
        final TextView note = label("↻ " + Settings.text(22));
        note.setTextColor(0xFFFFCD32);
        note.setPadding(0, dp(10), 0, dp(4));
        note.setOnClickListener(v -> buildPanel(3));
        final Runnable showNote = () -> note.setVisibility(
                settings.startKey().equals(startKey) ? View.GONE : View.VISIBLE);
        host.addView(steps(5, 50, 150, Math.round(settings.renderScale * 100), v -> {
            settings.renderScale = v / 100f;
            showNote.run();
        }));
        host.addView(steps(6, 70, 150, Math.round(settings.uiScale * 100), v -> {
            settings.uiScale = v / 100f;
            showNote.run();
        }));
        host.addView(steps(63, 100, 150, Math.round(settings.subtitleSize * 100), v -> {
            settings.subtitleSize = v / 100f;
            showNote.run();
        }));
        host.addView(steps(64, 100, 150, Math.round(settings.textSize * 100), v -> {
            settings.textSize = v / 100f;
            showNote.run();
        }));
        host.addView(toggle(65, settings.textContrast, v -> {
            settings.textContrast = v;
            showNote.run();
        }));
        host.addView(heading(Settings.text(24)));
        host.addView(choice(11, new int[]{12, 13, 14}, new int[]{0, 1, 2},
                settings.hdr, v -> { settings.hdr = v; showNote.run(); }));
        // Value 0 uses text key 12, and the rest show as ×2 to ×16 through their negative keys.
        host.addView(choice(15, new int[]{12, -2, -4, -8, -16}, new int[]{0, 2, 4, 8, 16},
                settings.anisotropy, v -> { settings.anisotropy = v; showNote.run(); }));
        host.addView(choice(16, new int[]{19, 21}, new int[]{0, 1},
                settings.textureQuality, v -> { settings.textureQuality = v; showNote.run(); }));
        host.addView(choice(17, new int[]{21, 20, 19}, new int[]{2, 1, 0},
                settings.lightmapQuality, v -> { settings.lightmapQuality = v; showNote.run(); }));
        // The stored values are 22 and 44, not indexes, so settings.soundRate must hold one of
        // them to show as selected.
        host.addView(choice(18, new int[]{25, 26}, new int[]{22, 44},
                settings.soundRate, v -> { settings.soundRate = v; showNote.run(); }));
        host.addView(note);
        showNote.run();
    }

    private android.widget.TextView label(String s) {
        android.widget.TextView t = new android.widget.TextView(getContext());
        t.setText(s);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(15);
        t.setPadding(0, dp(8), 0, dp(2));
        return t;
    }

    private android.widget.TextView heading(String s) {
        android.widget.TextView t = label(s);
        t.setTextSize(13);
        t.setTextColor(0xFFFFCD32);
        t.setPadding(0, dp(14), 0, dp(2));
        return t;
    }

    private View slider(int key, float lo, float hi, float value, FloatSink sink) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(label(Settings.text(key)));
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(1000);
        // The bar runs 0..1000 across lo..hi. For example, lo 0.3, hi 3.0 and value 1.0 give
        // progress 259.
        bar.setProgress(Math.round((value - lo) / (hi - lo) * 1000));
        // The listener is attached after setProgress, so building the row never writes the setting
        // back. It also ignores the user flag, so any progress change reaches the sink.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar b, int p, boolean user) {
                sink.set(lo + (hi - lo) * p / 1000f);
            }
            @Override public void onStartTrackingTouch(SeekBar b) { }
            @Override public void onStopTrackingTouch(SeekBar b) { }
        });
        box.addView(bar);
        return box;
    }

    private interface FloatSink { void set(float v); }
    private interface IntSink { void set(int v); }
    private interface BoolSink { void set(boolean v); }

    // A slider over whole percentages in fixed steps of ten.
    private View steps(int key, final int lo, final int hi, final int value, final IntSink sink) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        android.widget.TextView t = label(Settings.text(key) + ": " + value + "%");
        box.addView(t);
        SeekBar bar = new SeekBar(getContext());
        final int step = 10;
        // One bar position per 10 percent. For example, 50..150 gives max 10. If hi - lo is not a
        // multiple of ten, the top is cut down to the last full step.
        bar.setMax((hi - lo) / step);
        // An off-step value snaps to the nearest step, and the result is clamped to the bar. For
        // example, 87 gives position 4, which is 90% for lo 50. The label still shows 87% until
        // the bar moves.
        bar.setProgress(Math.max(0, Math.min(bar.getMax(), Math.round((value - lo) / (float) step))));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar b, int p, boolean user) {
                int v = lo + p * step;
                t.setText(Settings.text(key) + ": " + v + "%");
                sink.set(v);
            }
            @Override public void onStartTrackingTouch(SeekBar b) { }
            @Override public void onStopTrackingTouch(SeekBar b) { }
        });
        box.addView(bar);
        return box;
    }

    private View toggle(int key, boolean on, BoolSink sink) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        android.widget.TextView t = label(Settings.text(key));
        t.setPadding(0, 0, dp(10), 0);
        row.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A one-element array lets the click lambda and onDraw share the same mutable flag.
        final boolean[] state = {on};
        View pill = new View(getContext()) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override
            protected void onDraw(android.graphics.Canvas c) {
                float w = getWidth(), h = getHeight(), r = h / 2;
                p.setStyle(Paint.Style.FILL);
                p.setColor(state[0] ? 0xFFAA7D14 : 0xFF55555F);
                c.drawRoundRect(0, 0, w, h, r, r, p);
                p.setColor(state[0] ? 0xFFFFCD32 : 0xFFD7D7DE);
                // The knob sits at the right end when on and at the left when off.
                c.drawCircle(state[0] ? w - r : r, r, r * 0.8f, p);
            }
        };
        row.addView(pill, new LinearLayout.LayoutParams(dp(52), dp(30)));
        row.setOnClickListener(v -> {
            state[0] = !state[0];
            sink.set(state[0]);
            pill.invalidate();
        });
        return row;
    }

    // A segmented choice over a few values.
    private View choice(int header, int[] labelKeys, final int[] values, final int current, final IntSink sink) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(label(Settings.text(header)));
        LinearLayout row = new LinearLayout(getContext());
        row.setPadding(0, dp(4), 0, dp(4));
        // labelKeys and values are read with the same index, so they must be the same length.
        final android.widget.TextView[] cells = new android.widget.TextView[labelKeys.length];
        // Cells are highlighted by value, not by index. A current value matching none of them
        // leaves every cell unlit.
        final int[] picked = {current};
        final Runnable paint = () -> {
            for (int i = 0; i < cells.length; i++) {
                boolean on = values[i] == picked[0];
                android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
                d.setCornerRadius(dp(8));
                d.setColor(on ? 0xFFAA7D14 : 0xFF32323C);
                cells[i].setBackground(d);
                cells[i].setTextColor(on ? 0xFFFFFFFF : 0xFFCDCDD4);
            }
        };
        for (int i = 0; i < labelKeys.length; i++) {
            android.widget.TextView c = new android.widget.TextView(getContext());
            // Negative keys show a multiplier (×N) instead of looking up text.
            c.setText(labelKeys[i] < 0 ? "×" + (-labelKeys[i]) : Settings.text(labelKeys[i]));
            c.setTextSize(14);
            c.setGravity(Gravity.CENTER);
            c.setPadding(dp(6), dp(8), dp(6), dp(8));
            final int value = values[i];
            c.setOnClickListener(v -> { picked[0] = value; sink.set(value); paint.run(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(dp(3), 0, dp(3), 0);
            row.addView(c, lp);
            cells[i] = c;
        }
        paint.run();
        box.addView(row);
        return box;
    }

    private View panelButton(int icon, int side, Runnable action) {
        IconButton b = new IconButton(getContext(), icon,
                (btn, pressed) -> { if (!pressed) action.run(); });
        b.setOpacity(0.90f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(side, side);
        p.setMargins(dp(10), dp(4), dp(10), dp(4));
        b.setLayoutParams(p);
        return b;
    }

    private void registerGyro() {
        // Unregistering first means repeated calls never leave two listeners attached.
        unregisterGyro();
        if (!settings.gyro || !resumed) {
            return;
        }
        sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
        // With no gyroscope, sensors goes back to null so unregisterGyro has nothing to detach.
        if (gyro == null) {
            sensors = null;
            return;
        }
        // Zero makes the next event reseed the time base, so the time spent unregistered is not
        // counted as one interval.
        gyroTime = 0;
        // The main-looper handler delivers events on the UI thread, the same thread that reads
        // mode and the panel state.
        sensors.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME, handler);
    }

    private void unregisterGyro() {
        if (sensors != null) {
            sensors.unregisterListener(this);
        }
        sensors = null;
    }

    @Override
    public void onSensorChanged(android.hardware.SensorEvent e) {
        // The first event after registration only sets the time base, because there is no earlier
        // timestamp to measure from.
        if (gyroTime == 0) {
            gyroTime = e.timestamp;
            return;
        }
        // Sensor timestamps are in nanoseconds, so dividing by 1e9 gives seconds.
        float dt = (e.timestamp - gyroTime) / 1_000_000_000f;
        gyroTime = e.timestamp;
        // The timestamp is stored before this check, so a skipped event still resets the interval.
        // Gaps over 0.1 s, such as after a pause, are dropped instead of turned into one large
        // jump. Look is also ignored while mode is not 0, a panel is open or the pad is active.
        if (dt <= 0 || dt > 0.1f || mode != 0 || panelVisible() || padActive) {
            return;
        }
        // Device angular rate -> look, mapped to the current screen rotation.
        int rot = ((android.view.WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // Rates under 0.015 rad/s on either axis are treated as zero, so a device held still does
        // not drift.
        float rx = Math.abs(e.values[0]) < 0.015f ? 0 : e.values[0];
        float ry = Math.abs(e.values[1]) < 0.015f ? 0 : e.values[1];
        float x, y;
        // Device axes stay fixed while the display rotates, so each rotation swaps or negates the
        // two rates to keep screen-right and screen-up steady.
        switch (rot) {
            case android.view.Surface.ROTATION_90:  x = -rx; y =  ry; break;
            case android.view.Surface.ROTATION_180: x = -ry; y = -rx; break;
            case android.view.Surface.ROTATION_270: x =  rx; y = -ry; break;
            default:                                x =  ry; y =  rx; break;
        }
        // Rate times dt is the angle turned, and toDegrees(dt) scales that to degrees. For
        // example, 1 rad/s over 0.02 s at gyroSpeed 1.0 gives 1.146 × 1.74322 ≈ 2.0 look units.
        float scale = (float) Math.toDegrees(dt) * settings.gyroSpeed * 1.74322f;
        // The player can flip the vertical axis.
        if (settings.invertGyroVertical) {
            y = -y;
        }
        in.look(x * scale, y * scale);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private final class TouchView extends View {
        private final android.graphics.Paint paint =
                new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        boolean stickShown = true;
        boolean useHint, paintHint;
        private boolean videoContact;
        private int stickId = -1, lookId = -1, hintId = -1, uiId = -1, uiId2 = -1,
            uiId3 = -1, bodyTransferColour = -1;
        private float stickCx, stickCy, uiLastX, uiLastY, uiDownX, uiDownY;
        private long uiDownTime;
        private int uiFingers;
        private float zoomRest;

        private void resetBodyTransferColour() {
            bodyTransferColour = -1;
            GameActivity.nativeBodyTransferColour();
        }

        private void showBodyTransferLabel() {
            boolean memory = pouring && memoryPour;
            if (!memory && !(bodyTransferHeld && bodyLymphaHeld)) return;
            int nativeColour = GameActivity.nativeBodyTransferColour();
            // Only native colours 0..6 are kept. Anything else leaves the last known colour in
            // place.
            if (nativeColour >= 0 && nativeColour < 7) bodyTransferColour = nativeColour;
            // With no colour known yet, no label is shown.
            if (bodyTransferColour < 0) return;
            (memory ? memoryPicker : picker).showLabel(bodyTransferColour);
        }

        private final Runnable bodyTransferRelease = this::releaseBodyTransfer;

        private void releaseBodyTransfer() {
            // The label has to be shown before bodyTransferHeld is cleared, because
            // showBodyTransferLabel returns early when the transfer is not held.
            showBodyTransferLabel();
            // Button 0 is released only if this transfer pressed it.
            if (bodyTransferHeld) in.button(0, false);
            bodyTransferHeld = false;
            bodySource(false);
            releaseHand();
        }
        private int bodyTarget = -1;

        private void captureBodyTarget() {
            // The target is read once and stays fixed until bodyTarget is set back to -1.
            if (bodyTarget < 0) bodyTarget = GameActivity.nativeBodyTarget();
        }

        private static final int LEFT = 1, RIGHT = 2;
        private static final int HAND_NONE = 0, HAND_HEART = 1, HAND_LYMPHA = 2,
                HAND_MEMORY = 3, HAND_PALETTE = 4;
        private static final int CARD_NONE = 0, CARD_PUT = 1, CARD_RETURN = 2;
        private static final int ABOVE = 0;
        private static final long HOLD_USE_MS = 450L;

        private Runnable strokePress;
        private boolean strokeShort;
        private float strokeX, strokeY, strokeLength;

        private boolean lookUse;
        private final Paint menuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int menuShown;
        private boolean twoFinger, dragging;
        private boolean depositHint;
        private long depositUntil;
        private boolean heartTicked, heartProgressHeld;
        private int labelsDrawn;
        private boolean drawnSomething;
        private boolean skippingLines;
        private long lastTapTime;
        private float lastTapX, lastTapY;
        private float guideX, guideY, threeDownX, threeDownY;
        private long guideUntil;
        private float lastMidY;
        private boolean pourPressed;
        private boolean lookUsePressed;
        private boolean pouring;
        private boolean hintUse, listScroll, handDrawing;
        private float colourY, dragScale, scrollRest;

        // The drag hand.
        private int handFrom = HAND_NONE, handColour = -1, handZone = -1;
        private float handTaken;
        // -1 until set.
        private float handPeak = -1f, handDestAt = -1f;
        private final RectF paletteCard = new RectF(), memoryCard = new RectF();

        private final float[] drawnDetails = new float[14], drawnAmounts = new float[28];
        private final float[] drawnZones = new float[105], menuRects = new float[32];
        private int drawnZoneCount;

        private final long[] menuSeen = new long[8];
        private final int[] menuSide = {1, 0, 2, 2, 1, 2, 2, 1};  // left, above, right, right, left, right, right, left
        private final float[] menuHeight = {.5f, 0, .3f, .3f, .5f, .85f, .5f, .5f};
        private float lookX, lookY, lookSpeed;
        private long lookTime;
        private long lookDownTime;
        private float lookDownX, lookDownY;
        private long stickDownTime;
        private boolean stickMoved;
        private long twoDownTime;
        private float twoDownX, twoDownY;
        private int dragButton, memoryCardAction;
        private boolean lookMoved, bodyStatsHeld, twoMoved, longFired, cardTap;
        private int paletteCardAction;
        private boolean bodyLymphaHeld, bodyTransferHeld;
        private boolean bodyReleasePending;
        private boolean bodyDragPending;
        private boolean memoryPour;

        private float pinchDist;

        private boolean flingPixels;
        private float flingRest, flingVelocity;

        private final Runnable bodyDragReady = this::finishBodyDragStart;
        // While lines are being skipped, taps the skip key every 200 ms.
        private final Runnable skipHold = new Runnable() {
            @Override
            public void run() {
                // Once skipping ends, the next run returns without reposting, which ends the loop.
                if (!skippingLines) return;
                if (shown(262144, 800L)) in.tapKey(skipKey);
                postDelayed(this, 200L);
            }
        };
        private final Runnable uiLongPress = () -> {
            if (uiId < 0 || dragging || twoFinger) return;
            if (screen == 3) {
                // Long press starts a pour, unless touch adaptations are on.
                if (settings.touchAdaptations) return;
                longFired = true;
                beginPour();
                return;
            }
            longFired = true;
            // On screen 2 the long press is only logged. longFired is still set, so the release
            // does not also act.
            if (screen == 2) {
                Log.i("TheVoid", "map: pointing");
                return;
            }
            in.click(1);
        };
        private final VelocityTracker[] tracker = new VelocityTracker[1];
        private long flingTime;
        private final Runnable fling = new Runnable() {
            @Override
            public void run() {
                // Time-based, so the decay doesn't depend on the frame rate.
                long now = SystemClock.uptimeMillis();
                // The fling carries the fraction left over, so slow flings still add up to whole
                // steps.
                float dt = (now - flingTime) / 1000f;
                flingTime = now;
                flingRest += flingVelocity * dt;
                // Pixel mode scrolls by whole pixels; otherwise by wheel detents.
                if (flingPixels) {
                    int whole = (int) flingRest;
                    if (whole != 0) {
                        in.wheel(whole);
                        flingRest -= whole;
                    }
                } else {
                    // In detent mode each whole unit sends one wheel notch of 120, with the
                    // opposite sign from flingRest.
                    while (flingRest >= 1f) { in.wheel(-120); flingRest -= 1f; }
                    while (flingRest <= -1f) { in.wheel(120); flingRest += 1f; }
                }
                // Velocity falls to 5% of its value per second, whatever the frame rate. For
                // example, dt = 1/60 s multiplies it by about 0.951.
                flingVelocity *= Math.pow(0.05, dt);
                // Below 20 px/s, or 1.5 detents/s, the fling stops by not posting again.
                if (Math.abs(flingVelocity) > (flingPixels ? 20f : 1.5f)) {
                    postOnAnimation(this);
                }
            }
        };

        private int strokeId = -1;

        private final String[] statLines = new String[8];
        private final float[] statValues = new float[9];
        private int statNames = -1;
        // Negative while unset.
        private float heartCardTop = -1f, heartCardBottom = -1f;
        private float statWidth, statTextSize;
        private float bodyTextWidth, bodyTextRight;

        TouchView(Context c) { super(c); }

        // Four floats per label rectangle, two per label circle.
        private final float[] labelRects = new float[84], labelCircles = new float[42];
        private final int[] labelZones = new int[21];
        private int depositZone = -1;
        private final Runnable depositStep = this::depositStep;
        // A finger held still on the picture presses Use.
        private final Runnable lookUseStart = () -> {
            // The press is cancelled if the finger lifted, moved, or the mode changed during the
            // delay.
            if (lookId < 0 || lookMoved || mode != 0) return;
            lookUsePressed = true;
            lookUse = true;
            haptics.tick();
            Log.i("TheVoid", "use: a finger held on the picture");
            in.button(1, true);
            invalidate();
        };
        private int colourId = -1;
    }
}
