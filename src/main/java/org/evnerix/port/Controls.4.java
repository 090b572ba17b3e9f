package org.evnerix.port;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Locale;

final class Controls extends FrameLayout implements Choreographer.FrameCallback,
        SensorEventListener {
    private static final int[] HELP_ICONS = {18, 18, 5, 6, 13, 1, 0, 1, 14, 3, 16, 0};

    private final GameActivity activity;
    private final Settings settings;
    private final Haptics haptics;
    private final boolean nativeMenu;
    private final HardwareInput hardware;
    private final Input in = new Input();
    private final int skipKey;
    private final TouchView touch;
    private final PalettePicker picker;
    private final IconButton paintB;
    private final IconButton slowB;
    private final IconButton fastB;
    private final int timeMin;
    private final int timeDefault;
    private final int timeAvg;
    private final int timeMax;
    private final FrameLayout panel;
    private final TextView gamepadHelp;
    private String declinedKey = "";
    private TouchLayoutEditor layoutEditor;

    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final float[] slotValues = new float[1944];
    private final float[] hardwareCursor = new float[2];
    private boolean padActive;
    private int mode = 0;
    private int screen = -1;
    private int hud;
    private long hudFrame = -1;
    private long lastTouch = SystemClock.uptimeMillis();
    private boolean paintMode;
    private boolean paintMomentary;
    private long paintSince;
    private int pendingColour = -1;
    private long picked;
    /**
     * Re-presses key 29 only when paint mode is still on at the time it runs.
     */
    private final Runnable raiseBrush = () -> {
        if (paintMode) in.key(29, true);
    };
    private int journalAfterKey = 36;
    private long exitSeen;
    private long subtitleSeen;
    private float exitX, exitY;
    private boolean fastHeld;
    private boolean slowTime;
    private boolean avgTime;
    private int pendingTimeRestore = -1;
    private long timeRestoreFrame;
    private boolean heroKnown;
    private float heroX;
    private float heroZ;
    private float mapW;
    private float mapF;
    private float mapC0;
    private float mapT0;
    private float mapT1;
    private int centring;
    private int renderW;
    private int renderH;
    private long panelShown;
    private int settingsPage;
    private long timeSent;

    private void setPaintMode(boolean on) {
        // Setting the same mode again does nothing, so an active stroke is not cancelled.
        if (on == paintMode) return;
        // Drops any pending raiseBrush, so it cannot press key 29 again after the mode changed.
        removeCallbacks(raiseBrush);
        Log.i("TheVoid", "paint " + (on ? "on" : "off") + " (hud "
                + Integer.toHexString(hud) + ")");
        touch.cancel();
        paintMode = on;
        if (!on) {
            pendingColour = -1;
            picked = 0;
            picker.pinLabel(false);
        }
        paintMomentary = false;
        paintSince = SystemClock.uptimeMillis();
        // Key 29 tracks paintMode. It is pressed while painting and released when painting ends.
        in.key(29, on);
        paintB.setToggled(on);
    }

    private void timeKey(int k) {
        timeSent = SystemClock.uptimeMillis();
        in.tapKey(k);
    }

    private void fastTime(boolean on) {
        // Releasing when not held does nothing, so a stray release cannot send a time key.
        if (!on && !fastHeld) return;
        if (!on) {
            // Stores the base speed to restore on release. It is sent now, and restoreMapTime may
            // send it again later.
            pendingTimeRestore = baseTime();
            timeRestoreFrame = hudFrame;
        }
        fastHeld = on;
        gameFlow = -1; gameFastest = false;
        timeButtons();
        timeKey(on ? timeMax : pendingTimeRestore);
    }

    private void restoreMapTime(int buttons, long now) {
        // The restore is sent once, only on screen 2 with bit 0x8000 set and none of the hud bits
        // 0x820000 set. It also waits for a hud frame later than the release and at least 180 ms
        // after the last time key.
        if (pendingTimeRestore < 0 || fastHeld || screen != 2
                || (buttons & 0x8000) == 0
                || (hud & 0x820000) != 0
                || hudFrame == timeRestoreFrame
                || now - timeSent < 180) return;
        int key = pendingTimeRestore;
        // Cleared before sending, so a repeat call in the same state sends nothing.
        pendingTimeRestore = -1;
        timeKey(key);
    }

    private void setSlowTime(boolean on) {
        gameFlow = -1; gameFastest = false;
        slowTime = on;
        if (on) avgTime = false;
        // A pending restore is updated to the new base, so it does not bring back the old speed.
        if (pendingTimeRestore >= 0) pendingTimeRestore = baseTime();
        timeButtons();
        timeKey(baseTime());
    }

    /**
     * Precedence is avg, then slow, then default. setSlowTime keeps slow and avg from both being
     * on.
     */
    private int baseTime() { return avgTime ? timeAvg : slowTime ? timeMin : timeDefault; }

    private void timeButtons() {
        slowB.setToggled(slowTime);
        fastB.setToggled(avgTime || fastHeld || gameFastest);
    }

    void setRenderSize(int width, int height) { renderW = width; renderH = height; }

    private int gameFlow = -1;
    private boolean gameFastest;

    // Derives the game's time multiplier from where the handle sits on the time wheel.
    private void timeFromWheel(int buttons, long now) {
        // Skipped while fast time is held or awaiting restore, and for 800 ms after a time key, so
        // the wheel still moving to a key we sent is not read back as the player's choice.
        if ((buttons & 0x8000) == 0 || fastB.held() || fastHeld
                || pendingTimeRestore >= 0 || now - timeSent < 800)
            return;
        // Before setRenderSize has run there is no pixel scale, so nothing is derived.
        if (renderW <= 0 || renderH <= 0) return;
        // Slot 15 occupies slotValues[1144..1147] (15 * 72 + 64). Its corner midpoint is scaled to
        // pixels and measured from the wheel centre, 74.7 px from the left and 71.75 px above the
        // bottom.
        float px = (slotValues[1144] + slotValues[1146]) / 2
                * renderW - 74.7f;
        float py = (slotValues[1145] + slotValues[1147]) / 2
                * renderH - (renderH - 71.75f);
        float dist = (float) Math.hypot(px, py);
        // Only a handle on the ring between 29.55 and 49.25 px from the centre counts; other
        // readings are ignored.
        if (dist < 29.550001f || dist > 49.25f) return;
        double deg = Math.toDegrees(Math.atan2(py, px));
        // Angles below -90 degrees are moved up by 360, so the angle runs continuously from -90 to
        // 270.
        if (deg < -90) deg += 360;
        // Linear in the angle. At 28.8 degrees the result is 1.0, and each further 170 degrees
        // adds 119. For example, 198.8 degrees gives 120.
        double mult = (deg - 28.8) * 119.0 / 170.0 + 1.0;
        int flow = mult < 5 ? 0 : mult < 35 ? 1 : mult < 90 ? 2 : 3;
        // Flags and buttons change only when the flow band changes, so steady frames do not keep
        // re-toggling them.
        if (flow == gameFlow) return;
        gameFlow = flow;
        slowTime = flow == 0; avgTime = flow == 2; gameFastest = flow == 3;
        timeButtons();
        Log.i("TheVoid", "time: the game runs "
                + String.format(Locale.ROOT, "%.1f", mult) + " times (flow " + flow
                + String.format(Locale.ROOT, "; handle %.1f %.1f from the wheel, render %dx%d)",
                px, py, renderW, renderH));
    }

    private void picture(long now) {
        String saved = GameActivity.nativeSavedPicture();
        if (saved != null) Gallery.add(activity, saved);
    }

    boolean panelVisible() {
        return layoutEditor != null || panel.getVisibility() == VISIBLE;
    }

    void hardwareUsed() {
        hardwareActivity();
        // Settings are applied and touch buttons hidden only on the first hardware input. Later
        // calls only refresh lastTouch.
        if (padActive) return;
        padActive = true;
        activity.applyPortSettings();
        Log.i("TheVoid", "input: a controller or keyboard, the buttons hide");
        releaseAll();
        updateButtons();
    }

    void hardwareActivity() { lastTouch = SystemClock.uptimeMillis(); }

    boolean touchAdaptations() { return settings.touchAdaptations && !padActive; }

    boolean hardwareCursor() { return mode != 0; }

    /**
     * Uses the view height until a render size is known.
     */
    float hardwareCursorSpeed() { return (renderH > 0 ? renderH : getHeight()) * 0.8f; }

    boolean hardwareSkipping() {
        return screen == 14 || screen == 13
                || ((screen == 1 || screen == 9) && shown(262144, 800));
    }

    boolean hardwareKey(android.view.KeyEvent event) { return hardware.key(event); }

    boolean hardwareJournal(int afterKey) {
        if (screen != 3) return false;
        journal(true);
        journalAfterKey = afterKey;
        return true;
    }

    boolean hardwareMotion(android.view.MotionEvent event) {
        return hardware.mouse(event) || hardware.motion(event);
    }

    @Override public boolean onCapturedPointerEvent(android.view.MotionEvent event) {
        return hardware.mouse(event);
    }

    @Override public void onPointerCaptureChange(boolean hasCapture) {
        super.onPointerCaptureChange(hasCapture);
        // Held hardware inputs are released when pointer capture is lost.
        if (!hasCapture) hardware.release();
    }

    void hardwareFocus(boolean focused) { if (focused) hardware.capture(); else releaseAll(); }

    boolean openHardwareHelp() {
        // The cursor position is normalised, so it is scaled to view pixels. The right and bottom
        // edges fall outside.
        if (gamepadHelp.getVisibility() != VISIBLE || panelVisible()) return false;
        GameActivity.nativeCursorPosition(hardwareCursor);
        float mx = hardwareCursor[0] * getWidth();
        float my = hardwareCursor[1] * getHeight();
        if (mx < gamepadHelp.getLeft() || mx >= gamepadHelp.getRight()
                || my < gamepadHelp.getTop() || my >= gamepadHelp.getBottom()) return false;
        showGamepadHelp();
        return true;
    }

    private void showGamepadHelp() {
        releaseAll();
        buildPanel(6);
        openPanel();
    }

    void scrollHardwareHelp(int dy) {
        if (panel.getChildCount() > 0 && panel.getChildAt(0) instanceof ScrollView)
            ((ScrollView) panel.getChildAt(0)).scrollBy(0, dy);
    }

    void escape() {
        // Priority order: the hud target at slot 19 (slotValues 1432..1435) is clicked first, then
        // paint mode ends, then the journal goes back, and only then is key 1 tapped.
        if (screen != 3 && touchAdaptations() && (hud & 0x8000000) != 0) {
            setPaintMode(false);
            touch.cancel();
            in.cursorTo((slotValues[1432] + slotValues[1434]) / 2,
                    (slotValues[1433] + slotValues[1435]) / 2);
            in.click(0);
            return;
        }
        if (paintMode) { setPaintMode(false); return; }
        if (journalBackToBody()) return;
        in.tapKey(1);
    }

    void runDebugCommand(String command) { runDebugCommands(new String[] {command}); }

    void runDebugCommands(String[] commands) {
        while (panelVisible()) closePanel();
        releaseAll();
        if (screen == 5 || shown(2097152, 700)) in.tapKey(1);
        // Commands run 180 ms later, after the tap above has been handled. The first rejected
        // command stops the rest.
        handler.postDelayed(() -> {
            for (String command : commands) if (!GameActivity.nativeConsoleCommand(command)) {
                android.widget.Toast.makeText(getContext(),
                        "Command rejected: " + command, android.widget.Toast.LENGTH_LONG).show();
                break;
            }
        }, 180);
    }

    private void showHelp() {
        Log.i("TheVoid", "help: the gestures");
        releaseAll();
        buildPanel(4);
        openPanel();
    }

    private void openPanel() {
        hardware.release();
        setPointerIcon(android.view.PointerIcon.getSystemIcon(getContext(),
                android.view.PointerIcon.TYPE_DEFAULT));
        panel.setVisibility(VISIBLE);
        panel.bringToFront();
        panelShown = SystemClock.uptimeMillis();
    }

    private void menuHold() {
        Log.i("TheVoid", "menu: held");
        if (settings.debugCommands || !nativeMenu) {
            releaseAll();
            buildPanel(2);
            openPanel();
            return;
        }
        editTouchLayout();
    }

    private void askExit(float x, float y) {
        Log.i("TheVoid", "exit: asked");
        exitX = x;
        exitY = y;
        releaseAll();
        buildPanel(5);
        openPanel();
    }

    private boolean onSubtitle(float x, float y) {
        if (x < .18f || x > .82f) return false;
        return (screen == 9 && y >= .65f)
                || (SystemClock.uptimeMillis() - subtitleSeen < 400
                    && shown(262144, 400) && inSlot(17, x, y, .04f));
    }

    private void nextLine() {
        Log.i("TheVoid", "subtitle: tapped, the next line");
        haptics.tick();
        in.tapKey(skipKey);
    }

    private boolean onExit(float x, float y) {
        return (screen == 7 || screen == 5)
                && SystemClock.uptimeMillis() - exitSeen < 500
                && !shown(4194304, 500)
                && inSlot(18, x, y, 0);
    }

    private boolean inSlot(int index, float x, float y, float pad) {
        // Each slot takes 72 floats, and its rectangle corners sit at offsets 64 to 67. The
        // largest index that fits the 1944-float array is 26.
        int b = index * 72 + 64;
        float minX = Math.min(slotValues[b], slotValues[b + 2]), maxX = Math.max(slotValues[b], slotValues[b + 2]);
        float minY = Math.min(slotValues[b + 1], slotValues[b + 3]), maxY = Math.max(slotValues[b + 1], slotValues[b + 3]);
        // An unset or degenerate rectangle (maxX not above minX) never matches. pad widens the
        // rectangle on every side.
        return maxX > minX && x >= minX - pad && x <= maxX + pad
                && y >= minY - pad && y <= maxY + pad;
    }

    private void mapTrack(int buttons) {
        int cs = (buttons & 0x10000) != 0 ? 16
                : (buttons & 0x8000) != 0 ? 15 : -1;
        if (cs < 0) return;
        int b = cs * 72 + 32;
        float w = slotValues[b + 15], f = slotValues[b + 6],
                c0 = slotValues[b];
        // Rejects small w, f or c0 readings, because these values are divisors here and in
        // centringStep.
        if (w < .5f || f < .1f || c0 < .05f) return;
        mapW = w; mapF = f; mapC0 = c0;
        mapT0 = slotValues[b + 3]; mapT1 = slotValues[b + 7];
        if (cs == 16) {
            // Twice the centre minus 1 maps 0..1 onto -1..1. The z line below also flips the
            // vertical axis.
            float fx = slotValues[1216] + slotValues[1218] - 1f;
            float fz = 1f - (slotValues[1217] + slotValues[1219]);
            // Inverts the projection that centringStep applies again to recover the hero's screen
            // offset.
            heroX = (fx * mapW - mapT0) / mapC0;
            heroZ = (fz * mapW - mapT1) / mapF;
            heroKnown = true;
        }
    }

    private void startCentring() {
        if (!heroKnown || mapW <= 0 || renderW <= 0 || centring > 0) return;
        Log.i("TheVoid", "map: to the hero");
        in.button(1, true);
        centring = 150;
        centringFrame = hudFrame;
    }

    private long centringFrame;

    private void centringStep() {
        // Re-projects the stored hero position with the latest map values, giving -1..1 offsets
        // from the screen centre.
        float terrainX = (mapC0 * heroX + mapT0) / mapW;
        float terrainZ = (mapF * heroZ + mapT1) / mapW;
        float dx = terrainX * renderW / 2;
        float dy = -terrainZ * renderH / 2;
        float pixelsPerMetre = mapF * 0.0637f * renderH / (mapW * 2);
        // Stops within 2.5 px of the centre, after 150 frames, or when the scale is unusable.
        // Otherwise the held button would stay down.
        if (Math.hypot(dx, dy) < 2.5
                || --centring <= 0
                || pixelsPerMetre <= 0) {
            stopCentring();
            return;
        }
        // A smaller gain is used beyond 40 px and a larger one near the centre.
        float gain = Math.hypot(dx, dy) > 40 ? .22f : .35f;
        in.look(-gain * dx / pixelsPerMetre, -gain * dy / pixelsPerMetre);
    }

    private void stopCentring() {
        // Releases button 1 even when the counter has already run out but the button is still
        // held.
        if (centring > 0 || in.held(1)) in.button(1, false);
        centring = 0;
    }

    private void askRestart() {
        releaseAll();
        buildPanel(3);
        openPanel();
    }

    /**
     * These values match the literal kinds passed to buildPanel elsewhere in this class.
     */
    private static final int KIND_OPTIONS = 0;
    private static final int KIND_PAUSE = 2;
    private static final int KIND_RESTART = 3;
    private static final int KIND_GESTURES = 4;
    private static final int KIND_EXIT = 5;
    private static final int KIND_GAMEPAD_HELP = 6;

    /**
     * The panel is closed before the layout editor. Settings are saved before they are applied,
     * and then pointer capture, the touch layout and the gyro are restored.
     */
    void closePanel() {
        if (panel.getVisibility() == VISIBLE) {
            panel.setVisibility(GONE);
            panel.removeAllViews();
            settings.save();
            activity.applyPortSettings();
            haptics.setEnabled(settings.vibration);
            setPointerIcon(android.view.PointerIcon.getSystemIcon(getContext(),
                    android.view.PointerIcon.TYPE_NULL));
            hardware.capture();
            applyLayout();
            registerGyro();
        } else if (layoutEditor != null) {
            removeView(layoutEditor);
            layoutEditor = null;
            editorClosed();
        }
    }

    private void buildPanel(int kind) {
        panel.removeAllViews();
        android.content.Context c = getContext();
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(18), dp(12), dp(18), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(235, 18, 18, 26));
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(1), Color.argb(120, 255, 255, 255));
        col.setBackground(bg);
        // Consumes every touch on the panel body, so presses do not fall through to the touch
        // controls underneath.
        col.setOnTouchListener((v, e) -> true);

        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER);
        int tile = dp(56);
        if (kind == KIND_GAMEPAD_HELP) {
            TextView title = label(HardwareInput.helpTitle()); title.setGravity(Gravity.CENTER);
            title.setTextColor(0xfff0e6ce);
            col.addView(title);
            TextView help = label(HardwareInput.helpText()); help.setTextSize(15);
            help.setPadding(0, dp(12), 0, dp(12)); col.addView(help);
            row.addView(panelButton(12, tile, this::closePanel)); col.addView(row);
        } else if (kind == KIND_GESTURES) {
            TextView title = label(Settings.text(38)); title.setTextColor(0xffffcd32);
            title.setTextSize(17); title.setGravity(Gravity.CENTER); col.addView(title);
            // HELP_ICONS has exactly 12 entries, paired with texts 39 to 50.
            for (int i = 0; i < 12; i++) {
                LinearLayout r = new LinearLayout(c);
                r.setGravity(Gravity.CENTER_VERTICAL);
                r.setPadding(0, dp(5), 0, dp(5));
                final int ico = HELP_ICONS[i];
                r.addView(new android.view.View(c) {
                    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    @Override protected void onDraw(Canvas cv) {
                        p.setColor(0xffffffff);
                        Icons.draw(cv, ico, getWidth() / 2f, getHeight() / 2f,
                                Math.min(getWidth(), getHeight()), p);
                    }
                }, new LinearLayout.LayoutParams(dp(26), dp(26)));
                TextView t = label(Settings.text(39 + i)); t.setTextSize(14);
                t.setPadding(dp(10), 0, 0, 0);
                r.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                col.addView(r);
            }
            row.addView(panelButton(12, tile, this::closePanel)); col.addView(row);
        } else if (kind == KIND_PAUSE) {
            col.addView(choiceRow(18, TouchLayoutEditor.title(), this::editTouchLayout));
            if (settings.debugCommands) {
                col.addView(choiceRow(3, Settings.text(72), () -> {
                    closePanel(); activity.showLevelSelection(); }));
                col.addView(choiceRow(22, Settings.text(69), () -> {
                    closePanel(); activity.showDebugCommands(); }));
            }
            if (!nativeMenu)
                col.addView(choiceRow(8, Settings.text(36), () -> buildPanel(KIND_OPTIONS)));
            row.addView(panelButton(11, tile, this::closePanel));
            col.addView(row);
        } else if (kind == KIND_EXIT) {
            TextView q = label(Settings.text(51)); q.setGravity(Gravity.CENTER);
            col.addView(q);
            row.addView(panelButton(12, tile, () -> {
                closePanel(); Log.i("TheVoid", "exit: confirmed");
                touch.tap(exitX, exitY, SystemClock.uptimeMillis());
            }));
            row.addView(panelButton(11, tile, this::closePanel));
            col.addView(row);
        } else if (kind == KIND_RESTART) {
            TextView q = label(Settings.text(23)); q.setGravity(Gravity.CENTER);
            col.addView(q);
            row.addView(panelButton(12, tile, () -> {
                settings.save(); activity.restart(); }));
            row.addView(panelButton(11, tile, () -> {
                // Stores the start key that was declined.
                declinedKey = settings.startKey();
                if (nativeMenu) closePanel(); else buildPanel(KIND_OPTIONS);
            }));
            col.addView(row);
        } else {
            row.addView(panelButton(12, tile, this::closePanel));
            col.addView(row);
            settingsRows(col);
        }

        ScrollView sv = new ScrollView(c);
        sv.addView(col);
        // Width in dp, capped at 86% of the view width on narrow screens.
        int panelWidth = kind == KIND_GESTURES || kind == KIND_GAMEPAD_HELP ? 620
                : kind == KIND_OPTIONS ? 520 : kind == KIND_PAUSE ? 420 : 320;
        int maxWidth = Math.round(getWidth() * .86f);
        panel.addView(sv, new FrameLayout.LayoutParams(
                Math.min(dp(panelWidth), maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        if (kind == KIND_OPTIONS) for (int side : new int[] {-1, 1}) {
            TextView arrow = label(side < 0 ? "\u2039" : "\u203A");
            arrow.setTextSize(40); arrow.setGravity(Gravity.CENTER);
            arrow.setContentDescription(side < 0 ? "Previous settings page"
                    : "Next settings page");
            arrow.setOnClickListener(v -> {
                // Wraps around three pages. Adding 3 keeps the value positive, for example (0 - 1
                // + 3) % 3 = 2.
                settingsPage = (settingsPage + side + 3) % 3; buildPanel(KIND_OPTIONS); });
            panel.addView(arrow, new FrameLayout.LayoutParams(
                    dp(56), dp(80), (side < 0 ? Gravity.LEFT : Gravity.RIGHT)
                            | Gravity.CENTER_VERTICAL));
        }
    }

    private View choiceRow(int icon, String label, Runnable action) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(6), dp(10), dp(6), dp(10));
        row.setMinimumHeight(dp(56));
        row.addView(new View(getContext()) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas cv) {
                p.setColor(0xffffcd32);
                Icons.draw(cv, icon, getWidth() / 2f, getHeight() / 2f,
                        Math.min(getWidth(), getHeight()), p);
            }
        }, new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView text = label(label); text.setTextSize(16);
        text.setPadding(dp(14), 0, 0, 0);
        row.addView(text,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(255, 34, 34, 46));
        background.setCornerRadius(dp(10));
        row.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(4), 0, dp(4));
        row.setLayoutParams(params);
        row.setOnClickListener(v -> action.run());
        return row;
    }
}
