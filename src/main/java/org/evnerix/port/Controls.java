package org.evnerix.port;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// The on-screen controls over the game view. Touches and hardware input all become
// key and button events through Input.
final class Controls extends FrameLayout implements Choreographer.FrameCallback, SensorEventListener {
    private static final float BODY_TURN = 0.6F;
    private static final int HOLD_MS = 3000;
    // Bits of the HUD state the game reports.
    private static final int HUD_ACTION = 246;
    private static final int HUD_ARROWS = 4194304;
    private static final int HUD_BACK = 134217728;
    private static final int HUD_CONTROL_LOCKED = 33554432;
    private static final int HUD_CURSOR = 1;
    private static final int HUD_CURSOR_LYMPHA = 512;
    private static final int HUD_DEATH = 64;
    private static final int HUD_JOURNAL = 16384;
    private static final int HUD_JOURNAL_VIDEO = 1073741824;
    private static final int HUD_LOADING = 131072;
    private static final int HUD_MAINMENU = 1048576;
    private static final int HUD_MAP = 1024;
    private static final int HUD_MAP3D = 16777216;
    private static final int HUD_MEMORY = 4096;
    private static final int HUD_MENU = 8192;
    private static final int HUD_NO_LYMPHA = 128;
    private static final int HUD_OBSCURA = 32768;
    private static final int HUD_OPTIONS = 524288;
    private static final int HUD_PAINT = 8;
    private static final int HUD_PALETTE = 2048;
    private static final int HUD_PATH_READY = 67108864;
    private static final int HUD_PAUSE = 2097152;
    private static final int HUD_SUBTITLE = 262144;
    private static final int HUD_TRAP = 16;
    private static final int HUD_USE = 2;
    private static final int HUD_USE_ARROW = 4;
    private static final int HUD_VIDEO = 8388608;
    private static final int HUD_WAIT = 32;
    private static final int HUD_WHEEL = 65536;
    private static final float MAP_PAN = 0.3F;
    private static final float MAP_UNITS_PER_MOUSE = 0.0637F;
    private static final int MENU_GLYPHS = 7;
    private static final int MENU_IMAGES = 8057856;
    // Pages of the settings panel.
    private static final int PAGE_EXIT = 5;
    private static final int PAGE_GAMEPAD = 6;
    private static final int PAGE_HELP = 4;
    private static final int PAGE_HOLD = 2;
    private static final int PAGE_RESTART = 3;
    private static final int PAGE_SETTINGS = 0;
    static final int PAINT = 2;
    private static final int SLOTS = 27;
    private static final int SLOT_BACK = 19;
    private static final int SLOT_EXIT = 18;
    private static final int SLOT_HERO = 16;
    private static final int SLOT_MENU = 20;
    private static final int SLOT_SUBTITLE = 17;
    private static final int SLOT_WHEEL = 15;
    // Screens, indexes into SCREEN_NAMES.
    private static final int S_BODY = 3;
    private static final int S_INTRO = 13;
    private static final int S_JOURNAL = 4;
    private static final int S_LIST = 8;
    private static final int S_LOADING = 10;
    private static final int S_MAIN = 7;
    private static final int S_MAP = 2;
    private static final int S_OBSCURA = 9;
    private static final int S_OPTIONS = 6;
    private static final int S_OTHER = 12;
    private static final int S_PAINT = 11;
    private static final int S_PAUSE = 5;
    private static final int S_SCENE = 1;
    private static final int S_VIDEO = 14;
    private static final int S_WORLD = 0;
    static final int UI = 1;
    private static final float WHEEL_BOTTOM = 71.75F;
    private static final float WHEEL_R = 39.4F;
    private static final float WHEEL_X = 74.7F;
    static final int WORLD = 0;
    private static final float ZOOM_SPEED = 1.5F;
    /**
     * A natural log, so zoom steps add up: k notches scale by exp(k * NOTCH) = 1.18^k, e.g. two
     * notches give about 1.39.
     */
    private static final double NOTCH = Math.log(1.18);
    /**
     * The order must match the S_ constants: SCREEN_NAMES[S_MAIN] is "main menu" and
     * SCREEN_NAMES[S_VIDEO] is "video"; the last index is 14.
     */
    private static final String[] SCREEN_NAMES = {"world", "scene", "map", "body", "journal", "pause", "options",
            "main menu", "list", "obscura", "loading", "paint", "other", "intro", "video"};
    private static final int[] HELP_ICONS = {18, 18, 5, 6, 13, 1, 0, 1, 14, 3, 16, 0};

    private boolean avgTime;
    private boolean bodyAfterJournal;
    private long bodyAsked;
    private long bodyAskedFrame;
    private boolean bodyHeld;
    private boolean bodyOnMap;
    private long cancelTime;
    private float cancelX, cancelY;
    private int centring;
    private long centringFrame;
    private long exitSeen;
    private float exitX;
    private float exitY;
    private Runnable fanShow;
    private boolean fastHeld;
    private int fingersDown;
    private boolean gameFastest;
    private long gyroTime;
    private long heartClicked;
    private boolean heldBodyColours;
    private boolean heroKnown;
    private float heroX;
    private float heroZ;
    private boolean holdTouch;
    private long holdingSince;
    private int hud;
    private int insetLeft = 0;
    private int insetRight = 0;
    private boolean journalAfterBody;
    private long journalAsked;
    private boolean journalFromBody;
    private boolean journalShown;
    private TouchLayoutEditor layoutEditor;
    private float mapC0;
    private float mapF;
    private float mapT0;
    private float mapT1;
    private float mapW;
    private boolean menuHeld;
    private boolean menuSeen;
    private boolean obscuraView;
    private boolean padActive;
    private boolean paintMode;
    private boolean paintMomentary;
    private long paintPressTime;
    private long paintSince;
    private long panelShown;
    private long pendingSince;
    private long picked;
    private boolean polling;
    private long raised;
    private int raises;
    private int renderW, renderH;
    private boolean resumed;
    private boolean revealing;
    private long screenSince;
    private SensorManager sensors;
    private int settingsPage;
    private long settingsRead;
    private boolean slowTime;
    private boolean soundsKnown;
    private boolean stillShown;
    private long strokeEnded;
    private long subtitleSeen;
    private long timeRestoreFrame;
    private long timeSent;
    private boolean videoSkipVisible;
    private int zoneLabelCount;
    private final Input in = new Input();
    private String declinedKey = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 72 floats per slot: 27 slots * 72 = 1944 values.
     */
    private final float[] slotValues = new float[SLOTS * 72];
    private final float[] bodyAmounts = new float[28];
    private final float[] bodyDetails = new float[14];
    private final float[] zoneLabels = new float[105];
    private final String[] bodyStatNames = new String[7];
    /**
     * bodyGlyphRead has one flag per glyph and must stay the same length, 21.
     */
    private final Bitmap[] bodyGlyphs = new Bitmap[21];
    private final boolean[] bodyGlyphRead = new boolean[21];
    private int pendingColour = -1;
    private int fanChoice = -1;
    private int brushColour = -1;
    /**
     * Starts at -2, a value brushColour does not start with, so the two begin unequal.
     */
    private int publishedColour = -2;
    private final FrameLayout[] slots = new FrameLayout[3];
    private int mode = WORLD;
    private int screen = -1;
    private long hudFrame = -1L;
    private long cursorFrame = -100L;
    private long menuFrame = -100L;
    private final long[] seen = new long[32];
    /**
     * alphaTime copies lastTouch, so this field must stay declared after lastTouch; field
     * initialisers run in order, and moved above it alphaTime would read 0.
     */
    private long lastTouch = SystemClock.uptimeMillis();
    private long alphaTime = lastTouch;
    private float overlayAlpha = 1;
    private int cancelFinger = -1;
    /**
     * Checks paintMode when it runs, not when it was made, and sends only the key-down of 29.
     */
    private final Runnable raiseBrush = () -> {
        if (paintMode) {
            in.key(29, true);
        }
    };
    private final int[] sounds = new int[4];
    private final int[] soundsBefore = new int[4];
    // Before API 28 there are no display cut-outs to wait for.
    private boolean insetsKnown = Build.VERSION.SDK_INT < 28;
    private final List<RectF> bodyButtons = new ArrayList<>();
    private final SparseArray<View> fingers = new SparseArray<>();
    private final Runnable layoutChanged = this::applyButtonLayout;
    /**
     * The same key 36 that holding the heart taps.
     */
    private int journalAfterKey = 36;
    private int holdingFor = -1;
    private long overlayHeldUntil = -1L;
    private int pendingTimeRestore = -1;
    private int gameFlow = -1;
    private final float[] hardwareCursor = new float[2];
    private final GameActivity activity;
    private final Settings settings;
    private final Haptics haptics;
    private final File gameSettings;
    private final String startKey;
    private final boolean nativeMenu;
    private final boolean lymphHearts;
    private final HardwareInput hardware;
    private final InputManager inputManager;
    private final SharedPreferences layoutPrefs;
    private TouchLayout touchLayout;
    private final int timeMin;
    private final int timeDefault;
    private final int timeAvg;
    private final int timeMax;
    private final int jumpKey;
    private final int skipKey;
    private final TouchView touch;
    private final PalettePicker picker;
    private final PalettePicker memoryPicker;
    private final LinearLayout systemColumn, actionColumn;
    private final IconButton menuB, bodyB, journalB, mapB, jumpB, skipB, useB, paintB, locateB;
    private final LinearLayout timeRow;
    private final IconButton slowB, fastB;
    private final IconButton[] layoutButtons;
    private final View[] buttonAnchors;
    private final FrameLayout buttonLayer;
    private final IconButton bodyBackB;
    private final TextView gamepadHelp;
    private final FrameLayout panel;

    Controls(GameActivity activity, Settings settings, Haptics haptics, File gameSettings,
             java.util.Map<String, Integer> keyMap, String startKey, boolean nativeMenu, boolean lymphHearts) {
        super(activity);
        this.activity = activity;
        this.settings = settings;
        this.haptics = haptics;
        this.gameSettings = gameSettings;
        this.startKey = startKey;
        this.nativeMenu = nativeMenu;
        this.lymphHearts = lymphHearts;
        hardware = new HardwareInput(this, in, keyMap);
        inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        setFocusableInTouchMode(true);
        setPointerIcon(PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_NULL));
        layoutPrefs = activity.getSharedPreferences("touch-layout", Context.MODE_PRIVATE);
        touchLayout = new TouchLayout(layoutPrefs.getString("layout", ""));

        // Keys from the game's key map, with fallbacks where it binds nothing.
        timeMin = actionKey(keyMap, "time_min", 2);
        timeDefault = actionKey(keyMap, "time_default", 11);
        timeAvg = actionKey(keyMap, "time_avg", 3);
        timeMax = actionKey(keyMap, "time_max", 4);
        jumpKey = actionKey(keyMap, "jump", 57);
        skipKey = actionKey(keyMap, "skip_cutscene", 57);
        // A static, shared by every IconButton, so it is set before the first button is built
        // below.
        IconButton.haptics = haptics;
        haptics.setEnabled(settings.vibration);
        // Lets each finger go to a different child, so two buttons can be held at once.
        setMotionEventSplittingEnabled(true);
        touch = new TouchView(activity);
        // -1 is MATCH_PARENT and -2 WRAP_CONTENT. Added first, the touch view sits under every
        // later child, which draw over it and see touches before it.
        addView(touch, new LayoutParams(-1, -1));

        picker = new PalettePicker(activity, this::chooseColour);
        addView(picker, new LayoutParams(-1, -1));
        // Choosing here does nothing; this picker only acts through its hold chooser.
        memoryPicker = new PalettePicker(activity, colour -> {}, 8);
        addView(memoryPicker, new LayoutParams(-1, -1));
        picker.setHoldChooser(new PalettePicker.HoldChooser() {
            @Override public void press(int index, boolean down) { touch.bodyColour(false, index, down); }
            @Override public void moved(int index, float dx, float dy) {
                // Only a drag more than 20dp to the left starts the body colour.
                if (dx < -dp(20)) touch.startBodyColour(false, index);
            }
        });
        memoryPicker.setHoldChooser((index, down) -> touch.bodyColour(true, index, down));

        systemColumn = column();
        actionColumn = column();
        // The press only clears menuHeld; the tap is sent on release.
        menuB = button(systemColumn, 0, (b, down) -> {
            if (down) { menuHeld = false; return; }
            // The release that ends a long press does not also tap the menu.
            if (menuHeld) return;
            setPaintMode(false);
            // Key 1 is tapped only when journalBackToBody does not handle the release.
            if (!journalBackToBody()) in.tapKey(1);
        });
        menuB.setLongPress(() -> {
            menuHeld = true;
            menuHold();
        });
        bodyB = button(systemColumn, 1, (b, down) -> {
            // Same pattern as the menu: the release after a long press sends no 48.
            if (down) { bodyHeld = false; return; }
            if (!bodyHeld) in.tapKey(48);
        });
        // Holding the heart opens the journal instead.
        bodyB.setLongPress(() -> {
            bodyHeld = true;
            haptics.tick();
            Log.i("TheVoid", "journal: the heart held, J");
            journalFromBody = false;
            in.tapKey(36);
        });
        journalB = button(systemColumn, 2, (b, down) -> journal(down));
        mapB = button(systemColumn, 3, (b, down) -> in.key(50, down));

        // INVISIBLE, not GONE, so it still takes its share of space in the column.
        View gap = new View(activity);
        gap.setVisibility(INVISIBLE);
        systemColumn.addView(gap);

        // Three action slots; buttons sharing a slot are shown one at a time.
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new FrameLayout(activity);
            // The buttons of a slot are stacked in one place, so a slot gets a single touch
            // stream.
            slots[i].setMotionEventSplittingEnabled(false);
            actionColumn.addView(slots[i]);
        }
        jumpB = slotButton(0, 4, (b, down) -> in.key(jumpKey, down));
        skipB = slotButton(0, 13, (b, down) -> in.key(skipKey, down));
        useB = slotButton(1, 5, (b, down) -> in.button(1, down));
        paintB = slotButton(2, 6, (b, down) -> paintButton(down));
        paintB.setDrag(this::brushDrag);
        // Acts on the press only; the release is ignored.
        locateB = slotButton(1, 20, (b, down) -> { if (down) startCentring(); });

        timeRow = new LinearLayout(activity);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        timeRow.setMotionEventSplittingEnabled(true);
        slowB = new IconButton(activity, 15, (b, down) -> {
            // Toggles on the press only, so one tap flips slow time on or off.
            if (down) setSlowTime(!slowTime);
        });
        fastB = new IconButton(activity, 14, (b, down) -> fastTime(down));
        timeRow.addView(slowB);
        timeRow.addView(fastB);

        addView(systemColumn);
        addView(actionColumn);
        addView(timeRow);

        // Every button moves to a free layer so the touch layout can place it anywhere;
        // an invisible anchor keeps its place in the column it came from.
        layoutButtons = new IconButton[]{menuB, bodyB, journalB, mapB, jumpB, skipB,
                useB, paintB, locateB, slowB, fastB};
        buttonAnchors = new View[layoutButtons.length];
        buttonLayer = new FrameLayout(activity);
        addView(buttonLayer, new LayoutParams(-1, -1));
        for (int i = 0; i < layoutButtons.length; i++) {
            IconButton button = layoutButtons[i];
            // The anchor goes in at the button's old index with its old layout params, so the
            // column keeps its order and size.
            ViewGroup parent = (ViewGroup) button.getParent();
            int child = parent.indexOfChild(button);
            ViewGroup.LayoutParams normal = button.getLayoutParams();
            parent.removeView(button);
            View anchor = new View(activity);
            anchor.setVisibility(INVISIBLE);
            parent.addView(anchor, child, normal);
            buttonAnchors[i] = anchor;
            // Zero size until applyButtonLayout places it.
            buttonLayer.addView(button, new LayoutParams(0, 0));
        }

        bodyBackB = new IconButton(activity, 16, (b, down) -> {
            if (down) setPaintMode(false);
            // Key 1 follows both press and release, so it stays held as long as the button; paint
            // mode ends on the press.
            in.key(1, down);
        });
        // Not in layoutButtons, so it has no anchor and starts hidden.
        bodyBackB.setVisibility(GONE);
        buttonLayer.addView(bodyBackB, new LayoutParams(0, 0));

        View[] views = {systemColumn, actionColumn, timeRow, buttonLayer};
        for (int i = 0; i < 4; i++) {
            // Posted, so the buttons are placed after the current layout pass, not from inside it.
            views[i].addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> post(this::applyButtonLayout));
        }
        paintB.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> anchorPicker());

        gamepadHelp = label(HardwareInput.helpTitle());
        gamepadHelp.setTextSize(16);
        gamepadHelp.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        gamepadHelp.setTextColor(0xFFF0E6CE);
        gamepadHelp.setShadowLayer(dp(3), 0, dp(1), 0xFF000000);
        gamepadHelp.setPadding(dp(18), dp(12), dp(18), dp(12));
        gamepadHelp.setBackgroundColor(0x40101018);
        gamepadHelp.setOnClickListener(v -> showGamepadHelp());
        gamepadHelp.setVisibility(GONE);
        LayoutParams help = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
        help.setMargins(dp(24), dp(12), dp(24), dp(16));
        addView(gamepadHelp, help);

        // The panel closes on a lift, but not on one within a second of it opening.
        panel = new FrameLayout(activity);
        panel.setBackgroundColor(Color.argb(150, 0, 0, 0));
        panel.setVisibility(GONE);
        panel.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_UP
                    && SystemClock.uptimeMillis() - panelShown > 1000L) {
                closePanel();
            }
            // Consumes every touch while shown, so nothing beneath gets it.
            return true;
        });
        // Added last, so it covers all other controls.
        addView(panel, new LayoutParams(-1, -1));

        // Runs before the first layout, when applyLayout falls back to display metrics.
        applyLayout();
        updateButtons();
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Only a change of size lays out again; a move alone does not.
            if (r - l != orr - ol || b - t != ob - ot) post(this::applyLayout);
        });
        GameActivity.nativeSetCursorHidden(settings.hideCursor);
        settings.loadLook(gameSettings);
    }

    private static int actionKey(java.util.Map<String, Integer> m, String n, int def) {
        Integer v = m.get(n);
        // A missing key or one bound to 0 or less gives the fallback: {"jump": 0} gives 57.
        return v == null || v <= 0 ? def : v;
    }

    private int dp(float v) {
        // Rounded to the nearest pixel: at density 2.75, dp(54) = 148.5 becomes 149.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout v = new LinearLayout(getContext());
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER_HORIZONTAL);
        v.setMotionEventSplittingEnabled(true);
        return v;
    }

    private IconButton button(LinearLayout container, int kind, IconButton.Listener listener) {
        IconButton b = new IconButton(getContext(), kind, listener);
        container.addView(b);
        return b;
    }

    private IconButton slotButton(int index, int kind, IconButton.Listener listener) {
        IconButton b = new IconButton(getContext(), kind, listener);
        slots[index].addView(b, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        b.setVisibility(GONE);
        return b;
    }

    /**
     * The pickers take the avoid areas on every call; only a change of the left or right inset
     * lays out again.
     */
    void setInsets(int left, int right, List<RectF> bodyAvoid) {
        insetsKnown = true;
        picker.setInsets(left, right, bodyAvoid);
        memoryPicker.setInsets(left, right, bodyAvoid);
        if (left == insetLeft && right == insetRight) return;
        insetLeft = left;
        insetRight = right;
        if (layoutEditor != null) layoutEditor.setInsets(left, right);
        post(this::applyLayout);
    }

    private void applyLayout() {
        // Before the first layout the view is 0 wide and high, so the display size is used.
        int mainW = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int screenH = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;

        // At density 2 and scale 1: size 108px, gap 10px.
        int size = dp(54 * settings.buttonScale);
        int gap = dp(5 * settings.buttonScale);
        int maxGap = Math.max(dp(2), Math.min(gap, (0 - size) / 2));
        int margins = maxGap * 2;
        int fit = 0 - margins;
        if (fit < size && fit >= size * 4 / 5) {
            size = fit;
        }
        int columnW = Math.max(margins + size, 0);
        for (int i = 0; i < systemColumn.getChildCount(); i++) {
            sizeButton(systemColumn.getChildAt(i), size, maxGap, gap);
        }
        for (FrameLayout slot : slots) sizeButton(slot, size, maxGap, gap);
        for (IconButton b : layoutButtons) b.setOpacity(settings.buttonOpacity);
        picker.setReadability(settings.textSize, settings.textContrast);
        memoryPicker.setReadability(settings.textSize, settings.textContrast);
        for (int i = 0; i < timeRow.getChildCount(); i++) {
            sizeButton(timeRow.getChildAt(i), size, dp(10 * settings.buttonScale), 0);
        }

        // The system column sits at the top of one side, the action column centred on
        // the other; left-handed swaps the sides.
        boolean leftHanded = settings.leftHanded;
        FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(
                columnW, ViewGroup.LayoutParams.WRAP_CONTENT, (leftHanded ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
        // Reduced by the gap and floored at 0: density 2, scale 1 gives 20 - 10 = 10px; from scale
        // 2 up it is 0.
        p1.topMargin = Math.max(0, dp(10) - gap);
        LayoutParams p2 = new FrameLayout.LayoutParams(
                columnW, ViewGroup.LayoutParams.WRAP_CONTENT, (leftHanded ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        // Each column takes only the inset of the screen edge it sits against.
        if (leftHanded) {
            p1.rightMargin = insetRight;
            p2.leftMargin = insetLeft;
        } else {
            p1.leftMargin = insetLeft;
            p2.rightMargin = insetRight;
        }
        systemColumn.setLayoutParams(p1);
        actionColumn.setLayoutParams(p2);

        LayoutParams p3 = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // 12.5% of the height: on a 1080px screen, 135px above the bottom.
        p3.bottomMargin = Math.round(screenH * 0.125F);
        timeRow.setLayoutParams(p3);

        // Posted, so buttons move to their anchors after the columns have reflowed.
        post(this::applyButtonLayout);
        touch.invalidate();
    }
}
