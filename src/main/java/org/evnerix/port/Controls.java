/*
 * Turns touches, mouse, gamepad and gyroscope input over the game surface into engine keys,
 * buttons, cursor moves and look deltas, all sent through one Input object and the native
 * GameActivity calls. Each Choreographer frame, doFrame reads the engine's packed HUD state,
 * stamps when each HUD bit was last seen, and from that history derives a mode (world, UI or
 * paint) and a screen index; those two values decide which buttons show, how TouchView reads
 * fingers and what it draws. Touches pass through dispatchTouchEvent's filters, then route splits
 * each multi-touch event so every view gets only the fingers that first landed on it. The settings
 * panel and the touch-layout editor sit on top, releasing held input when they open. resume starts
 * the frame loop and pause lets it stop; slotValues, refilled by palette each frame, is shared by
 * the slot hit tests, the map tracking, the time wheel and the menu labels.
 */
package org.evnerix.port;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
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
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// The on-screen controls over the game view. Touches and hardware input all become
// key and button events through Input.
/** Touch overlay over the game surface: on-screen controls, gyroscope look and
 *  the settings panel. */
final class Controls extends FrameLayout implements Choreographer.FrameCallback, SensorEventListener {
    /**
     * Drag scale for turning the body view with the right button: ui() multiplies it by 720 and
     * divides by the view height, so on a 1080-pixel-tall view each dragged pixel turns 0.4 look
     * units.
     */
    private static final float BODY_TURN = 0.6F;
    /**
     * Time in ms the engine is asked to hold its picture during a journal or body handover;
     * journalBridge also lets the picture go once this much time has passed without the awaited
     * screen.
     */
    private static final int HOLD_MS = 3000;
    // Bits of the HUD state the game reports.
    private static final int HUD_ACTION = 246;
    /**
     * A few of these constants cover several bits. shown() counts a mask as seen when any one of
     * its bits was seen inside the window, so a multi-bit constant reads as "any of these".
     */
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
    /**
     * Map drag scale used only until mapTrack has read a positive mapW and mapScaleZ; after that
     * the map's own transform sets the turn per dragged pixel.
     */
    private static final float MAP_PAN = 0.3F;
    /**
     * Converts map units to look units. centringStep divides pixel offsets by mapScaleZ × this ×
     * renderH / (mapW × 2), and ui() uses the inverse of the same ratio for map drags, so a
     * dragged pixel follows the terrain.
     */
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
    /**
     * Mode values. When doFrame picks a mode, paint wins over UI and UI wins over world.
     */
    static final int PAINT = 2;
    /**
     * Number of HUD slots the engine fills. Each slot has a block of PalettePicker.FLOATS values
     * in slotValues, and inSlot reads the slot's rectangle at offset 64 inside its block.
     */
    private static final int SLOTS = 27;
    /**
     * Slot indices into slotValues. The slot mask from nativeHudSlots has bit n set for slot n, so
     * 0x8000 below is SLOT_WHEEL, 0x10000 SLOT_HERO, 0x20000 SLOT_SUBTITLE and 0x40000 SLOT_EXIT.
     */
    private static final int SLOT_BACK = 19;
    private static final int SLOT_EXIT = 18;
    private static final int SLOT_HERO = 16;
    private static final int SLOT_MENU = 20;
    private static final int SLOT_SUBTITLE = 17;
    private static final int SLOT_WHEEL = 15;
    // Screens, indexes into SCREEN_NAMES.
    private static final int S_BODY = 3;
    /**
     * screen() returns one of these values. S_INTRO is reported until the main menu or an engine
     * brush colour has been seen once.
     */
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
    /**
     * Time-wheel geometry in render pixels: the wheel centre is WHEEL_X from the left and
     * WHEEL_BOTTOM above the bottom edge, with radius WHEEL_R. timeFromWheel accepts a handle only
     * between 75% and 125% of the radius, that is 29.55 to 49.25.
     */
    private static final float WHEEL_BOTTOM = 71.75F;
    private static final float WHEEL_R = 39.4F;
    private static final float WHEEL_X = 74.7F;
    static final int WORLD = 0;
    /**
     * Wheel units per pinch notch are scaled by this, so spreading the fingers by one NOTCH sends
     * 120 × 1.5 = 180 units.
     */
    private static final float ZOOM_SPEED = 1.5F;
    /**
     * A natural log, so zoom steps add up: k notches scale by exp(k * NOTCH) = 1.18^k, e.g. two
     * notches give about 1.39.
     */
    // One wheel notch per 18% change in pinch distance.
    private static final double NOTCH = Math.log(1.18);
    /**
     * Used only in log lines. The order must match the S_ constants, because a screen value
     * indexes this array.
     */
    private static final String[] SCREEN_NAMES = {"world", "scene", "map", "body", "journal", "pause", "options",
            "main menu", "list", "obscura", "loading", "paint", "other", "intro", "video"};
    /**
     * One icon per line of the gestures help. buildPanel indexes it up to Settings.HELP_LINES, so
     * it needs at least that many entries.
     */
    private static final int[] HELP_ICONS = {Icons.TOUCH, Icons.TOUCH, Icons.USE, Icons.PAINT, Icons.SKIP,
            Icons.BODY, Icons.MENU, Icons.BODY, Icons.FAST, Icons.MAP, Icons.BACK, Icons.MENU};

    private boolean avgTime;
    /**
     * Set when the menu button leaves a journal that was opened from the body. journalBridge then
     * taps key 48 once a world, scene or map screen is back, or gives up after 3 s.
     */
    private boolean bodyAfterJournal;
    /**
     * Uptime and engine frame of that request. The frame lets journalBridge wait more than 20
     * engine frames before it treats a still-set journal bit as a failed return.
     */
    private long bodyAsked;
    private long bodyAskedFrame;
    /**
     * True once the heart's long press has fired, so that press's release does not also tap key
     * 48.
     */
    private boolean bodyHeld;
    private boolean bodyOnMap;
    private long cancelTime;
    private float cancelX, cancelY;
    /**
     * Frames left for the map to pan to the hero, 0 when idle. centringFrame holds the engine
     * frame of the last step, so at most one step runs per new HUD frame.
     */
    private int centring;
    private long centringFrame;
    /**
     * Uptime when the exit slot was last in the slot mask; onExit accepts a tap only within 500 ms
     * of it.
     */
    private long exitSeen;
    private float exitX;
    private float exitY;
    /**
     * Pending runnable that opens the fan picker 280 ms into a paint press; null when none is
     * queued.
     */
    private Runnable fanShow;
    private boolean fastHeld;
    /**
     * Number of fingers still down after the last touch event. fadeControls and stillMenu treat
     * any finger as activity.
     */
    private int fingersDown;
    /**
     * Set when the time wheel reads flow 3, so the fast button lights without being held.
     */
    private boolean gameFastest;
    /**
     * Timestamp in ns of the previous gyroscope sample, 0 until the first sample after
     * registration.
     */
    private long gyroTime;
    /**
     * Uptime of the last heart click made to pick a colour. The brush-colour and paint-exit logic
     * wait on it.
     */
    private long heartClicked;
    /**
     * Body-colour choice from the last frame, reused unchanged while the picture is held.
     */
    private boolean heldBodyColours;
    /**
     * Set once mapTrack has placed the hero; locateB shows only on the map and only after this.
     */
    private boolean heroKnown;
    private float heroX;
    private float heroZ;
    private boolean holdTouch;
    private long holdingSince;
    /**
     * Low 32 bits of the latest engine HUD state, replaced only when the engine's frame counter
     * moves.
     */
    private int hud;
    private int insetLeft = 0;
    private int insetRight = 0;
    /**
     * Set when the journal is asked for on the body screen. The body is closed first, and
     * journalBridge sends journalAfterKey once a world, scene or map screen returns, or drops the
     * request after 2.5 s.
     */
    private boolean journalAfterBody;
    private long journalAsked;
    /**
     * Marks a journal opened from the body, so that closing it brings the body screen back.
     */
    private boolean journalFromBody;
    /**
     * True once the journal opened from the body has actually been on screen.
     */
    private boolean journalShown;
    private TouchLayoutEditor layoutEditor;
    /**
     * Map transform that mapTrack reads from the wheel or hero slot. mapTrack rejects small
     * readings, because these values divide in mapTrack, centringStep and map drags.
     */
    private float mapScaleX;
    private float mapScaleZ;
    private float mapShiftX;
    private float mapShiftZ;
    private float mapW;
    /**
     * True once the menu button's long press has fired, so its release does not also act as a tap.
     */
    private boolean menuHeld;
    /**
     * Latched once the main menu or a brush colour has been seen; until then screen() reports the
     * intro.
     */
    private boolean menuSeen;
    /**
     * Keeps UI mode while the obscura screen shows, and for up to 350 ms after its HUD bit was
     * last seen.
     */
    private boolean obscuraView;
    /**
     * True while a controller or keyboard is in use. The buttons hide until the next touch brings
     * them back.
     */
    private boolean padActive;
    private boolean paintMode;
    /**
     * True between a paint-button press that turned paint mode on and that button's release.
     */
    private boolean paintMomentary;
    private long paintPressTime;
    /**
     * Uptime of the last paint-mode change; the automatic exit and brush re-press timers count
     * from it.
     */
    private long paintSince;
    /**
     * Uptime when the panel opened; a lift within one second of it does not close the panel.
     */
    private long panelShown;
    /**
     * Uptime when pendingColour was chosen; the choice is dropped after 2.5 s if its heart never
     * shows.
     */
    private long pendingSince;
    /**
     * Uptime of a heart click still in progress, 0 when none. palette() clears it 180 ms later and
     * skips new picks until then.
     */
    private long picked;
    /**
     * True while a frame callback is posted, so resume never posts a second one.
     */
    private boolean polling;
    /**
     * When the brush key was last re-pressed, and how many re-presses have happened since the
     * palette was last seen; after two, doFrame stops re-pressing.
     */
    private long raised;
    private int raises;
    private int renderW, renderH;
    private boolean resumed;
    /**
     * True from the touch that brought the buttons back until that touch lifts; every event of
     * that touch is swallowed.
     */
    private boolean revealing;
    private long screenSince;
    private SensorManager sensors;
    private int settingsPage;
    /**
     * Uptime of the last settings read; while on the options screen, doFrame reads again every 1.5
     * s.
     */
    private long settingsRead;
    private boolean slowTime;
    /**
     * False until the first read of the sound counters, which only primes soundsBefore.
     */
    private boolean soundsKnown;
    /**
     * Last still state sent to the engine, so the frame period changes only on a transition.
     */
    private boolean stillShown;
    /**
     * Uptime when the last paint stroke ended or was undone.
     */
    private long strokeEnded;
    /**
     * Uptime when the subtitle slot was last in the slot mask; onSubtitle needs it within 400 ms.
     */
    private long subtitleSeen;
    private long timeRestoreFrame;
    /**
     * Uptime of the last time key sent. Reading the wheel waits 800 ms after it and a time restore
     * waits 180 ms.
     */
    private long timeSent;
    /**
     * Set by a tap during a video or the intro, cleared on every screen change; the skip button
     * needs it.
     */
    private boolean videoSkipVisible;
    /**
     * Number of zone labels read this frame, 0 whenever body colours are off.
     */
    private int zoneLabelCount;
    /**
     * Every key, button, cursor and look event the overlay makes goes out through this one Input.
     */
    private final Input in = new Input();
    /**
     * Start key whose restart the player declined; leaving options does not ask again while the
     * key is unchanged from it.
     */
    private String declinedKey = "";
    /**
     * Main-looper handler used for input-device callbacks, gyroscope samples and delayed debug
     * commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 72 floats per slot: 27 slots * 72 = 1944 values.
     * 27 slots of 72 values each (27 × 72 = 1944). The menu reads slot 26's rectangle at 26 × 72 +
     * 64, up to index 1939.
     */
    private final float[] slotValues = new float[SLOTS * PalettePicker.FLOATS];
    /**
     * Two floats per colour. The palette's block starts at 0 and the Memory's at 14, and a
     * colour's amount sits at its block start + colour × 2, as handSource and bodyColour read it.
     */
    private final float[] bodyAmounts = new float[28];
    /**
     * Index 0 is read as the touched zone's colour, 1 and 2 as the heart count and maximum on the
     * heart card, 3 to 11 feed the stats card, 12 is matched against the hand's zone, and 13 is
     * the lympha amount when lymphHearts is on.
     */
    private final float[] bodyDetails = new float[14];
    // Up to 21 labels of five floats each: zone, x, y, amount, cap.
    private final float[] zoneLabels = new float[105];
    /**
     * Filled from the engine as needed; an entry still null or empty is asked for again each body
     * frame, and layoutStats falls back to game text for it.
     */
    private final String[] bodyStatNames = new String[7];
    /**
     * Glyphs are made on first use; bodyGlyphRead marks each id already made, so a glyph is built
     * at most once.
     */
    private final Bitmap[] bodyGlyphs = new Bitmap[21];
    private final boolean[] bodyGlyphRead = new boolean[21];
    /**
     * -1 means none. pendingColour is a colour picked in the overlay whose heart palette() still
     * has to click; fanChoice is the fan entry under the finger; brushColour is the colour the
     * paint button shows.
     */
    private int pendingColour = -1;
    private int fanChoice = -1;
    private int brushColour = -1;
    /**
     * Starts at -2, a value brushColour does not start with, so the two begin unequal.
     * -2 differs from any engine value, including -1, so the first frame always counts as a brush
     * change.
     */
    private int publishedColour = -2;
    /**
     * Three action slots in the action column; buttons that share a slot overlap, and
     * updateButtons decides which of them shows.
     */
    private final FrameLayout[] slots = new FrameLayout[3];
    private int mode = WORLD;
    // current overlay screen
    private int screen = -1;
    /**
     * Engine frame counter of the last HUD reading; seen[] and hud are updated only when it moves.
     */
    private long hudFrame = -1L;
    private long cursorFrame = -100L;
    private long menuFrame = -100L;
    /**
     * Holds the uptime at which each hud bit was last seen, indexed by bit position; 0 means
     * never.
     */
    // Last time each HUD bit was seen set.
    private final long[] seen = new long[32];
    /**
     * lastTouch drives the idle fade; alphaTime is when the alpha was last stepped, so each step
     * scales with the real time elapsed.
     */
    private long lastTouch = SystemClock.uptimeMillis();
    private long alphaTime = lastTouch;
    private float overlayAlpha = 1;
    /**
     * Pointer id of a second finger that may undo the current stroke, -1 when none.
     */
    private int cancelFinger = -1;
    /**
     * Checks paintMode when it runs, not when it was made, and sends only the key-down of 29.
     * Re-presses key 29 only when paint mode is still on at the time it runs.
     */
    private final Runnable raiseBrush = () -> {
        if (paintMode) {
            in.key(Input.CTRL, true);
        }
    };
    /**
     * Engine sound counters read each frame. A change in index 0 or 1 fires the land or damage
     * haptic; a positive index 3 keeps a continuous pulse on in world mode.
     */
    private final int[] sounds = new int[4];
    private final int[] soundsBefore = new int[4];
    // Before API 28 there are no display cut-outs to wait for.
    private boolean insetsKnown = Build.VERSION.SDK_INT < 28;
    /**
     * Scratch list of the visible menu and journal rectangles on the body screen; it is handed to
     * the picker and then cleared on every layout pass.
     */
    private final List<RectF> bodyButtons = new ArrayList<>();
    /**
     * Maps each pointer id to the view its first touch landed on, for the length of the gesture.
     */
    private final SparseArray<View> fingers = new SparseArray<>();
    /**
     * A single shared runnable, so show() can drop a queued layout pass before it posts another.
     */
    private final Runnable layoutChanged = this::applyButtonLayout;
    /**
     * The same key, J, that holding the heart taps.
     */
    // A key code, or a mouse button encoded as -(button + 1).
    private int journalAfterKey = Input.J;
    /**
     * Screen that the held picture waits for, -1 when none. While it is set, buttons stay frozen
     * and new touches are swallowed.
     */
    private int holdingFor = -1;
    /**
     * Engine frame after which body colours may show again, set one frame past the release of a
     * held picture.
     */
    private long overlayHeldUntil = -1L;
    /**
     * Time key to send once a held fast-time press ends and the map wheel is back; -1 when nothing
     * is pending.
     */
    private int pendingTimeRestore = -1;
    /**
     * Last flow read from the time wheel, or -1 so that the next read is always applied and
     * logged.
     */
    private int gameFlow = -1;
    /**
     * Scratch for the engine cursor position as fractions of the view.
     */
    private final float[] hardwareCursor = new float[2];
    private final GameActivity activity;
    private final Settings settings;
    private final Haptics haptics;
    private final File gameSettings;
    // fingerprint of the start-up-relevant settings
    private final String startKey;
    /**
     * True when settings come from the game's own options screen; false makes the panel's settings
     * pages the source.
     */
    private final boolean nativeMenu;
    private final boolean lymphHearts;
    private final HardwareInput hardware;
    private final InputManager inputManager;
    /**
     * Private preferences that store the encoded touch layout under the key "layout".
     */
    private final SharedPreferences layoutPrefs;
    private TouchLayout touchLayout;
    private final int timeMin;
    private final int timeDefault;
    private final int timeAvg;
    private final int timeMax;
    private final int jumpKey;
    // key tapped while skipping lines
    private final int skipKey;
    private final TouchView touch;
    // colour ring for body lympha transfers
    private final PalettePicker picker;
    // colour ring for memory pours
    private final PalettePicker memoryPicker;
    private final LinearLayout systemColumn, actionColumn;
    private final IconButton menuB, bodyB, journalB, mapB, jumpB, skipB, useB, paintB, locateB;
    private final LinearLayout timeRow;
    private final IconButton slowB, fastB;
    /**
     * The order must match TouchLayout.BUTTONS, because applyButtonLayout and defaultTouchLayout
     * index both arrays with the same i.
     */
    private final IconButton[] layoutButtons;
    /**
     * Invisible placeholders left in the columns; each one marks where its button would sit with
     * no custom layout.
     */
    private final View[] buttonAnchors;
    /**
     * Full-size layer holding every movable button, so any button can be placed anywhere on
     * screen.
     */
    private final FrameLayout buttonLayer;
    private final IconButton bodyBackB;
    private final TextView gamepadHelp;
    private final FrameLayout panel;

    /**
     * Builds every view once. addView order sets drawing order, which puts the panel above
     * everything else.
     */
    Controls(GameActivity activity, Settings settings, Haptics haptics, File gameSettings,
             Map<String, Integer> keyMap, String startKey, boolean nativeMenu, boolean lymphHearts) {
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
        // Hides the system pointer over the overlay; openPanel shows it again and closePanel hides
        // it.
        setPointerIcon(PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_NULL));
        layoutPrefs = activity.getSharedPreferences("touch-layout", Context.MODE_PRIVATE);
        // The saved layout string is decoded here; applyButtonLayout may refit and save it once
        // the insets are known.
        touchLayout = new TouchLayout(layoutPrefs.getString("layout", ""));

        // Keys from the game's key map, with fallbacks where it binds nothing.
        timeMin = actionKey(keyMap, "time_min", 2);
        timeDefault = actionKey(keyMap, "time_default", 11);
        timeAvg = actionKey(keyMap, "time_avg", 3);
        timeMax = actionKey(keyMap, "time_max", 4);
        jumpKey = actionKey(keyMap, "jump", Input.SPACE);
        skipKey = actionKey(keyMap, "skip_cutscene", Input.SPACE);
        // One static haptics instance shared by every IconButton, including the panel's buttons.
        IconButton.haptics = haptics;
        haptics.setEnabled(settings.vibration);
        setMotionEventSplittingEnabled(true);
        touch = new TouchView(activity);
        addView(touch, new LayoutParams(-1, -1));

        // Tapping a palette entry goes to chooseColour, which queues a heart click in the game.
        picker = new PalettePicker(activity, this::chooseColour);
        addView(picker, new LayoutParams(-1, -1));
        // The Memory picker's tap listener does nothing, so this picker acts only through the hold
        // chooser set below.
        memoryPicker = new PalettePicker(activity, colour -> {}, 8);
        addView(memoryPicker, new LayoutParams(-1, -1));
        // Holding a palette entry presses or releases a body pour of that colour; dragging more
        // than 20 dp to the left while holding starts pouring it at the entry's heart point.
        picker.setHoldChooser(new PalettePicker.HoldChooser() {
            @Override public void press(int index, boolean down) { touch.bodyColour(false, index, down); }
            @Override public void moved(int index, float dx, float dy) {
                if (dx < -dp(20)) touch.startBodyColour(false, index);
            }
        });
        memoryPicker.setHoldChooser((index, down) -> touch.bodyColour(true, index, down));

        systemColumn = column();
        actionColumn = column();
        // A press only clears the long-press flag. A short tap leaves paint mode, then either
        // takes a body-opened journal back to the body or taps Escape.
        menuB = button(systemColumn, Icons.MENU, (b, down) -> {
            if (down) { menuHeld = false; return; }
            // The release that ends a long press does not also tap the menu.
            if (menuHeld) return;
            setPaintMode(false);
            if (!journalBackToBody()) in.tapKey(Input.ESC);
        });
        // Long press opens the pause panel or the layout editor, as menuHold decides.
        menuB.setLongPress(() -> {
            menuHeld = true;
            menuHold();
        });
        // A short tap sends key 48 on release, unless the long press already fired.
        bodyB = button(systemColumn, Icons.BODY, (b, down) -> {
            if (down) { bodyHeld = false; return; }
            if (!bodyHeld) in.tapKey(48);
        });
        // Holding the heart opens the journal instead.
        bodyB.setLongPress(() -> {
            bodyHeld = true;
            haptics.tick();
            Log.i("TheVoid", "journal: the heart held, J");
            journalFromBody = false;
            in.tapKey(Input.J);
        });
        // On the body screen a press starts the body-to-journal handover; elsewhere J follows the
        // press.
        journalB = button(systemColumn, Icons.JOURNAL, (b, down) -> journal(down));
        // M is held exactly as long as the button is pressed.
        mapB = button(systemColumn, Icons.MAP, (b, down) -> in.key(Input.M, down));

        // An invisible child that sizeButton gives a button's size, leaving a button-high gap
        // under the column's last button.
        View gap = new View(activity);
        gap.setVisibility(INVISIBLE);
        systemColumn.addView(gap);

        // Three action slots; buttons sharing a slot are shown one at a time.
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new FrameLayout(activity);
            slots[i].setMotionEventSplittingEnabled(false);
            actionColumn.addView(slots[i]);
        }
        // Jump and skip share slot 0, use and locate slot 1, paint slot 2, so at most these pairs
        // contend for one place.
        jumpB = slotButton(0, Icons.JUMP, (b, down) -> in.key(jumpKey, down));
        skipB = slotButton(0, Icons.SKIP, (b, down) -> in.key(skipKey, down));
        useB = slotButton(1, Icons.USE, (b, down) -> in.button(Input.RIGHT, down));
        paintB = slotButton(2, Icons.PAINT, (b, down) -> paintButton(down));
        // While the fan is open, finger moves on the paint button go to brushDrag to pick an
        // entry.
        paintB.setDrag(this::brushDrag);
        // Acts on press only, starting the map's pan to the hero.
        locateB = slotButton(1, Icons.LOCATE, (b, down) -> { if (down) startCentring(); });

        timeRow = new LinearLayout(activity);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        timeRow.setMotionEventSplittingEnabled(true);
        // Each press flips slow time; a release does nothing.
        slowB = new IconButton(activity, Icons.SLOW, (b, down) -> {
            if (down) setSlowTime(!slowTime);
        });
        // Fast time lasts only while held; releasing queues a return to the base speed.
        fastB = new IconButton(activity, Icons.FAST, (b, down) -> fastTime(down));
        timeRow.addView(slowB);
        timeRow.addView(fastB);

        addView(systemColumn);
        addView(actionColumn);
        addView(timeRow);

        // Every button moves to a free layer so the touch layout can place it anywhere;
        // an invisible anchor keeps its place in the column it came from.
        layoutButtons = new IconButton[]{menuB, bodyB, journalB, mapB, jumpB, skipB,
                useB, paintB, locateB, slowB, fastB};
        // Each anchor slot matches the button at the same index of layoutButtons.
        buttonAnchors = new View[layoutButtons.length];
        buttonLayer = new FrameLayout(activity);
        addView(buttonLayer, new LayoutParams(-1, -1));
        for (int i = 0; i < layoutButtons.length; i++) {
            IconButton button = layoutButtons[i];
            // The anchor takes the button's index and layout params, so the column still measures
            // a button-sized space there; applyButtonLayout later reads each anchor's screen
            // position.
            ViewGroup parent = (ViewGroup) button.getParent();
            int child = parent.indexOfChild(button);
            ViewGroup.LayoutParams normal = button.getLayoutParams();
            parent.removeView(button);
            View anchor = new View(activity);
            anchor.setVisibility(INVISIBLE);
            parent.addView(anchor, child, normal);
            buttonAnchors[i] = anchor;
            // Zero-sized until applyButtonLayout gives the button its real size and position.
            buttonLayer.addView(button, new LayoutParams(0, 0));
        }

        // Escape follows the press state; a press also leaves paint mode first.
        bodyBackB = new IconButton(activity, Icons.BACK, (b, down) -> {
            if (down) setPaintMode(false);
            in.key(Input.ESC, down);
        });
        bodyBackB.setVisibility(GONE);
        buttonLayer.addView(bodyBackB, new LayoutParams(0, 0));

        View[] views = {systemColumn, actionColumn, timeRow, buttonLayer};
        for (int i = 0; i < 4; i++) {
            // Any layout change in these containers moves the anchors, so the button positions are
            // recomputed on the next pass.
            views[i].addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> post(this::applyButtonLayout));
        }
        // The palette picker opens from the paint button, so it re-anchors whenever that button
        // moves.
        paintB.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> anchorPicker());

        gamepadHelp = label(HardwareInput.helpTitle());
        gamepadHelp.setTextSize(16);
        gamepadHelp.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        gamepadHelp.setTextColor(0xFFF0E6CE);
        gamepadHelp.setShadowLayer(dp(3), 0, dp(1), 0xFF000000);
        gamepadHelp.setPadding(dp(18), dp(12), dp(18), dp(12));
        gamepadHelp.setBackgroundColor(0x40101018);
        // Tapping the help label opens the full gamepad help panel.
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
            // Returning true means the panel consumes every touch it receives, so none reaches the
            // views behind it.
            return true;
        });
        addView(panel, new LayoutParams(-1, -1));

        // Sets sizes and the first button visibility before any frame runs.
        applyLayout();
        updateButtons();
        // Only a change of width or height reposts applyLayout; a move alone does not.
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (r - l != orr - ol || b - t != ob - ot) post(this::applyLayout);
        });
        GameActivity.nativeSetCursorHidden(settings.hideCursor);
        // Reads the look settings from the game's settings file once at start.
        settings.loadLook(gameSettings);
    }

    /**
     * Returns the game's binding for an action, or the given default when it is missing or not
     * positive; for example, "jump" bound to 0 falls back to Space.
     */
    private static int actionKey(Map<String, Integer> m, String n, int def) {
        Integer v = m.get(n);
        return v == null || v <= 0 ? def : v;
    }

    /**
     * Converts dp to whole pixels, rounded; with density 2.75, 54 dp gives 149 px.
     */
    private int dp(float v) {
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

    /**
     * Slot buttons fill their slot and start hidden; updateButtons shows them.
     */
    private IconButton slotButton(int index, int kind, IconButton.Listener listener) {
        IconButton b = new IconButton(getContext(), kind, listener);
        slots[index].addView(b, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        b.setVisibility(GONE);
        return b;
    }

    /**
     * The pickers always take the latest insets and body-avoid rectangles; the button layout is
     * reposted only when the left or right inset actually changes.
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

    /**
     * Sizes the columns, the slots and the time row from the settings, sets which sides the
     * columns sit on, then queues the free-button placement.
     */
    private void applyLayout() {
        // Before the first layout the view has no size, so the display's size stands in.
        int mainW = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int screenH = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;

        // Base button side is 54 dp times buttonScale; for example, 1.2 on a density-2.75 screen
        // gives round(178.2) = 178 px.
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
        // Time buttons get a horizontal margin of 10 dp times the scale and no vertical margin.
        for (int i = 0; i < timeRow.getChildCount(); i++) {
            sizeButton(timeRow.getChildAt(i), size, dp(10 * settings.buttonScale), 0);
        }

        // The system column sits at the top of one side, the action column centred on
        // the other; left-handed swaps the sides.
        boolean leftHanded = settings.leftHanded;
        FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(
                columnW, ViewGroup.LayoutParams.WRAP_CONTENT, (leftHanded ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
        // Top margin of 10 dp less the button gap, never negative, so the first button's own
        // margin brings it about 10 dp down.
        p1.topMargin = Math.max(0, dp(10) - gap);
        LayoutParams p2 = new FrameLayout.LayoutParams(
                columnW, ViewGroup.LayoutParams.WRAP_CONTENT, (leftHanded ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        // Each column takes the inset of the screen edge it sits against.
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
        // The time row is lifted by 12.5% of the view height, for example 135 px on a
        // 1080-pixel-tall view.
        p3.bottomMargin = Math.round(screenH * 0.125F);
        timeRow.setLayoutParams(p3);

        // Free-button placement waits a pass so the anchors have their new positions first.
        post(this::applyButtonLayout);
        touch.invalidate();
    }

    /**
     * Places every movable button either at its anchor or at its saved layout spot, then places
     * the body back button, updates the gesture exclusions and re-anchors the picker.
     */
    private void applyButtonLayout() {
        int width = getWidth(), height = getHeight();
        // Nothing can be placed before this view has a size.
        if (width <= 0 || height <= 0) return;
        // a legacy layout is refitted to the safe area once and saved
        if (touchLayout.legacy && insetsKnown) {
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
            // Anchor position relative to this view, taken from the difference between the two
            // screen locations.
            int left = at[0] - origin[0], top = at[1] - origin[1];
            TouchLayout.Rect rect = touchLayout.get(TouchLayout.BUTTONS[i]);
            if (rect != null) {
                // a placed button is a square of at least 36 dp, centred on its spot and kept on screen
                int placed = Math.max(dp(36), Math.round(Math.min(rect.width * width, rect.height * height)));
                // For example, a rect of 0.05 × 0.09 on a 2400 × 1080 view gives min(120, 97.2) =
                // 97 px, which is above 36 dp on most screens, and the side is capped at the
                // shorter view side.
                size = Math.min(Math.min(width, height), placed);
                float half = size / 2f;
                // The button is centred on its saved spot, then clamped so it stays fully inside
                // the view.
                left = Math.max(0, Math.min(width - size, Math.round(rect.x * width - half)));
                top = Math.max(0, Math.min(height - size, Math.round(rect.y * height - half)));
            }
            // A hidden anchor has width 0, so its button keeps its previous params.
            if (size <= 0) continue;
            IconButton button = layoutButtons[i];
            if (button == journalB && screen == S_BODY) {
                // on screen 3 the journal sits beside the menu button
                FrameLayout.LayoutParams menu = (FrameLayout.LayoutParams) menuB.getLayoutParams();
                // Sits 10 dp right of the menu button and is vertically centred on it, clamped to
                // the view.
                left = Math.min(width - size, menu.leftMargin + menu.width + dp(10));
                top = Math.max(0, Math.min(height - size, menu.topMargin + (menu.height - size) / 2));
            }
            FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) button.getLayoutParams();
            // Setting params requests a layout, and the layout listeners post this method again,
            // so params that have not changed are left alone.
            if (current.width != size || current.height != size || current.leftMargin != left
                    || current.topMargin != top) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
                params.leftMargin = left;
                params.topMargin = top;
                button.setLayoutParams(params);
            }
            // Only visible buttons become gesture exclusions.
            if (button.getVisibility() == View.VISIBLE) exclusions.add(new Rect(left, top, left + size, top + size));
            if ((button == menuB || button == journalB) && screen == S_BODY && button.getVisibility() == View.VISIBLE)
                bodyButtons.add(new RectF(left, top, left + size, top + size));
        }
        // Tells the palette picker which rectangles to avoid on the body screen.
        picker.setObstacles(bodyButtons);
        bodyButtons.clear();
        int back = dp(settings.buttonScale * 54f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(back, back, Gravity.TOP | Gravity.LEFT);
        // Bottom-right, 70 dp in from the right inset and 12 dp above the bottom, but never left
        // of the left inset.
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
        // The max(1) keeps the fractions finite before the first layout.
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

    /**
     * Opens the full-screen layout editor over a frozen game; input is released first so nothing
     * stays held while it runs.
     */
    private void editTouchLayout() {
        releaseAll();
        panel.setVisibility(View.GONE);
        panel.removeAllViews();
        layoutEditor = new TouchLayoutEditor(getContext(), defaultTouchLayout(), touchLayout, insetLeft, insetRight,
                settings.buttonOpacity, edited -> {
            removeView(layoutEditor);
            layoutEditor = null;
            editorClosed();
            if (edited != null) {
                touchLayout = edited;
                layoutPrefs.edit().putString("layout", edited.encode()).apply();
                applyButtonLayout();
            }
        }, this::showHelp);
        addView(layoutEditor, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        activity.freezeGame(true);
        // The real buttons and pickers hide so that only the editor's copies show.
        buttonLayer.setVisibility(View.INVISIBLE);
        picker.setVisibility(View.INVISIBLE);
        memoryPicker.setVisibility(View.INVISIBLE);
    }

    /**
     * Undoes editTouchLayout's freeze and hiding; both the editor callback and closePanel use it.
     */
    private void editorClosed() {
        activity.freezeGame(false);
        buttonLayer.setVisibility(View.VISIBLE);
        picker.setVisibility(View.VISIBLE);
        memoryPicker.setVisibility(View.VISIBLE);
    }

    /** Puts the palette picker at the paint button. */
    private void anchorPicker() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) paintB.getLayoutParams();
        // Returns until the paint button has its real size from applyButtonLayout.
        if (params.width <= 0) return;
        float centreX = params.leftMargin + params.width / 2f;
        boolean placed = touchLayout.get("paint") != null;
        // a placed button opens the picker towards the side it is on, else the handedness decides
        picker.setAnchor(centreX, params.topMargin + params.height / 2f, params.width,
                placed ? centreX >= getWidth() / 2f : !settings.leftHanded, placed);
    }

    /**
     * Gives a column child a square LinearLayout size with equal horizontal and vertical margins.
     */
    private void sizeButton(View view, int size, int marginX, int marginY) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(marginX, marginY, marginX, marginY);
        view.setLayoutParams(params);
        if (view instanceof IconButton) ((IconButton) view).setOpacity(settings.buttonOpacity);
    }

    /**
     * Input-device callbacks run on the main-thread handler; the frame loop is posted only when
     * none is running, and the gyroscope registers only if enabled.
     */
    void resume() {
        resumed = true;
        if (inputManager != null) inputManager.registerInputDeviceListener(hardware, handler);
        hardware.capture();
        if (!polling) { polling = true; Choreographer.getInstance().postFrameCallback(this); }
        registerGyro();
    }

    /**
     * Clearing resumed makes the next doFrame stop the loop. Everything held is released and any
     * held picture is let go.
     */
    void pause() {
        resumed = false;
        if (inputManager != null) inputManager.unregisterInputDeviceListener(hardware);
        unregisterGyro();
        haptics.pulse(false);
        releaseAll();
        releasePicture();
        // Pending handovers are cleared so that returning later does not fire stale journal or
        // body keys.
        holdTouch = journalAfterBody = bodyAfterJournal = false;
    }

    /** A return after more than three seconds away, on screen 0 and outside paint mode, opens the game's menu. */
    void cameBack(long now) {
        // The value counts as away time in ms, as the log line reads it; exactly 3000 does not
        // count.
        if (now > 3000 && screen == S_WORLD && !paintMode) {
            Log.i("TheVoid", "back after " + now + " ms: the game's menu");
            in.tapKey(Input.ESC);
        }
    }

    /**
     * Drops every active gesture and held input, in this order: touch state, picker holds, button
     * presses, tracked fingers, fast time, paint mode, hardware state, then every key and button
     * still held in Input.
     */
    void releaseAll() {
        touch.cancel();
        picker.cancelHold();
        memoryPicker.cancelHold();
        // buttons still held by fingers that are dropped here let go too
        for (int i = 0; i < buttonLayer.getChildCount(); i++)
            if (buttonLayer.getChildAt(i) instanceof IconButton) ((IconButton) buttonLayer.getChildAt(i)).cancelPress();
        fingers.clear();
        // Ending fast time this way queues a return to the base speed for later.
        if (fastHeld) fastTime(false);
        if (paintMode) setPaintMode(false);
        fingersDown = 0;
        hardware.release();
        in.releaseAll();
    }

    /**
     * Filters each touch before routing: mouse events, the layout editor, a held picture, the
     * back-slot shortcut, the stroke-undo finger, the button reveal and the panel each get a
     * chance to take the event first.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Mouse events go to the hardware handler; only events it declines get normal dispatch.
        if (HardwareInput.mouseEvent(event)) {
            return hardware.mouse(event) || super.dispatchTouchEvent(event);
        }
        // With the layout editor open, all touches go to the normal view tree.
        if (layoutEditor != null) return super.dispatchTouchEvent(event);
        lastTouch = SystemClock.uptimeMillis();
        int action = event.getActionMasked(), finger = event.getActionIndex();
        // A touch that starts while the picture is held is swallowed until it lifts.
        if (holdingFor >= 0 && action == MotionEvent.ACTION_DOWN) holdTouch = true;
        if (holdTouch) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) holdTouch = false;
            return true;
        }
        // The back shortcut needs all of these: not the body screen, no panel, touch adaptations
        // on, the back bit in the current HUD, and the finger inside slot 19's rectangle in view
        // fractions. It then clicks the game at the touch point.
        if (screen != S_BODY && !panelVisible() && settings.touchAdaptations && action == MotionEvent.ACTION_DOWN
                && (hud & HUD_BACK) != 0
                && inSlot(SLOT_BACK, event.getX(finger) / getWidth(), event.getY(finger) / getHeight(), 0f)) {
            setPaintMode(false);
            touch.cancel();
            in.cursorTo(event.getX(finger) / getWidth(), event.getY(finger) / getHeight());
            in.click(Input.LEFT);
            return true;
        }
        // a second finger that lands during a stroke and lifts within 300 ms without moving far
        // undoes the stroke; its own down and up do not reach the page
        boolean swallowed = false;
        if (action == MotionEvent.ACTION_POINTER_DOWN && paintMode && touch.stroking()) {
            cancelFinger = event.getPointerId(finger);
            cancelX = event.getX(finger); cancelY = event.getY(finger);
            cancelTime = event.getEventTime();
            swallowed = true;
        } else if (action == MotionEvent.ACTION_MOVE && cancelFinger >= 0) {
            int i = event.findPointerIndex(cancelFinger);
            // The candidate stops counting as an undo once it moves more than 12 dp or its pointer
            // disappears.
            if (i < 0 || Math.hypot(event.getX(i) - cancelX, event.getY(i) - cancelY) > dp(12)) cancelFinger = -1;
        } else if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(finger) == cancelFinger) {
            if (event.getEventTime() - cancelTime <= 300) touch.cancelStroke();
            cancelFinger = -1;
            swallowed = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            cancelFinger = -1;
        }
        // fingers still down after this event
        fingersDown = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 0 :
                event.getPointerCount() - (action == MotionEvent.ACTION_POINTER_UP ? 1 : 0);
        // First touch after hardware use: the buttons come back and the port settings are applied
        // again.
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
        // The undo finger's down and up end here, after fingersDown has been counted.
        if (swallowed) return true;
        // the panel gets the touches; fingers tracked on buttons are dropped
        if (panelVisible()) {
            fingers.clear();
            return super.dispatchTouchEvent(event);
        }
        // Everything left is split per finger and handed to the button layer, the pickers or the
        // touch view.
        return route(event);
    }

    /**
     * Picks the view a new finger belongs to, checking the help label, then the buttons, the
     * Memory picker, the palette picker, and finally the touch view.
     */
    private View fingerTarget(float x, float y) {
        if (gamepadHelp.getVisibility() == View.VISIBLE && x >= gamepadHelp.getLeft() && x < gamepadHelp.getRight()
                && y >= gamepadHelp.getTop() && y < gamepadHelp.getBottom()) return gamepadHelp;
        // Children are checked from last to first, so the one drawn on top wins where two overlap.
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
        // More than three pointers rule out the touch view's three-finger tap for this gesture.
        if (count > 3) touch.uiFingers = 4;
        // A fresh gesture forgets every earlier finger target.
        if (action == MotionEvent.ACTION_DOWN) fingers.clear();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int finger = event.getActionIndex();
            fingers.put(event.getPointerId(finger),
                    fingerTarget(event.getX(finger), event.getY(finger)));
        }
        // a down or up goes only to the target of the finger it is about; moves and cancels go to all
        View acting = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL ? null :
                fingers.get(event.getPointerId(event.getActionIndex()));
        // If the finger of a down or up has no target, acting stays null and every target gets
        // the event, turned into a move by fingersOf.
        ArrayList<View> targets = new ArrayList<>(3);
        for (int i = 0; i < count; i++) {
            View target = fingers.get(event.getPointerId(i));
            // Each target appears once in the list, however many of its fingers are down.
            if (target != null && !targets.contains(target) && (acting == null || target == acting))
                targets.add(target);
        }
        // Each target receives its own copy of the event, which is recycled after dispatch.
        for (View target : targets) {
            MotionEvent share = fingersOf(event, target);
            target.dispatchTouchEvent(share);
            share.recycle();
        }
        // A gesture end forgets all fingers; a pointer lift forgets only that finger.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) fingers.clear();
        else if (action == MotionEvent.ACTION_POINTER_UP) fingers.remove(event.getPointerId(event.getActionIndex()));
        return true;
    }

    /**
     * Builds an event that holds only the fingers routed to the target, in the target's
     * coordinates, with the action recomputed for that subset.
     */
    private MotionEvent fingersOf(MotionEvent event, View target) {
        int count = event.getPointerCount(), mine = 0;
        for (int i = 0; i < count; i++) if (fingers.get(event.getPointerId(i)) == target) mine++;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[mine];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[mine];
        // coordinates go to raw screen space first, then into the target's frame below
        float rawOffsetX = event.getRawX() - event.getX(), rawOffsetY = event.getRawY() - event.getY();
        int action, index = -1, earlier = 0;
        for (int i = 0; i < count; i++) {
            if (fingers.get(event.getPointerId(i)) != target) continue;
            props[earlier] = new MotionEvent.PointerProperties(); event.getPointerProperties(i, props[earlier]);
            coords[earlier] = new MotionEvent.PointerCoords(); event.getPointerCoords(i, coords[earlier]);
            coords[earlier].x += rawOffsetX; coords[earlier].y += rawOffsetY;
            // index records where the acting finger lands among the target's fingers; it stays -1
            // when the acting finger is not one of them.
            if (i == event.getActionIndex()) index = earlier;
            earlier++;
        }
        int kind = event.getActionMasked();
        if ((kind == MotionEvent.ACTION_MOVE || kind == MotionEvent.ACTION_CANCEL) || index < 0) {
            action = kind == MotionEvent.ACTION_CANCEL ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_MOVE;
        } else {
            boolean downed = kind == MotionEvent.ACTION_DOWN || kind == MotionEvent.ACTION_POINTER_DOWN;
            // For example, pointers A and C on the touch view and B on a button: when C lands as
            // overall index 2, the touch view gets POINTER_DOWN at its own index 1. If C were its
            // only finger, it would get a plain DOWN.
            action = mine == 1 ? (downed ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP)
                               : (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                                 | (downed ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP);
        }
        // Time, meta, button state and source are copied from the original, so only the pointer
        // set and the action differ.
        MotionEvent share = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), action, mine,
                props, coords, event.getMetaState(), event.getButtonState(), event.getXPrecision(),
                event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(),
                event.getFlags());
        View parent = (View) target.getParent();
        // Removes the raw offset added above, plus the target's position, plus its parent's when
        // the target sits in a sub-layer such as buttonLayer, giving target-local coordinates.
        share.offsetLocation(-(rawOffsetX + (target.getLeft() + (parent != this ? parent.getLeft() : 0))),
                -(rawOffsetY + (target.getTop() + (parent != this ? parent.getTop() : 0))));
        return share;
    }

    /**
     * The controls start to fade 20 seconds after the last touch, are gone 5 seconds later, and
     * come back over half a second.
     */
    private void fadeControls(long now) {
        // A finger still down or an open panel counts as fresh activity.
        if (fingersDown > 0 || panelVisible()) lastTouch = now;
        long elapsed = Math.max(0, now - alphaTime);
        long since = Math.max(0, now - lastTouch);
        alphaTime = now;
        // Idle for 22 s gives min(current, 1 − 2000/5000) = 0.6, so the alpha never rises while
        // idle; after a touch at 60 fps each frame adds about 16/500 = 0.032.
        overlayAlpha = since <= 20_000
                ? Math.min(1f, overlayAlpha + elapsed / 500f)
                : Math.min(overlayAlpha, Math.max(0f, 1f - (since - 20_000) / 5_000f));
        buttonLayer.setAlpha(overlayAlpha);
        systemColumn.setAlpha(overlayAlpha);
        actionColumn.setAlpha(overlayAlpha);
        timeRow.setAlpha(overlayAlpha);
        picker.setAlpha(overlayAlpha);
        memoryPicker.setAlpha(overlayAlpha);
        // The touch view stays opaque on the main menu and pause screens, where it draws the menu
        // labels.
        touch.setAlpha(screen == S_MAIN || screen == S_PAUSE ? 1f : overlayAlpha);
    }

    /**
     * True when any bit of the mask was seen less than within ms ago; a bit never seen holds 0 and
     * never matches.
     */
    private boolean shown(int mask, long within) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 32; i++) if ((mask & (1 << i)) != 0 && seen[i] != 0
                && now - seen[i] < within) return true;
        return false;
    }

    /**
     * Latest uptime at which any bit of the mask was seen, 0 if none ever was.
     */
    private long lastSeen(int mask) {
        long last = 0;
        for (int i = 0; i < 32; i++) if ((mask & (1 << i)) != 0) last = Math.max(last, seen[i]);
        return last;
    }

    /** Which screen the game shows now, from the hud bits and how lately each of them was seen. */
    private int screen() {
        if (!menuSeen) {
            // The intro ends the first time this mask is seen within 700 ms or the engine reports
            // a brush colour; menuSeen then stays true.
            menuSeen = shown(0x1105000, 700) || GameActivity.nativeBrushColour() >= 0;
            if (!menuSeen) return S_INTRO;
        }
        // Order matters: paint mode, loading and video come first, then world mode is split into
        // map, scene and world, and only in UI mode do the current HUD bits decide.
        if (mode == PAINT) return S_PAINT;
        if ((hud & HUD_LOADING) != 0) return S_LOADING;
        if (shown(HUD_VIDEO, 500)) return S_VIDEO;
        // In world mode the map and scene are judged only from recent history, with windows of 400
        // and 800 ms.
        if (mode == WORLD) return shown(HUD_MAP3D, 400) ? S_MAP : shown(HUD_SUBTITLE, 800) ? S_SCENE : S_WORLD;
        if ((hud & HUD_OPTIONS) != 0) return S_OPTIONS;
        if ((hud & HUD_PAUSE) != 0) return S_PAUSE;
        if ((hud & HUD_MAINMENU) != 0) return S_MAIN;
        if ((hud & HUD_MEMORY) != 0) return S_BODY;
        if ((hud & HUD_JOURNAL) != 0) return S_JOURNAL;
        if ((hud & 0x1010400) != 0 && (hud & HUD_OBSCURA) == 0) return S_MAP;
        // the hud no longer says it, so what was seen lately decides
        if (shown(HUD_OPTIONS, 700)) return S_OPTIONS;
        if (shown(HUD_PAUSE, 700)) return S_PAUSE;
        if (shown(HUD_MAINMENU, 700)) return S_MAIN;
        if (shown(HUD_MEMORY, 700)) return S_BODY;
        if (shown(HUD_JOURNAL, 700)) return S_JOURNAL;
        // Obscura counts only while the map bit has not been seen in the last 400 ms.
        if (shown(HUD_OBSCURA, 1000) && !shown(HUD_MAP, 400)) return S_OBSCURA;
        if (shown(0x1010400, 1500)) return S_MAP;
        return shown(HUD_ARROWS, 700) ? S_LIST : S_OTHER;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Paused: the loop stops without reposting, and resume starts it again.
        if (!resumed) {
            polling = false;
            return;
        }
        long hudState = GameActivity.nativeHudState();
        Settings.loadGameTexts();
        // The upper half is the engine's frame counter, the lower half its HUD bits.
        long frame = hudState >>> 32;
        long now = SystemClock.uptimeMillis();
        // The seen[] stamps move only on a new engine frame, so a stalled engine lets the windows
        // in shown() expire.
        if (frame != hudFrame) {
            hudFrame = frame;
            hud = (int) hudState;
            for (int bit = 0; bit < 32; bit++) {
                if ((hud & 1 << bit) != 0) {
                    seen[bit] = now;
                }
            }
            if ((hud & 0x201) != 0) {
                cursorFrame = frame;
            }
            if ((hud & MENU_IMAGES) != 0) {
                menuFrame = frame;
            }
        }
        // Any bit of this mask in the current HUD puts the overlay in UI mode.
        boolean uiShown = (hud & 0x7af601) != 0;
        if (screen == S_OBSCURA) {
            obscuraView = true;
        }
        if (!shown(HUD_OBSCURA, 350L)) {
            obscuraView = false;
        }
        // A touch or transfer still in progress on the body screen also keeps UI mode.
        boolean ui = uiShown | obscuraView | (screen == S_BODY && (touch.bodyGesture() || (hud & HUD_MEMORY) != 0));
        long cursorSeen = lastSeen(513);
        long paintSeen = lastSeen(HUD_PALETTE);
        // When the HUD reports a ready path, paint mode ends on its own.
        if (paintMode && (hud & HUD_PATH_READY) != 0) {
            setPaintMode(false);
        }
        // A paint mode that was not momentary, has no stroke running, and has not seen the palette
        // since it began ends after 5 s.
        if (paintMode && !paintMomentary && !touch.stroking()
                && (paintSeen < paintSince && now - paintSince > 5000L)) {
            setPaintMode(false);
        }
        boolean paintShown = shown(HUD_PALETTE, 350L);
        boolean overlayShown = shown(24802304, 400L);
        boolean cursorShown = shown(513, 150L) && !overlayShown;
        if (paintShown) {
            raises = 0;
        }
        // The palette has been gone for 900 ms after both the mode change and the last re-press.
        // Either the brush has truly finished, so paint mode ends, or the brush key is pressed
        // again.
        if (paintMode && !paintMomentary && !touch.stroking() && !paintShown
                && (now - paintSince > 900L && now - raised > 900L)) {
            boolean recentClick = now - heartClicked < 2500L || (strokeEnded > paintSince && touch.lastStrokeShort());
            boolean nothingPainted = paintSeen < paintSince && strokeEnded < paintSince && !overlayShown;
            // With no recent heart click or short stroke, no cursor, and something painted, or
            // after two re-presses, paint mode ends once the stroke is over 700 ms old and the
            // cursor has been gone 600 ms; any other case re-presses the brush.
            if (!recentClick && !cursorShown && !nothingPainted || raises >= 2) {
                if (strokeEnded > paintSince && now - strokeEnded > 700L && now - cursorSeen > 600L) {
                    setPaintMode(false);
                }
            } else {
                raises++;
                raised = now;
                Log.i("TheVoid", "paint: brush restored after an empty stroke or drawing-view transition");
                // The brush key is released now and pressed again 90 ms later; raiseBrush checks
                // that paint mode is still on at that time.
                removeCallbacks(raiseBrush);
                in.key(Input.CTRL, false);
                postDelayed(raiseBrush, 90L);
            }
        }
        // Paint mode wins over UI, and UI over world.
        int newMode;
        if (paintMode) {
            newMode = PAINT;
        } else if (ui) {
            newMode = UI;
        } else {
            newMode = WORLD;
        }
        if (newMode != mode) {
            switchMode(newMode);
        }
        int current = screen();
        // A body gesture in progress keeps the body screen unless a bit of this mask is set.
        if (screen == S_BODY && touch.bodyGesture() && (hud & 0x1380000) == 0) {
            current = S_BODY;
        }
        if (current != screen) {
            Log.i("TheVoid", "screen " + SCREEN_NAMES[current] + " (hud " + Integer.toHexString(hud) + ")");
            // Leaving the options screen reads the game's settings; a changed start-up key not
            // already declined asks for a restart.
            if (screen == S_OPTIONS) {
                readSettings();
                String key = settings.startKey();
                if (nativeMenu && !key.equals(startKey) && !key.equals(declinedKey)) {
                    askRestart();
                }
            }
            if (current == S_BODY) {
                bodyOnMap = screen == S_MAP;
            }
            // The engine's double clicks are off on the options, journal and body screens.
            GameActivity.nativeSetDoubleClicks(current != S_OPTIONS && current != S_JOURNAL && current != S_BODY);
            screen = current;
            // A new screen counts as a touch, so the controls reappear fully opaque.
            alphaTime = now;
            lastTouch = now;
            overlayAlpha = 1.0F;
            applyButtonLayout();
            if (current == S_VIDEO || current == S_INTRO) {
                touch.cancel();
            }
            videoSkipVisible = false;
            screenSince = now;
            // The gestures help shows once, on the first main menu reached without a pad and
            // without a panel open, and the shown flag is saved.
            if (current == S_MAIN && !settings.touchHelpShown && !padActive && !panelVisible()) {
                settings.touchHelpShown = true;
                settings.save();
                showHelp();
            }
        }
        // Re-reads the game's settings every 1.5 s while the options screen stays open.
        if (screen == S_OPTIONS && now - settingsRead > 1500L) {
            readSettings();
        }
        // The paint button blinks on the world and scene screens while the paint bit has been seen
        // within 400 ms.
        paintB.setBlinking((screen == S_WORLD || screen == S_SCENE) && shown(HUD_PAINT, 400L));
        palette(now);
        boolean useHint = mode == WORLD && shown(HUD_ACTION, 300L), paintHint = mode == WORLD && shown(HUD_PAINT, 400L);
        // The touch view redraws only when a helper in the middle comes or goes.
        if (useHint != touch.useHint || paintHint != touch.paintHint) touch.invalidate();
        touch.useHint = useHint;
        touch.paintHint = paintHint;
        // Buttons are not updated while a picture is held, so they do not flicker during the
        // handover.
        journalBridge(now);
        if (holdingFor < 0) {
            updateButtons();
        }
        picture(now);
        soundEvents();
        hardware.frame(frameTimeNanos, settings.hideCursor);
        fadeControls(now);
        stillMenu(now);
        // The callback reposts itself every frame while resumed.
        Choreographer.getInstance().postFrameCallback(this);
    }

    // On still menu screens with no finger down the engine may render at a lower frame rate.
    private void stillMenu(long now) {
        boolean still;
        // Still only on the body, journal or pause screen, with no finger down, 1.5 s after the
        // last touch, with no body gesture and no panel.
        if (screen != S_BODY && screen != S_JOURNAL && screen != S_PAUSE || fingersDown != 0 || now - lastTouch <= 1500L
                || touch.bodyGesture() || panelVisible()) {
            still = false;
        } else {
            still = true;
        }
        // The engine hears only of transitions, not a repeat every frame.
        if (still == stillShown) {
            return;
        }
        stillShown = still;
        Log.i("TheVoid", "still menu: " + still);
        // A fixed period while still and 0 otherwise.
        GameActivity.nativeSetFramePeriod(still ? 33333 : 0);
    }

    /**
     * Compares the engine's sound counters with last frame's and fires haptics on each change; the
     * first call only stores a baseline.
     */
    private void soundEvents() {
        GameActivity.nativeSoundEvents(sounds);
        if (soundsKnown) {
            if (sounds[0] != soundsBefore[0]) {
                Log.i("TheVoid", "haptic: land");
                haptics.land();
            }
            if (sounds[1] != soundsBefore[1]) {
                Log.i("TheVoid", "haptic: damage");
                haptics.damage();
            }
            if ((sounds[3] > 0) != (soundsBefore[3] > 0)) {
                Log.i("TheVoid", "haptic: sucking " + (sounds[3] > 0));
            }
        }
        // The continuous pulse follows counter 3 every frame, but only in world mode.
        haptics.pulse(sounds[3] > 0 && mode == WORLD);
        System.arraycopy(sounds, 0, soundsBefore, 0, 4);
        soundsKnown = true;
    }

    /**
     * Always reloads the look settings. With the native menu it also snapshots the values that
     * need follow-up, loads the game's settings, and re-registers the gyroscope or redoes the
     * layout only when those values changed.
     */
    private void readSettings() {
        settingsRead = SystemClock.uptimeMillis();
        settings.loadLook(gameSettings);
        if (!nativeMenu) {
            return;
        }
        boolean gyro = settings.gyro;
        boolean leftHanded = settings.leftHanded;
        float buttonScale = settings.buttonScale;
        float buttonOpacity = settings.buttonOpacity;
        settings.loadFromGame(gameSettings);
        hardware.settings(gameSettings);
        activity.applyPortSettings();
        haptics.setEnabled(settings.vibration);
        picker.setReadability(settings.textSize, settings.textContrast);
        memoryPicker.setReadability(settings.textSize, settings.textContrast);
        if (gyro != settings.gyro) {
            registerGyro();
        }
        if (leftHanded != settings.leftHanded || buttonScale != settings.buttonScale
                || buttonOpacity != settings.buttonOpacity) {
            applyLayout();
        }
    }

    /**
     * Touches in progress are cancelled, because each mode reads fingers differently.
     */
    private void switchMode(int mode) {
        Log.i("TheVoid", "mode " + (mode == WORLD ? "world" : mode == UI ? "ui" : "paint"));
        touch.cancel();
        this.mode = mode;
        touch.invalidate();
    }

    /**
     * Decides every button's visibility from the screen, the HUD history and the settings.
     */
    private void updateButtons() {
        // The gamepad help label shows on the main menu unless list arrows were seen in the last
        // 500 ms.
        show(gamepadHelp, screen == S_MAIN && !shown(HUD_ARROWS, 500L));
        // The fan closes, and any pending fan opening is dropped, when paint mode is off or touch
        // adaptations are off.
        if (!paintMode || !settings.touchAdaptations) {
            if (fanShow != null) {
                removeCallbacks(fanShow);
                fanShow = null;
            }
            picker.setFan(false);
        }
        int shownScreen;
        // Hardware input hides every screen-dependent button by reporting no screen.
        if (padActive) {
            shownScreen = -1;
        } else {
            shownScreen = screen;
        }
        boolean world = shownScreen == S_WORLD;
        boolean scene = shownScreen == S_SCENE;
        boolean map = shownScreen == S_MAP;
        // Walking means the world or scene screen with the control-locked bit clear.
        boolean walking = (world || scene) && (hud & HUD_CONTROL_LOCKED) == 0;
        // On obscura with a recent subtitle, the menu and paint buttons hide.
        boolean obscuraPicture = shownScreen == S_OBSCURA && shown(HUD_SUBTITLE, 800L);
        boolean bodyStats = shownScreen == S_BODY && touch.bodyStatsHeld;
        show(menuB,
                settings.showMenuButton && shownScreen >= 0 && shownScreen != S_MAIN && shownScreen != S_LOADING
                && shownScreen != S_INTRO && shownScreen != S_VIDEO && shownScreen != S_PAINT && !obscuraPicture && !bodyStats);
        show(bodyB, settings.showBodyButton && (walking || map));
        show(journalB, shownScreen == S_BODY && !bodyStats);
        show(bodyBackB, settings.touchAdaptations && shownScreen == S_BODY && !bodyStats);
        show(mapB, walking && shown(HUD_USE_ARROW, 700L));
        show(jumpB, walking);
        // Skip needs a tap on the video first, a video bit seen within 500 ms, and no journal
        // video.
        show(skipB,
                !padActive && videoSkipVisible && !shown(HUD_JOURNAL_VIDEO, 500L) && shown(HUD_VIDEO, 500L)
                && (shownScreen == S_INTRO || shownScreen == S_VIDEO));
        show(useB, settings.showActionButton && walking);
        // The use button dims when no action bit has been seen for 700 ms.
        useB.setDim(!shown(HUD_ACTION, 700L));
        show(locateB, map && heroKnown);
        show(paintB, (walking || map || shownScreen == S_OBSCURA || shownScreen == S_PAINT) && !obscuraPicture);
        show(slowB, map);
        show(fastB, map);
        // The stick follows walking, and the view is redrawn only when that changes.
        if (touch.stickShown != walking) {
            touch.stickShown = walking;
            touch.invalidate();
        }
    }

    /**
     * Hidden views become GONE in a LinearLayout or FrameLayout parent and INVISIBLE elsewhere,
     * which keeps their space. Only a real change queues a layout pass.
     */
    private void show(View view, boolean visible) {
        int visibility;
        if (visible) {
            visibility = View.VISIBLE;
        } else if (!(view instanceof LinearLayout) && !(view.getParent() instanceof FrameLayout)) {
            visibility = View.INVISIBLE;
        } else {
            visibility = View.GONE;
        }
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            // Several changes in one frame share a single queued layout pass.
            removeCallbacks(layoutChanged);
            post(layoutChanged);
        }
    }

    /**
     * Asks the engine to hold its picture for HOLD_MS and records which screen ends the hold.
     */
    private void holdPicture(int holdingFor) {
        this.holdingFor = holdingFor;
        holdingSince = SystemClock.uptimeMillis();
        GameActivity.nativeHoldPicture(HOLD_MS);
    }

    /**
     * Ends the hold; overlayHeldUntil keeps body colours off until the next engine frame.
     */
    private void releasePicture() {
        if (holdingFor < 0) {
            return;
        }
        holdingFor = -1;
        GameActivity.nativeHoldPicture(0);
        overlayHeldUntil = hudFrame + 1L;
    }

    /**
     * On the body screen a press closes the body with Escape under a held picture and asks for the
     * journal after it; elsewhere J follows the press.
     */
    private void journal(boolean pressed) {
        if (screen == S_BODY) {
            if (!pressed) {
                return;
            }
            // From the body screen: close it first, then open the journal once the world is back.
            journalFromBody = true;
            journalAfterBody = true;
            journalShown = false;
            journalAfterKey = Input.J;
            journalAsked = SystemClock.uptimeMillis();
            setPaintMode(false);
            holdPicture(S_JOURNAL);
            in.tapKey(Input.ESC);
            return;
        }
        in.key(Input.J, pressed);
    }

    /**
     * From a journal opened on the body, and not playing a journal video, the menu button closes
     * the journal under a held picture and asks for the body again. Returns true when it acted.
     */
    private boolean journalBackToBody() {
        if (screen == S_JOURNAL && journalFromBody && !bodyAfterJournal && !shown(HUD_JOURNAL_VIDEO, 500L)) {
            Log.i("TheVoid", "journal: back to the body");
            bodyAfterJournal = true;
            bodyAsked = SystemClock.uptimeMillis();
            // The engine frame lets journalBridge tell a fresh journal bit from a stale one.
            bodyAskedFrame = hudFrame;
            holdPicture(S_BODY);
            in.tapKey(Input.ESC);
            return true;
        }
        return false;
    }

    /**
     * Runs both handovers each frame: it lets the held picture go on arrival or timeout, reopens
     * the body after the journal, and sends the journal key after the body closes.
     */
    private void journalBridge(long now) {
        // The hold ends as soon as the awaited screen appears, or after HOLD_MS.
        if (holdingFor >= 0 && (screen == holdingFor || now - holdingSince > HOLD_MS)) {
            Log.i("TheVoid", "journal: the picture moves again (" + SCREEN_NAMES[screen] + ")");
            releasePicture();
        }
        if (bodyAfterJournal) {
            // The return is dropped when the journal bit is still set more than 20 engine frames
            // after the request, or after 3 s.
            if (hudFrame - bodyAskedFrame > 20L && (hud & HUD_JOURNAL) != 0 || now - bodyAsked > 3000L) {
                bodyAfterJournal = false;
                releasePicture();
            } else if (screen == S_WORLD || screen == S_SCENE || screen == S_MAP) {
                journalShown = false;
                journalFromBody = false;
                bodyAfterJournal = false;
                Log.i("TheVoid", "journal: closed, B in the " + SCREEN_NAMES[screen]);
                in.tapKey(48);
            }
        } else if (journalFromBody && !journalAfterBody) {
            if (screen == S_JOURNAL) {
                journalShown = true;
            } else if (journalShown && (screen == S_WORLD || screen == S_SCENE || screen == S_MAP)) {
                journalShown = false;
                journalFromBody = false;
                Log.i("TheVoid", "journal: closed, B in the " + SCREEN_NAMES[screen]);
                in.tapKey(48);
            } else if (!journalShown && now - journalAsked > 3000L) {
                journalFromBody = false;
            }
        }
        if (!journalAfterBody) {
            return;
        }
        // The body did not close within 2.5 s, so the journal request is dropped.
        if (now - journalAsked > 2500L) {
            journalAfterBody = false;
            journalFromBody = false;
            releasePicture();
            return;
        }
        if (screen != S_WORLD && screen != S_SCENE && screen != S_MAP) {
            return;
        }
        journalAfterBody = false;
        Log.i("TheVoid", "journal: the body closed, J in the " + SCREEN_NAMES[screen]);
        // A negative key stands for a mouse button; for example, −2 clicks button 1.
        if (journalAfterKey < 0) {
            in.click(-journalAfterKey - 1);
        } else {
            in.tapKey(journalAfterKey);
        }
    }

    /**
     * A press toggles paint mode, and turning it on starts a momentary press. The release either
     * picks from the fan or, after a long hold, ends paint mode.
     */
    private void paintButton(boolean pressed) {
        long now = SystemClock.uptimeMillis();
        if (pressed) {
            if (paintMode) {
                setPaintMode(false);
                return;
            }
            setPaintMode(true);
            paintMomentary = true;
            paintPressTime = now;
            fanChoice = -1;
            // The fan opens 280 ms into the press, only with touch adaptations on, a picker
            // setting other than strip only, and a picker whose colours are known.
            if (settings.touchAdaptations && settings.colorPicker != Settings.PICK_STRIP && picker.known()) {
                fanShow = () -> {
                    fanShow = null;
                    if (paintMomentary) {
                        picker.setFan(true);
                    }
                };
                postDelayed(fanShow, 280L);
            }
        } else if (paintMomentary) {
            paintMomentary = false;
            if (fanShow != null) {
                removeCallbacks(fanShow);
                fanShow = null;
            }
            // Releasing over a fan entry picks it if the picker has it; releasing off the fan
            // picks nothing, and paint mode stays on either way.
            if (picker.fanShown()) {
                picker.setFan(false);
                if (fanChoice >= 0) {
                    if (picker.has(fanChoice)) {
                        chooseColour(fanChoice);
                    }
                    return;
                }
            }
            // A long press acts as a momentary brush: releasing it leaves paint mode.
            if (now - paintPressTime > 400L) {
                setPaintMode(false);
            }
        }
    }

    /**
     * Steps to the next valid colour in the given direction, starting from the pending colour if
     * there is one, otherwise from the active one; nothing happens when no valid colour exists.
     */
    private void turnColour(int direction) {
        int from = pendingColour >= 0 ? pendingColour : picker.active();
        int nextValid = picker.nextValid(from, direction);
        if (nextValid < 0) {
            return;
        }
        haptics.tick();
        chooseColour(nextValid);
    }

    /**
     * Uses screen coordinates, so this view's screen location is subtracted before asking the fan
     * which entry is under the finger. A tick marks each change to a new entry.
     */
    private void brushDrag(float x, float y, boolean down) {
        if (!picker.fanShown()) {
            return;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        int fanAt = picker.fanAt(x - location[0], y - location[1]);
        if (fanAt != fanChoice && fanAt >= 0 && IconButton.haptics != null) {
            IconButton.haptics.tick();
        }
        fanChoice = fanAt;
    }

    /**
     * Shows and pins the colour's label and makes it active at once; palette() then clicks its
     * heart in the game. Paint mode turns on if it was off.
     */
    private void chooseColour(int pendingColour) {
        Log.i("TheVoid", "colour " + pendingColour + " chosen");
        picker.showLabel(pendingColour);
        picker.pinLabel(true);
        this.pendingColour = pendingColour;
        picker.setActive(pendingColour);
        pendingSince = SystemClock.uptimeMillis();
        if (!paintMode) {
            setPaintMode(true);
        }
    }

    /**
     * Reads the HUD slots each frame and drives the pickers, the brush colour, the body readouts,
     * the map helpers and pending heart clicks.
     */
    private void palette(long now) {
        int nativeHudSlots = GameActivity.nativeHudSlots(slotValues);
        picker.update(nativeHudSlots, slotValues);
        memoryPicker.update(nativeHudSlots, slotValues);
        boolean bodyColours;
        // While the picture is held, body colours keep last frame's value.
        if (holdingFor >= 0) {
            bodyColours = heldBodyColours;
        } else if (hudFrame > overlayHeldUntil && touchAdaptations() && screen == S_BODY) {
            bodyColours = true;
        } else {
            bodyColours = false;
        }
        heldBodyColours = bodyColours;
        // Tells the engine which HUD parts to hide; nothing is hidden without touch adaptations.
        GameActivity.nativeSetHudHidden(touchAdaptations() ? (bodyColours ? 134217728 : 0) | 0x20000000 : 0);
        picker.setBody(bodyColours);
        memoryPicker.setBody(bodyColours);
        int nativeBrushColour = GameActivity.nativeBrushColour();
        // The engine brush counts as changed when it differs from last frame; publishedColour
        // starts at a value that forces the first frame to count.
        boolean brushChanged = nativeBrushColour != publishedColour;
        publishedColour = nativeBrushColour;
        int lit;
        if (shown(HUD_PALETTE, 300L)) {
            lit = picker.lit();
        } else {
            lit = -1;
        }
        boolean idle = picked == 0L && !paintMomentary && !picker.fanShown();
        // Priority: a pending pick, then the lit palette entry when idle and 400 ms after a heart
        // click, then a changed engine brush when idle.
        if (this.pendingColour >= 0) {
            this.brushColour = this.pendingColour;
        } else if (lit >= 0 && idle && now - heartClicked > 400L) {
            this.brushColour = lit;
        } else if (brushChanged && nativeBrushColour >= 0 && nativeBrushColour < PalettePicker.COLOURS && idle) {
            this.brushColour = nativeBrushColour;
        }
        int brushColour;
        if (this.brushColour >= 0) {
            brushColour = this.brushColour;
        } else {
            brushColour = picker.active();
        }
        // Amounts are read only when something will show them.
        if (bodyColours || picker.known() || brushColour >= 0) {
            GameActivity.nativeBodyAmounts(bodyAmounts);
            picker.setAmounts(bodyAmounts, 0);
            memoryPicker.setAmounts(bodyAmounts, 14);
        }
        if (brushColour >= 0) {
            picker.setActive(brushColour);
        }
        // On the body screen, details, zone labels and missing stat names are read every frame.
        if (bodyColours) {
            GameActivity.nativeBodyDetails(bodyDetails);
            zoneLabelCount = GameActivity.nativeZoneLabels(zoneLabels);
            for (int stat = 0; stat < 7; stat++) {
                if (bodyStatNames[stat] == null || bodyStatNames[stat].isEmpty()) {
                    bodyStatNames[stat] = GameActivity.nativeBodyStatName(stat);
                }
            }
            // With a finger down, the touched body target is captured once per touch.
            if (touch.uiId >= 0 && !touch.bodyStatsHeld) {
                touch.captureBodyTarget();
            }
        } else {
            zoneLabelCount = 0;
        }
        touch.bodyFrame(bodyColours);
        touch.menuFrame(nativeHudSlots, screen == S_MAIN || screen == S_PAUSE);
        touch.showBodyTransferLabel();
        if (brushColour >= 0) {
            paintB.setColour(picker.colour(brushColour), picker.fill(brushColour));
        }
        // Map helpers run only on the map screen; leaving the map stops any pan to the hero.
        if (screen == S_MAP) {
            restoreMapTime(nativeHudSlots, now);
            timeFromWheel(nativeHudSlots, now);
            mapTrack(nativeHudSlots);
            // One centring step per new engine frame.
            if (centring > 0 && hudFrame != centringFrame) {
                centringFrame = hudFrame;
                centringStep();
            }
        } else if (centring > 0) {
            stopCentring();
        }
        if ((0x20000 & nativeHudSlots) != 0) {
            subtitleSeen = now;
        }
        if ((nativeHudSlots & 0x40000) != 0) {
            exitSeen = now;
        }
        // The colour strip shows in paint mode with touch adaptations on, a picker setting other
        // than fan only, and the palette seen within 500 ms.
        picker.setStrip(settings.touchAdaptations && mode == PAINT && settings.colorPicker != Settings.PICK_FAN && shown(HUD_PALETTE, 500L));
        // After a heart click this frame's pick check is skipped, and picked clears 180 ms later.
        if (picked > 0L && now - picked > 180L) {
            picked = 0L;
            return;
        }
        // A pending colour is clicked only once its heart is visible, and never within 180 ms of a
        // brush re-press.
        if (this.pendingColour >= 0 && picked <= 0L && now - raised >= 180L) {
            float[] heart;
            if (shown(HUD_PALETTE, 300L)) {
                heart = picker.heartPoint(this.pendingColour);
            } else {
                heart = null;
            }
            if (heart != null) {
                // Pick the colour in the game by clicking its heart with the cursor.
                int pendingColour = this.pendingColour;
                this.pendingColour = -1;
                touch.cancel();
                in.key(Input.BODY_WIDGET, true);
                in.cursorTo(heart[0], heart[1]);
                // Timeline: at 0 the widget key is down and the cursor on the heart, at 40 ms the
                // left button goes down, at 70 ms the stroke is cancelled, at 110 ms both are
                // released. The first two steps run only while paint mode lasts.
                postDelayed(() -> {
                    if (paintMode) {
                        GameActivity.nativeMouseButton(Input.LEFT, true);
                    }
                }, 40L);
                postDelayed(() -> {
                    if (paintMode) {
                        GameActivity.nativeCancelStroke();
                    }
                }, 70L);
                postDelayed(() -> {
                    GameActivity.nativeMouseButton(Input.LEFT, false);
                    in.key(Input.BODY_WIDGET, false);
                }, 110L);
                picked = now;
                heartClicked = now;
                Log.i("TheVoid", "colour " + pendingColour + ": its heart clicked at " + heart[0] + "," + heart[1]);
            } else if (now - pendingSince > 2500L) {
                this.pendingColour = -1;
            }
        }
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it cancels a queued brush re-press and
     * any touch, clears a pending pick when turning off, and holds the brush key for as long as
     * paint mode lasts.
     */
    private void setPaintMode(boolean on) {
        if (on == paintMode) return;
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
        in.key(Input.CTRL, on);
        paintB.setToggled(on);
    }

    /**
     * Every time key is stamped, so the wheel reading and the time restore can wait after it.
     */
    private void timeKey(int k) {
        timeSent = SystemClock.uptimeMillis();
        in.tapKey(k);
    }

    /**
     * Pressing sends the maximum speed; releasing queues the base speed, which restoreMapTime
     * sends later.
     */
    private void fastTime(boolean on) {
        // A release without an earlier press does nothing.
        if (!on && !fastHeld) return;
        if (!on) {
            pendingTimeRestore = baseTime();
            timeRestoreFrame = hudFrame;
        }
        fastHeld = on;
        // The wheel flow is forgotten, so the next reading is applied fresh.
        gameFlow = -1; gameFastest = false;
        timeButtons();
        timeKey(on ? timeMax : pendingTimeRestore);
    }

    /**
     * Sends the queued base speed only on the map with the wheel slot present, none of the given
     * HUD bits set, a later engine frame than the release, and 180 ms since the last time key.
     */
    private void restoreMapTime(int buttons, long now) {
        if (pendingTimeRestore < 0 || fastHeld || screen != S_MAP
                || (buttons & 0x8000) == 0
                || (hud & 0x820000) != 0
                || hudFrame == timeRestoreFrame
                || now - timeSent < 180) return;
        int key = pendingTimeRestore;
        pendingTimeRestore = -1;
        timeKey(key);
    }

    /**
     * Turning slow on also turns average off. A queued restore is retargeted to the new base
     * speed, which is also sent at once.
     */
    private void setSlowTime(boolean on) {
        gameFlow = -1; gameFastest = false;
        slowTime = on;
        if (on) avgTime = false;
        if (pendingTimeRestore >= 0) pendingTimeRestore = baseTime();
        timeButtons();
        timeKey(baseTime());
    }

    /**
     * Average beats slow, and slow beats default.
     */
    private int baseTime() { return avgTime ? timeAvg : slowTime ? timeMin : timeDefault; }

    private void timeButtons() {
        slowB.setToggled(slowTime);
        // Fast lights for average speed, a held fast press, or the fastest wheel flow.
        fastB.setToggled(avgTime || fastHeld || gameFastest);
    }

    void setRenderSize(int width, int height) { renderW = width; renderH = height; }

    // Derives the game's time multiplier from where the handle sits on the time wheel.
    private void timeFromWheel(int buttons, long now) {
        // Skipped without the wheel slot, while fast is held or a restore is queued, and within
        // 800 ms of a time key.
        if ((buttons & 0x8000) == 0 || fastB.held() || fastHeld
                || pendingTimeRestore >= 0 || now - timeSent < 800)
            return;
        if (renderW <= 0 || renderH <= 0) return;
        // Handle centre from the wheel slot's rectangle at slotValues 1144 to 1147, which is
        // SLOT_WHEEL × 72 + 64 when PalettePicker.FLOATS is 72, in render pixels relative to the
        // wheel centre.
        float px = (slotValues[1144] + slotValues[1146]) / 2
                * renderW - WHEEL_X;
        float py = (slotValues[1145] + slotValues[1147]) / 2
                * renderH - (renderH - WHEEL_BOTTOM);
        float dist = (float) Math.hypot(px, py);
        // Outside the ring, the reading is not treated as the handle.
        if (dist < 29.550001f || dist > 49.25f) return;
        double deg = Math.toDegrees(Math.atan2(py, px));
        // Angles run from −90 to 270 degrees, so the scale does not wrap at 180.
        if (deg < -90) deg += 360;
        // For example, 28.8° gives 1, 90° gives 61.2 × 0.7 + 1 = 43.8, and 198.8° gives 120.
        double mult = (deg - 28.8) * 119.0 / 170.0 + 1.0;
        // Flows 0 to 3 are slow, default, average and fastest; a multiplier below 5 is slow and 90
        // or more is fastest.
        int flow = mult < 5 ? 0 : mult < 35 ? 1 : mult < 90 ? 2 : 3;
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
        // Any picture the engine has just saved is passed to the gallery.
        String saved = GameActivity.nativeSavedPicture();
        if (saved != null) Gallery.add(activity, saved);
    }

    boolean panelVisible() {
        return layoutEditor != null || panel.getVisibility() == VISIBLE;
    }

    /**
     * On the first hardware input, the buttons hide and everything held by touch is released; any
     * later call only refreshes the idle clock.
     */
    void hardwareUsed() {
        hardwareActivity();
        if (padActive) return;
        padActive = true;
        activity.applyPortSettings();
        Log.i("TheVoid", "input: a controller or keyboard, the buttons hide");
        releaseAll();
        updateButtons();
    }

    void hardwareActivity() { lastTouch = SystemClock.uptimeMillis(); }

    boolean touchAdaptations() { return settings.touchAdaptations && !padActive; }

    /**
     * The hardware cursor moves in every mode except world, where the mouse looks instead.
     */
    boolean hardwareCursor() { return mode != WORLD; }

    /**
     * Cursor speed is 80% of the render height, for example 864 for 1080.
     */
    float hardwareCursorSpeed() { return (renderH > 0 ? renderH : getHeight()) * 0.8f; }

    boolean hardwareSkipping() {
        return screen == S_VIDEO || screen == S_INTRO
                || ((screen == S_SCENE || screen == S_OBSCURA) && shown(HUD_SUBTITLE, 800));
    }

    boolean hardwareKey(android.view.KeyEvent event) { return hardware.key(event); }

    /**
     * On the body screen, starts the body-to-journal handover and sends afterKey, not J, once the
     * body has closed.
     */
    boolean hardwareJournal(int afterKey) {
        if (screen != S_BODY) return false;
        journal(true);
        journalAfterKey = afterKey;
        return true;
    }

    boolean hardwareMotion(MotionEvent event) {
        return hardware.mouse(event) || hardware.motion(event);
    }

    @Override public boolean onCapturedPointerEvent(MotionEvent event) {
        return hardware.mouse(event);
    }

    @Override public void onPointerCaptureChange(boolean hasCapture) {
        super.onPointerCaptureChange(hasCapture);
        // Losing pointer capture releases whatever the hardware handler held.
        if (!hasCapture) hardware.release();
    }

    void hardwareFocus(boolean focused) { if (focused) hardware.capture(); else releaseAll(); }

    /**
     * Opens the gamepad help when the engine cursor, converted from fractions to view pixels, sits
     * on the visible help label and no panel is open.
     */
    boolean openHardwareHelp() {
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
        buildPanel(KIND_GAMEPAD_HELP);
        openPanel();
    }

    /**
     * The panel's first child is the ScrollView that buildPanel adds.
     */
    void scrollHardwareHelp(int dy) {
        if (panel.getChildCount() > 0 && panel.getChildAt(0) instanceof ScrollView)
            ((ScrollView) panel.getChildAt(0)).scrollBy(0, dy);
    }

    /**
     * Hardware back clicks the middle of slot 19's rectangle, at slotValues 1432 to 1435, when the
     * back bit is set; otherwise it leaves paint mode, returns a journal to the body, or taps
     * Escape, in that order.
     */
    void escape() {
        if (screen != S_BODY && touchAdaptations() && (hud & HUD_BACK) != 0) {
            setPaintMode(false);
            touch.cancel();
            in.cursorTo((slotValues[1432] + slotValues[1434]) / 2,
                    (slotValues[1433] + slotValues[1435]) / 2);
            in.click(Input.LEFT);
            return;
        }
        if (paintMode) { setPaintMode(false); return; }
        if (journalBackToBody()) return;
        in.tapKey(Input.ESC);
    }

    void runDebugCommand(String command) { runDebugCommands(new String[] {command}); }

    /**
     * Closes every panel, releases input, and unpauses with Escape if needed; the commands go to
     * the engine 180 ms later and stop at the first one rejected.
     */
    void runDebugCommands(String[] commands) {
        while (panelVisible()) closePanel();
        releaseAll();
        if (screen == S_PAUSE || shown(HUD_PAUSE, 700)) in.tapKey(Input.ESC);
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
        buildPanel(KIND_GESTURES);
        openPanel();
    }

    /**
     * Releases hardware capture and shows the system pointer so the panel can be used with a
     * mouse.
     */
    private void openPanel() {
        hardware.release();
        setPointerIcon(PointerIcon.getSystemIcon(getContext(),
                PointerIcon.TYPE_DEFAULT));
        panel.setVisibility(VISIBLE);
        panel.bringToFront();
        panelShown = SystemClock.uptimeMillis();
    }

    /**
     * With debug commands on, or without the native menu, the pause panel opens; otherwise the
     * touch-layout editor does.
     */
    private void menuHold() {
        Log.i("TheVoid", "menu: held");
        if (settings.debugCommands || !nativeMenu) {
            releaseAll();
            buildPanel(KIND_PAUSE);
            openPanel();
            return;
        }
        editTouchLayout();
    }

    /**
     * Keeps the tapped point so that confirming taps the same spot in the game.
     */
    private void askExit(float x, float y) {
        Log.i("TheVoid", "exit: asked");
        exitX = x;
        exitY = y;
        releaseAll();
        buildPanel(KIND_EXIT);
        openPanel();
    }

    /**
     * Subtitle taps must fall in the middle 64% of the width: on obscura anywhere below 65% of the
     * height, elsewhere within 0.04 of a subtitle slot seen in the last 400 ms.
     */
    private boolean onSubtitle(float x, float y) {
        if (x < .18f || x > .82f) return false;
        return (screen == S_OBSCURA && y >= .65f)
                || (SystemClock.uptimeMillis() - subtitleSeen < 400
                    && shown(HUD_SUBTITLE, 400) && inSlot(SLOT_SUBTITLE, x, y, .04f));
    }

    private void nextLine() {
        Log.i("TheVoid", "subtitle: tapped, the next line");
        haptics.tick();
        in.tapKey(skipKey);
    }

    /**
     * Exit taps count only on the main menu or pause screen, with the exit slot seen within 500
     * ms, no list arrows, and the point inside slot 18.
     */
    private boolean onExit(float x, float y) {
        return (screen == S_MAIN || screen == S_PAUSE)
                && SystemClock.uptimeMillis() - exitSeen < 500
                && !shown(HUD_ARROWS, 500)
                && inSlot(SLOT_EXIT, x, y, 0);
    }

    /**
     * Tests a point in view fractions against a slot's rectangle, with corners in any order,
     * widened by pad. A rectangle with no width never matches.
     */
    private boolean inSlot(int index, float x, float y, float pad) {
        int b = index * PalettePicker.FLOATS + 64;
        float minX = Math.min(slotValues[b], slotValues[b + 2]), maxX = Math.max(slotValues[b], slotValues[b + 2]);
        float minY = Math.min(slotValues[b + 1], slotValues[b + 3]), maxY = Math.max(slotValues[b + 1], slotValues[b + 3]);
        return maxX > minX && x >= minX - pad && x <= maxX + pad
                && y >= minY - pad && y <= maxY + pad;
    }

    /**
     * Reads the map transform from the hero slot if present, otherwise from the wheel slot, and
     * with the hero slot it also inverts that transform for the hero's position.
     */
    private void mapTrack(int buttons) {
        int slot = (buttons & 0x10000) != 0 ? SLOT_HERO
                : (buttons & 0x8000) != 0 ? SLOT_WHEEL : -1;
        if (slot < 0) return;
        // The transform sits 32 values into the slot's block; entries 0, 3, 6, 7 and 15 are used
        // as scaleX, shiftX, scaleZ, shiftZ and w.
        int b = slot * PalettePicker.FLOATS + 32;
        float w = slotValues[b + 15], scaleZ = slotValues[b + 6],
                scaleX = slotValues[b];
        // Rejects small w, scaleZ or scaleX readings, because these values are divisors here and in
        // centringStep.
        if (w < .5f || scaleZ < .1f || scaleX < .05f) return;
        mapW = w; mapScaleZ = scaleZ; mapScaleX = scaleX;
        mapShiftX = slotValues[b + 3]; mapShiftZ = slotValues[b + 7];
        if (slot == SLOT_HERO) {
            // The hero rectangle's centre in −1 to 1 units: x0 + x1 − 1 is twice the centre minus
            // one, and z is flipped so up is positive.
            float fx = slotValues[1216] + slotValues[1218] - 1f;
            float fz = 1f - (slotValues[1217] + slotValues[1219]);
            heroX = (fx * mapW - mapShiftX) / mapScaleX;
            heroZ = (fz * mapW - mapShiftZ) / mapScaleZ;
            heroKnown = true;
        }
    }

    /**
     * Holds the right button and allows 150 steps; it will not start without a known hero, a
     * transform or a render size, or while already centring.
     */
    private void startCentring() {
        if (!heroKnown || mapW <= 0 || renderW <= 0 || centring > 0) return;
        Log.i("TheVoid", "map: to the hero");
        in.button(Input.RIGHT, true);
        centring = 150;
        centringFrame = hudFrame;
    }

    /**
     * Maps the hero back to view units and turns toward it by a fraction of its pixel offset. For
     * example, dx 100 px with mapScaleZ 1, mapW 1 and renderH 1080 gives 34.4 px per unit and a
     * look of −0.64.
     */
    private void centringStep() {
        float terrainX = (mapScaleX * heroX + mapShiftX) / mapW;
        float terrainZ = (mapScaleZ * heroZ + mapShiftZ) / mapW;
        float dx = terrainX * renderW / 2;
        float dy = -terrainZ * renderH / 2;
        float pixelsPerMetre = mapScaleZ * MAP_UNITS_PER_MOUSE * renderH / (mapW * 2);
        // Stops within 2.5 px, when the step budget runs out, or when the scale is not positive.
        if (Math.hypot(dx, dy) < 2.5
                || --centring <= 0
                || pixelsPerMetre <= 0) {
            stopCentring();
            return;
        }
        // Far offsets use a smaller gain (0.22 past 40 px) so the pan does not overshoot.
        float gain = Math.hypot(dx, dy) > 40 ? .22f : .35f;
        in.look(-gain * dx / pixelsPerMetre, -gain * dy / pixelsPerMetre);
    }

    /**
     * Lets go of the right button if centring or still held, then resets the counter.
     */
    private void stopCentring() {
        if (centring > 0 || in.held(Input.RIGHT)) in.button(Input.RIGHT, false);
        centring = 0;
    }

    private void askRestart() {
        releaseAll();
        buildPanel(KIND_RESTART);
        openPanel();
    }

    /**
     * The kinds of panel that buildPanel builds.
     */
    private static final int KIND_OPTIONS = 0;
    private static final int KIND_PAUSE = 2;
    private static final int KIND_RESTART = 3;
    private static final int KIND_GESTURES = 4;
    private static final int KIND_EXIT = 5;
    private static final int KIND_GAMEPAD_HELP = 6;

    /**
     * Closing the panel saves and applies the settings, hides the pointer, recaptures hardware
     * input, redoes the layout and re-registers the gyroscope. With no panel but the editor open,
     * it closes the editor instead, so every call closes one layer.
     */
    void closePanel() {
        if (panel.getVisibility() == VISIBLE) {
            panel.setVisibility(GONE);
            panel.removeAllViews();
            settings.save();
            activity.applyPortSettings();
            haptics.setEnabled(settings.vibration);
            setPointerIcon(PointerIcon.getSystemIcon(getContext(),
                    PointerIcon.TYPE_NULL));
            hardware.capture();
            applyLayout();
            registerGyro();
        } else if (layoutEditor != null) {
            removeView(layoutEditor);
            layoutEditor = null;
            editorClosed();
        }
    }

    /**
     * Replaces the panel's content with the card for the given kind; openPanel shows it.
     */
    private void buildPanel(int kind) {
        panel.removeAllViews();
        Context c = getContext();
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(18), dp(12), dp(18), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(235, 18, 18, 26));
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(1), Color.argb(120, 255, 255, 255));
        col.setBackground(bg);
        // The card consumes its own touches, so a lift inside it does not reach the panel and
        // close it.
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
            row.addView(panelButton(Icons.CHECK, tile, this::closePanel)); col.addView(row);
        } else if (kind == KIND_GESTURES) {
            TextView title = label(Settings.text(Settings.T_HELP_TITLE)); title.setTextColor(0xffffcd32);
            title.setTextSize(17); title.setGravity(Gravity.CENTER); col.addView(title);
            for (int i = 0; i < Settings.HELP_LINES; i++) {
                LinearLayout r = new LinearLayout(c);
                r.setGravity(Gravity.CENTER_VERTICAL);
                r.setPadding(0, dp(5), 0, dp(5));
                final int ico = HELP_ICONS[i];
                r.addView(new View(c) {
                    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    @Override protected void onDraw(Canvas cv) {
                        p.setColor(0xffffffff);
                        Icons.draw(cv, ico, getWidth() / 2f, getHeight() / 2f,
                                Math.min(getWidth(), getHeight()), p);
                    }
                }, new LinearLayout.LayoutParams(dp(26), dp(26)));
                TextView t = label(Settings.text(Settings.T_HELP_FIRST + i)); t.setTextSize(14);
                t.setPadding(dp(10), 0, 0, 0);
                r.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                col.addView(r);
            }
            row.addView(panelButton(Icons.CHECK, tile, this::closePanel)); col.addView(row);
        } else if (kind == KIND_PAUSE) {
            col.addView(choiceRow(Icons.TOUCH, TouchLayoutEditor.title(), this::editTouchLayout));
            if (settings.debugCommands) {
                col.addView(choiceRow(Icons.MAP, Settings.text(Settings.T_LEVELS), () -> {
                    closePanel(); activity.showLevelSelection(); }));
                col.addView(choiceRow(Icons.DEBUG, Settings.text(Settings.T_DEBUG_LIST), () -> {
                    closePanel(); activity.showDebugCommands(); }));
            }
            if (!nativeMenu)
                col.addView(choiceRow(Icons.GEAR, Settings.text(Settings.T_SETTINGS), () -> buildPanel(KIND_OPTIONS)));
            row.addView(panelButton(Icons.CLOSE, tile, this::closePanel));
            col.addView(row);
        } else if (kind == KIND_EXIT) {
            TextView q = label(Settings.text(Settings.T_EXIT_ASK)); q.setGravity(Gravity.CENTER);
            col.addView(q);
            row.addView(panelButton(Icons.CHECK, tile, () -> {
                closePanel(); Log.i("TheVoid", "exit: confirmed");
                touch.tap(exitX, exitY, SystemClock.uptimeMillis());
            }));
            row.addView(panelButton(Icons.CLOSE, tile, this::closePanel));
            col.addView(row);
        } else if (kind == KIND_RESTART) {
            TextView q = label(Settings.text(Settings.T_RESTART_ASK)); q.setGravity(Gravity.CENTER);
            col.addView(q);
            row.addView(panelButton(Icons.CHECK, tile, () -> {
                settings.save(); activity.restart(); }));
            row.addView(panelButton(Icons.CLOSE, tile, () -> {
                declinedKey = settings.startKey();
                // Declining records the start key so that leaving options does not ask again;
                // without the native menu it returns to the settings pages.
                if (nativeMenu) closePanel(); else buildPanel(KIND_OPTIONS);
            }));
            col.addView(row);
        } else {
            row.addView(panelButton(Icons.CHECK, tile, this::closePanel));
            col.addView(row);
            settingsRows(col);
        }

        ScrollView sv = new ScrollView(c);
        sv.addView(col);
        // Width in dp per kind, capped at 86% of the view width.
        int panelWidth = kind == KIND_GESTURES || kind == KIND_GAMEPAD_HELP ? 620
                : kind == KIND_OPTIONS ? 520 : kind == KIND_PAUSE ? 420 : 320;
        int maxWidth = Math.round(getWidth() * .86f);
        panel.addView(sv, new FrameLayout.LayoutParams(
                Math.min(dp(panelWidth), maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        // The settings page arrows cycle through three pages; adding 3 before the modulo keeps the
        // index non-negative, so going back from page 0 gives 2.
        if (kind == KIND_OPTIONS) for (int side : new int[] {-1, 1}) {
            TextView arrow = label(side < 0 ? "\u2039" : "\u203A");
            arrow.setTextSize(40); arrow.setGravity(Gravity.CENTER);
            arrow.setContentDescription(side < 0 ? "Previous settings page"
                    : "Next settings page");
            arrow.setOnClickListener(v -> {
                settingsPage = (settingsPage + side + 3) % 3; buildPanel(KIND_OPTIONS); });
            panel.addView(arrow, new FrameLayout.LayoutParams(
                    dp(56), dp(80), (side < 0 ? Gravity.LEFT : Gravity.RIGHT)
                            | Gravity.CENTER_VERTICAL));
        }
    }

    /**
     * A full-width tappable row with a gold icon and a label; the tap runs the action.
     */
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

    /**
     * Fills one of the three settings pages. The third holds start-up settings that only take
     * effect after a restart.
     */
    private void settingsRows(LinearLayout host) {
        host.addView(heading((settingsPage + 1) + " / 3"));
        if (settingsPage == 0) {
            host.addView(heading(Settings.text(Settings.T_CONTROLS)));
            host.addView(toggle(Settings.T_GYRO, settings.gyro, v -> settings.gyro = v));
            host.addView(slider(Settings.T_GYRO_SPEED, 0.3f, 3.0f, settings.gyroSpeed, v -> settings.gyroSpeed = v));
            host.addView(toggle(Settings.T_GYRO_INVERT_V, settings.invertGyroVertical, v -> settings.invertGyroVertical = v));
            host.addView(toggle(Settings.T_LEFT, settings.leftHanded, v -> settings.leftHanded = v));
            host.addView(slider(Settings.T_SIZE, 0.7f, 1.5f, settings.buttonScale, v -> settings.buttonScale = v));
            host.addView(slider(Settings.T_OPACITY, 0.25f, 0.95f, settings.buttonOpacity, v -> settings.buttonOpacity = v));
            host.addView(toggle(Settings.T_VIBRATION, settings.vibration, v -> settings.vibration = v));
            host.addView(toggle(Settings.T_TOUCH_ADAPTATIONS, settings.touchAdaptations, v -> settings.touchAdaptations = v));
            host.addView(toggle(Settings.T_SHOW_MENU_BUTTON, settings.showMenuButton, v -> settings.showMenuButton = v));
            host.addView(toggle(Settings.T_SHOW_MENU_LABELS, settings.showMenuLabels, v -> settings.showMenuLabels = v));
            host.addView(toggle(Settings.T_SHOW_ACTION_BUTTON, settings.showActionButton, v -> settings.showActionButton = v));
            host.addView(toggle(Settings.T_SHOW_BODY_BUTTON, settings.showBodyButton, v -> settings.showBodyButton = v));
            host.addView(heading(Settings.text(Settings.T_MORE)));
            host.addView(toggle(Settings.T_HIDE_CURSOR, settings.hideCursor, v -> settings.hideCursor = v));
            host.addView(choice(Settings.T_PICKER, new int[]{Settings.T_PICK_STRIP, Settings.T_PICK_FAN, Settings.T_PICK_BOTH},
                    new int[]{Settings.PICK_STRIP, Settings.PICK_FAN, Settings.PICK_BOTH}, settings.colorPicker, v -> settings.colorPicker = v));
            return;
        }
        if (settingsPage == 1) {
            host.addView(heading(Settings.text(Settings.T_MORE)));
            host.addView(slider(Settings.T_FOV, 40f, 100f, settings.fieldOfView, v -> settings.fieldOfView = v));
            host.addView(slider(Settings.T_VEIN_BRIGHTNESS, 1f, 5f, settings.veinBrightness, v -> settings.veinBrightness = v));
            if (Settings.legacyGame) {
                host.addView(toggle(Settings.T_REFLECTIONS, settings.reflections, v -> settings.reflections = v));
            }
            host.addView(toggle(Settings.T_DEBUG_COMMANDS, settings.debugCommands, v -> settings.debugCommands = v));
            host.addView(toggle(Settings.T_HEAD_BOB, settings.headBob, v -> settings.headBob = v));
            host.addView(toggle(Settings.T_LOOK_ACCEL, settings.lookAccel, v -> settings.lookAccel = v));
            return;
        }
        // Relaunch advice hides while every start-up setting sits back at the
        // running value - changing a setting and changing it back comes up clean.
        final TextView note = label("↻ " + Settings.text(Settings.T_RESTART));
        note.setTextColor(0xFFFFCD32);
        note.setPadding(0, dp(10), 0, dp(4));
        note.setOnClickListener(v -> buildPanel(KIND_RESTART));
        // The restart note shows only while the start key differs from the one the game started
        // with.
        final Runnable showNote = () -> note.setVisibility(
                settings.startKey().equals(startKey) ? View.GONE : View.VISIBLE);
        host.addView(steps(Settings.T_RENDER_SCALE, 50, 150, Math.round(settings.renderScale * 100), v -> {
            settings.renderScale = v / 100f;
            showNote.run();
        }));
        host.addView(steps(Settings.T_UI_SCALE, 70, 150, Math.round(settings.uiScale * 100), v -> {
            settings.uiScale = v / 100f;
            showNote.run();
        }));
        host.addView(steps(Settings.T_SUBTITLE_SIZE, 100, 150, Math.round(settings.subtitleSize * 100), v -> {
            settings.subtitleSize = v / 100f;
            showNote.run();
        }));
        host.addView(steps(Settings.T_TEXT_SIZE, 100, 150, Math.round(settings.textSize * 100), v -> {
            settings.textSize = v / 100f;
            showNote.run();
        }));
        host.addView(toggle(Settings.T_TEXT_CONTRAST, settings.textContrast, v -> {
            settings.textContrast = v;
            showNote.run();
        }));
        host.addView(heading(Settings.text(Settings.T_GAME)));
        host.addView(choice(Settings.T_HDR, new int[]{Settings.T_OFF, Settings.T_SIMPLE, Settings.T_FULL}, new int[]{0, 1, 2},
                settings.hdr, v -> { settings.hdr = v; showNote.run(); }));
        host.addView(choice(Settings.T_ANISO, new int[]{Settings.T_OFF, -2, -4, -8, -16}, new int[]{0, 2, 4, 8, 16},
                settings.anisotropy, v -> { settings.anisotropy = v; showNote.run(); }));
        host.addView(choice(Settings.T_TEXTURES, new int[]{Settings.T_HIGH, Settings.T_LOW}, new int[]{0, 1},
                settings.textureQuality, v -> { settings.textureQuality = v; showNote.run(); }));
        host.addView(choice(Settings.T_LIGHTING, new int[]{Settings.T_LOW, Settings.T_MEDIUM, Settings.T_HIGH}, new int[]{2, 1, 0},
                settings.lightmapQuality, v -> { settings.lightmapQuality = v; showNote.run(); }));
        host.addView(choice(Settings.T_SOUND, new int[]{Settings.T_SOUND_LOW, Settings.T_SOUND_HIGH}, new int[]{22, 44},
                settings.soundRate, v -> { settings.soundRate = v; showNote.run(); }));
        host.addView(note);
        showNote.run();
    }

    private TextView label(String s) {
        TextView t = new TextView(getContext());
        t.setText(s);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(15);
        t.setPadding(0, dp(8), 0, dp(2));
        return t;
    }

    private TextView heading(String s) {
        TextView t = label(s);
        t.setTextSize(13);
        t.setTextColor(0xFFFFCD32);
        t.setPadding(0, dp(14), 0, dp(2));
        return t;
    }

    /**
     * Maps the range onto 0 to 1000 steps; for example, 0.3 to 3.0 with the value 1.0 starts at
     * round(0.7 / 2.7 × 1000) = 259.
     */
    private View slider(int key, float lo, float hi, float value, FloatSink sink) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(label(Settings.text(key)));
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(1000);
        bar.setProgress(Math.round((value - lo) / (hi - lo) * 1000));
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
        TextView t = label(Settings.text(key) + ": " + value + "%");
        box.addView(t);
        SeekBar bar = new SeekBar(getContext());
        final int step = 10;
        bar.setMax((hi - lo) / step);
        // For example, 50 to 150 gives 10 steps; 100% starts at step 5, and step 7 reads 120%.
        // Values outside the range clamp to the ends.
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

    /**
     * A row with a drawn pill switch; the array holds the state that both the drawing and the
     * click share.
     */
    private View toggle(int key, boolean on, BoolSink sink) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        TextView t = label(Settings.text(key));
        t.setPadding(0, 0, dp(10), 0);
        row.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final boolean[] state = {on};
        View pill = new View(getContext()) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override
            protected void onDraw(Canvas c) {
                float w = getWidth(), h = getHeight(), r = h / 2;
                p.setStyle(Paint.Style.FILL);
                p.setColor(state[0] ? 0xFFAA7D14 : 0xFF55555F);
                c.drawRoundRect(0, 0, w, h, r, r, p);
                p.setColor(state[0] ? 0xFFFFCD32 : 0xFFD7D7DE);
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
        final TextView[] cells = new TextView[labelKeys.length];
        // The current value lives in an array so the click handlers can change it and repaint
        // every cell.
        final int[] picked = {current};
        final Runnable paint = () -> {
            for (int i = 0; i < cells.length; i++) {
                boolean on = values[i] == picked[0];
                GradientDrawable d = new GradientDrawable();
                d.setCornerRadius(dp(8));
                d.setColor(on ? 0xFFAA7D14 : 0xFF32323C);
                cells[i].setBackground(d);
                cells[i].setTextColor(on ? 0xFFFFFFFF : 0xFFCDCDD4);
            }
        };
        for (int i = 0; i < labelKeys.length; i++) {
            TextView c = new TextView(getContext());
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

    /**
     * The action runs on release, not on press.
     */
    private View panelButton(int icon, int side, Runnable action) {
        IconButton b = new IconButton(getContext(), icon,
                (btn, pressed) -> { if (!pressed) action.run(); });
        b.setOpacity(0.90f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(side, side);
        p.setMargins(dp(10), dp(4), dp(10), dp(4));
        b.setLayoutParams(p);
        return b;
    }

    /**
     * Always unregisters first, so at most one listener is registered; nothing registers while
     * paused, when the gyroscope is off, or when the device has no gyroscope.
     */
    private void registerGyro() {
        unregisterGyro();
        if (!settings.gyro || !resumed) {
            return;
        }
        sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
        if (gyro == null) {
            sensors = null;
            return;
        }
        gyroTime = 0;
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
        if (gyroTime == 0) {
            gyroTime = e.timestamp;
            return;
        }
        float dt = (e.timestamp - gyroTime) / 1_000_000_000f;
        gyroTime = e.timestamp;
        // The first sample only sets the clock. Gaps over 0.1 s, and samples outside world mode,
        // with a panel open or with hardware input active, are skipped.
        if (dt <= 0 || dt > 0.1f || mode != WORLD || panelVisible() || padActive) {
            return;
        }
        // Device angular rate -> look, mapped to the current screen rotation.
        int rot = ((android.view.WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // Rates under 0.015 are zeroed so that a resting device does not drift.
        float rx = Math.abs(e.values[0]) < 0.015f ? 0 : e.values[0];
        float ry = Math.abs(e.values[1]) < 0.015f ? 0 : e.values[1];
        float x, y;
        switch (rot) {
            case android.view.Surface.ROTATION_90:  x = -rx; y =  ry; break;
            case android.view.Surface.ROTATION_180: x = -ry; y = -rx; break;
            case android.view.Surface.ROTATION_270: x =  rx; y = -ry; break;
            default:                                x =  ry; y =  rx; break;
        }
        // Rate times dt in degrees: 1 rad/s over 0.02 s is 1.146°, then scaled by the gyro speed
        // and PIXELS_PER_DEGREE.
        float scale = (float) Math.toDegrees(dt) * settings.gyroSpeed * Settings.PIXELS_PER_DEGREE;
        // The player can flip the vertical axis.
        if (settings.invertGyroVertical) {
            y = -y;
        }
        in.look(x * scale, y * scale);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Touch layer drawn over the game. */
    private final class TouchView extends View {
        private final Paint paint =
                new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * stickShown follows walking and is set by updateButtons; the hints say which helpers the
         * middle of the screen offers.
         */
        boolean stickShown = true;
        boolean useHint, paintHint;
        private boolean videoContact;
        /**
         * Pointer ids for each role, -1 when free; uiId2 is the second finger of a pinch or scroll
         * and uiId3 the third finger.
         */
        private int stickId = -1, lookId = -1, hintId = -1, uiId = -1, uiId2 = -1,
            uiId3 = -1, bodyTransferColour = -1;
        private float stickCx, stickCy, uiLastX, uiLastY, uiDownX, uiDownY;
        private long uiDownTime;
        /**
         * Most fingers seen in the current touch; 4 rules out the three-finger tap.
         */
        private int uiFingers;
        // Pinch not yet turned into whole wheel steps.
        private float zoomRest;

        /**
         * Forgets the locally kept transfer colour and reads the engine's once more.
         */
        private void resetBodyTransferColour() {
            bodyTransferColour = -1;
            GameActivity.nativeBodyTransferColour();
        }

        /**
         * Shows the transfer colour's label only during a Memory pour or a held lympha transfer; a
         * valid engine colour replaces the one kept.
         */
        private void showBodyTransferLabel() {
            boolean memory = pouring && memoryPour;
            if (!memory && !(bodyTransferHeld && bodyLymphaHeld)) return;
            int nativeColour = GameActivity.nativeBodyTransferColour();
            if (nativeColour >= 0 && nativeColour < PalettePicker.COLOURS) bodyTransferColour = nativeColour;
            if (bodyTransferColour < 0) return;
            (memory ? memoryPicker : picker).showLabel(bodyTransferColour);
        }

        private final Runnable bodyTransferRelease = this::releaseBodyTransfer;

        /**
         * Ends a body transfer: shows the label one last time, releases the left button if the
         * transfer holds it, and releases the source key and the hand.
         */
        private void releaseBodyTransfer() {
            showBodyTransferLabel();
            if (bodyTransferHeld) in.button(Input.LEFT, false);
            bodyTransferHeld = false;
            bodySource(false);
            releaseHand();
        }
        /**
         * Body target under the current touch, -1 until captured; it is reset at every new down.
         */
        private int bodyTarget = -1;

        private void captureBodyTarget() {
            if (bodyTarget < 0) bodyTarget = GameActivity.nativeBodyTarget();
        }

        /**
         * LEFT and RIGHT also serve as menu label sides, with ABOVE as the third.
         */
        private static final int LEFT = 1, RIGHT = 2;
        private static final int HAND_NONE = 0, HAND_HEART = 1, HAND_LYMPHA = 2,
                HAND_MEMORY = 3, HAND_PALETTE = 4;
        private static final int CARD_NONE = 0, CARD_PUT = 1, CARD_RETURN = 2;
        private static final int ABOVE = 0;
        /**
         * Hold time before a still finger on the picture presses Use.
         */
        private static final long HOLD_USE_MS = 450L;

        /**
         * Deferred left-button press of a new stroke; non-null until it has gone out.
         */
        private Runnable strokePress;
        /**
         * Whether the last stroke was shorter than 30 dp; doFrame uses it to decide whether the
         * brush needs raising again.
         */
        private boolean strokeShort;
        private float strokeX, strokeY, strokeLength;

        private boolean lookUse;
        private final Paint menuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Bit k set when menu label k is drawn.
         */
        private int menuShown;
        private boolean twoFinger, dragging;
        /**
         * Set while a deposit runs, which hides the heart guide; depositUntil caps the deposit at
         * 3 s.
         */
        private boolean depositHint;
        private long depositUntil;
        /**
         * heartTicked makes the body-target tick happen once per touch; heartProgressHeld mirrors
         * the heart-progress key.
         */
        private boolean heartTicked, heartProgressHeld;
        /**
         * Number of zone labels drawn in the last frame; labelAt searches only these.
         */
        private int labelsDrawn;
        private boolean drawnSomething;
        private boolean skippingLines;
        // The previous tap, so a quick second tap lands on the same spot.
        private long lastTapTime;
        private float lastTapX, lastTapY;
        // Where a tap on the body screen points the guide, and until when.
        private float guideX, guideY, threeDownX, threeDownY;
        private long guideUntil;
        // Midpoint of the two fingers at the previous move step.
        private float lastMidY;
        /**
         * pourPressed is true while a pour holds the left button, so that releasePour lets go only
         * once.
         */
        private boolean pourPressed;
        private boolean lookUsePressed;
        private boolean pouring;
        private boolean hintUse, listScroll, handDrawing;
        private float colourY, dragScale, scrollRest;

        // The drag hand.
        // Where the hand took its colour from: 0 nothing, 1 and 2 a zone,
        // 3 the Memory, 4 the palette.
        private int handFrom = HAND_NONE, handColour = -1, handZone = -1;
        /**
         * Amount taken so far: the source's highest reading minus its current one.
         */
        private float handTaken;
        // -1 until set.
        private float handPeak = -1f, handDestAt = -1f;
        /**
         * Bounds of the two side cards as drawn last, used by cardAt.
         */
        private final RectF paletteCard = new RectF(), memoryCard = new RectF();

        /**
         * Copies of what was last drawn; bodyFrame redraws only when the engine values differ from
         * them.
         */
        private final float[] drawnDetails = new float[14], drawnAmounts = new float[28];
        // Seven menu rectangles (slots 20 to 26) and slot 18, four values each.
        private final float[] drawnZones = new float[105], menuRects = new float[32];
        private int drawnZoneCount;

        /**
         * Per menu label: when its slot was last seen, which side the label goes on, and how far
         * down the box its text sits.
         */
        private final long[] menuSeen = new long[8];
        private final int[] menuSide = {LEFT, ABOVE, RIGHT, RIGHT, LEFT, RIGHT, RIGHT, LEFT};
        private final float[] menuHeight = {.5f, 0, .3f, .3f, .5f, .85f, .5f, .5f};
        private float lookX, lookY, lookSpeed;
        private long lookTime;
        private long lookDownTime;
        private float lookDownX, lookDownY;
        private long stickDownTime;
        private boolean stickMoved;
        private long twoDownTime;
        private float twoDownX, twoDownY;
        /**
         * dragButton is the mouse button a drag holds; memoryCardAction and paletteCardAction are
         * each card's tap action from the last draw.
         */
        private int dragButton, memoryCardAction;
        private boolean lookMoved, bodyStatsHeld, twoMoved, longFired, cardTap;
        private int paletteCardAction;
        private boolean bodyLymphaHeld, bodyTransferHeld;
        /**
         * bodyReleasePending remembers a lift during the 60 ms wait of a new transfer;
         * bodyDragPending marks that wait.
         */
        private boolean bodyReleasePending;
        private boolean bodyDragPending;
        private boolean memoryPour;

        /**
         * Finger distance at the last zoom step, so each move adds only its own change.
         */
        private float pinchDist;

        /**
         * Pixel flings scroll the journal in render pixels; otherwise the fling counts rows.
         * flingRest carries the fraction that has not been sent yet.
         */
        private boolean flingPixels;
        private float flingRest, flingVelocity;

        private final Runnable bodyDragReady = this::finishBodyDragStart;
        // While lines are being skipped, taps the skip key every 200 ms.
        // While a subtitle is held, keeps tapping the skip key.
        private final Runnable skipHold = new Runnable() {
            @Override
            public void run() {
                // The runnable keeps reposting itself until stopSkipping, but taps only while a
                // subtitle has been seen within 800 ms.
                if (!skippingLines) return;
                if (shown(HUD_SUBTITLE, 800L)) in.tapKey(skipKey);
                postDelayed(this, 200L);
            }
        };
        /**
         * On screens other than the body, a long press right-clicks; on the map it only marks the
         * press as long so its lift is not a tap.
         */
        private final Runnable uiLongPress = () -> {
            if (uiId < 0 || dragging || twoFinger) return;
            if (screen == S_BODY) {
                // Long press starts a pour, unless touch adaptations are on.
                if (settings.touchAdaptations) return;
                longFired = true;
                beginPour();
                return;
            }
            longFired = true;
            if (screen == S_MAP) {
                Log.i("TheVoid", "map: pointing");
                return;
            }
            in.click(Input.RIGHT);
        };
        private final VelocityTracker[] tracker = new VelocityTracker[1];
        private long flingTime;
        /**
         * Continues a list scroll after the finger lifts.
         */
        private final Runnable fling = new Runnable() {
            @Override
            public void run() {
                // Time-based, so the decay doesn't depend on the frame rate.
                long now = SystemClock.uptimeMillis();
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
                    // Positive rows send −120 per row and negative rows +120.
                    while (flingRest >= 1f) { in.wheel(-120); flingRest -= 1f; }
                    while (flingRest <= -1f) { in.wheel(120); flingRest += 1f; }
                }
                // Velocity falls to 5% after one second at any frame rate; the fling stops below
                // 20 px/s or 1.5 rows/s.
                flingVelocity *= Math.pow(0.05, dt);
                if (Math.abs(flingVelocity) > (flingPixels ? 20f : 1.5f)) {
                    postOnAnimation(this);
                }
            }
        };

        /**
         * Pointer id of the finger drawing the current stroke, -1 when none.
         */
        private int strokeId = -1;

        /**
         * Cache of the stats card text and the values it was built from; layoutStats rebuilds it
         * only when these change.
         */
        private final String[] statLines = new String[8];
        private final float[] statValues = new float[9];
        private int statNameCount = -1;
        // Negative while unset.
        private float heartCardTop = -1f, heartCardBottom = -1f;
        private float statWidth, statTextSize;
        private float bodyTextWidth, bodyTextRight;

        TouchView(Context c) { super(c); }

        // Four floats per label rectangle, two per label circle.
        private final float[] labelRects = new float[84], labelCircles = new float[42];
        private final int[] labelZones = new int[21];
        /**
         * Zone being filled by a deposit, -1 when none.
         */
        private int depositZone = -1;
        private final Runnable depositStep = this::depositStep;
        // A finger held still on the picture presses Use.
        private final Runnable lookUseStart = () -> {
            // Fires only if the look finger is still down, has not moved past slop, and the mode
            // is still world.
            if (lookId < 0 || lookMoved || mode != WORLD) return;
            lookUsePressed = true;
            lookUse = true;
            haptics.tick();
            Log.i("TheVoid", "use: a finger held on the picture");
            in.button(Input.RIGHT, true);
            invalidate();
        };
        /**
         * Pointer id of a finger turning colours in the picker's zone, -1 when none.
         */
        private int colourId = -1;

        /**
         * Runs 60 ms after a body transfer starts: moves the cursor to the finger, and if the
         * finger already lifted, schedules the release 90 ms later.
         */
        private void finishBodyDragStart() {
            bodyDragPending = false;
            if (!dragging && !bodyReleasePending) return;
            if (dragButton != Input.LEFT || screen != S_BODY) return;
            in.cursorTo(uiLastX / getWidth(), uiLastY / getHeight());
            if (bodyReleasePending) {
                bodyReleasePending = false;
                postDelayed(bodyTransferRelease, 90);
            }
        }

        // Whether a touch or drag on the body screen is still in progress.
        boolean bodyGesture() {
            // doFrame uses this to keep UI mode and the body screen while a touch, drag, pour or
            // picker hold is still going.
            return uiId >= 0 || uiId2 >= 0 || dragging || pouring
                || bodyTransferHeld || picker.held() || memoryPicker.held();
        }

        /**
         * Pours from the colour's heart in the given picker; does nothing while a pour is already
         * running or when the heart is not visible.
         */
        private void startBodyColour(boolean fromMemory, int colour) {
            if (pouring) return;
            float[] point = (fromMemory ? memoryPicker : picker).heartPoint(colour);
            if (point == null) return;
            in.cursorTo(point[0], point[1]);
            beginPour();
        }

        /**
         * A release stops the pour and the hand. A press with the same Memory colour already in
         * the hand returns it; a press with any other full hand puts it into that picker;
         * otherwise a fresh pour starts, and only when more than 0.5 of the colour is there.
         */
        private void bodyColour(boolean fromMemory, int colour, boolean pressed) {
            if (!pressed) {
                stopPouring();
                releaseHand();
                return;
            }
            boolean holding = handHolds();
            if (holding && fromMemory && handFrom == HAND_MEMORY && handColour == colour) {
                stopPouring();
                in.tapKey(Input.BODY_RETURN);
                clearHand();
                return;
            }
            if (handHolds()) {
                useCard((fromMemory ? 32 : 16) | CARD_PUT);
                return;
            }
            cancel();
            guideUntil = 0;
            heartTicked = false;
            resetBodyTransferColour();
            if (fromMemory) {
                bodyTransferColour = colour;
            }
            // For example, Memory colour 3 reads bodyAmounts[14 + 6] = bodyAmounts[20].
            float amount = bodyAmounts[(fromMemory ? 14 : 0) + colour * 2];
            in.key(Input.BODY_WIDGET, true);
            memoryPour = fromMemory;
            if (amount > 0.5f) {
                startHand(fromMemory ? HAND_MEMORY : HAND_PALETTE, colour, -1);
                startBodyColour(fromMemory, colour);
            }
        }

        // The amount left at the hand's source, or -1 when it cannot be read.
        private float handSource() {
            switch (handFrom) {
                case HAND_HEART:
                case HAND_LYMPHA:
                    if (handZone >= 0 && Math.round(bodyDetails[12]) == handZone) {
                        if (handColour < 0) {
                            handColour = Math.round(bodyDetails[0]);
                        }
                        return bodyDetails[handFrom == HAND_LYMPHA && lymphHearts ? 13 : 1];
                    }
                    return -1;
                case HAND_MEMORY:
                    return bodyAmounts[handColour * 2 + 14];
                case HAND_PALETTE:
                    return bodyAmounts[handColour * 2];
                default:
                    return -1;
            }
        }

        /**
         * Records where the hand took its colour from; the peak starts at the source's current
         * amount.
         */
        private void startHand(int handFrom, int handColour, int handZone) {
            this.handFrom = handFrom;
            this.handColour = handColour;
            this.handZone = handZone;
            handPeak = -1;
            handTaken = 0;
            handDestAt = -1;
            handDrawing = true;
            handPeak = handSource();
            Log.i("TheVoid", "body: hand from " + handFrom + ", colour " + this.handColour + ", zone " + handZone
                + ", source " + handPeak);
            invalidate();
        }

        /**
         * With lymphHearts on, a lympha hand clears at once instead of being held.
         */
        private void releaseHand() {
            if (handFrom == HAND_NONE || !handDrawing) return;
            if (lymphHearts && handFrom == HAND_LYMPHA) {
                clearHand();
                return;
            }
            handDrawing = false;
            handDestAt = -1;
            Log.i("TheVoid", "body: hand holds " + handTaken + " of colour " + handColour);
            invalidate();
        }

        private void clearHand() {
            if (handFrom == HAND_NONE) return;
            handFrom = HAND_NONE;
            handColour = -1;
            invalidate();
        }

        /**
         * Also true while the cursor-lympha bit has been seen within 300 ms.
         */
        private boolean handHolds() {
            return handFrom != HAND_NONE && !handDrawing && handTaken >= 0.5f || shown(HUD_CURSOR_LYMPHA, 300);
        }

        /**
         * Tracks how much the hand has taken, and empties it once it went back (under 0.5 taken)
         * or landed. For example, taking 4 with the destination rising from 10 to 12 counts as
         * put, since 2 ≥ max(0.5, 2).
         */
        private void handFrame() {
            if (handFrom == HAND_NONE) return;
            float source = handSource();
            if (source >= 0) {
                if (handPeak < 0 || handDrawing && source > handPeak) {
                    handPeak = source;
                }
                handTaken = Math.max(0.0f, handPeak - source);
            }
            if (!handDrawing && handColour >= 0) {
                float dest;
                if (handFrom == HAND_HEART) {
                    dest = bodyAmounts[handColour * 2 + 14];
                } else if (handFrom == HAND_LYMPHA) {
                    dest = bodyAmounts[handColour * 2];
                } else {
                    dest = -1;
                }
                // The destination's amount is taken as a baseline once, on the first frame after
                // drawing ends.
                if (handDestAt < 0) {
                    handDestAt = dest;
                }
                boolean back = source >= 0 && handTaken < 0.5f;
                boolean put = dest >= 0 && handDestAt >= 0 && dest - handDestAt >= Math.max(0.5f, handTaken * 0.5f);
                if (back || put) {
                    Log.i("TheVoid", "body: hand empty (" + (put ? "put" : "back") + ")");
                    clearHand();
                }
            }
        }

        // Card action under the point, with 0x10 for the palette card and 0x20 for the Memory card.
        private int cardAt(float x, float y) {
            if (paletteCardAction != CARD_NONE && paletteCard.contains(x, y)) {
                return paletteCardAction | 0x10;
            }
            if (memoryCardAction != CARD_NONE && memoryCard.contains(x, y)) {
                return memoryCardAction | 0x20;
            }
            return 0;
        }

        /**
         * Return taps the return key. A put clicks the colour's heart in the target picker,
         * holding the left button from 40 to 110 ms with the widget key down; an unseen heart
         * sends nothing. The hand clears either way.
         */
        private void useCard(int card) {
            int colour = handColour;
            haptics.tick();
            if ((card & 0xf) == CARD_RETURN) {
                Log.i("TheVoid", "body: card, colour " + colour + " back");
                in.tapKey(Input.BODY_RETURN);
            } else {
                boolean toMemory = (card & 0x20) != 0;
                PalettePicker target = toMemory ? memoryPicker : picker;
                float[] drop = colour >= 0 ? target.heartPoint(colour) : null;
                Log.i("TheVoid", "body: card, colour " + colour + " into the " + (toMemory ? "Memory" : "palette")
                    + (drop == null ? " (its drop not seen)" : ""));
                if (drop != null) {
                    in.key(Input.BODY_WIDGET, true);
                    in.cursorTo(drop[0], drop[1]);
                    postDelayed(() -> GameActivity.nativeMouseButton(Input.LEFT, true), 40);
                    postDelayed(() -> {
                        GameActivity.nativeMouseButton(Input.LEFT, false);
                        in.key(Input.BODY_WIDGET, false);
                    }, 110);
                }
            }
            clearHand();
        }

        /**
         * During a touch, the heart shows once a target is ticked and no right-button drag runs;
         * after the lift it lingers until guideUntil.
         */
        private boolean heartShown() {
            if (twoFinger || cardTap) return false;
            if (uiId >= 0) {
                return bodyTarget >= 0 && heartTicked && (!dragging || dragButton != Input.RIGHT);
            }
            return SystemClock.uptimeMillis() < guideUntil;
        }

        /**
         * Runs every frame from palette(). Off the body screen it clears the hand and guide; on
         * it, it ticks the first body target of a touch and redraws on any change.
         */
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
            if (uiId >= 0 && !heartTicked && bodyTarget >= 0 && !twoFinger && !dragging && !bodyStatsHeld && !cardTap) {
                heartTicked = true;
                guideX = uiDownX;
                guideY = uiDownY;
                haptics.tick();
                Log.i("TheVoid", "body: heart " + bodyTarget + " touched at " + uiDownX + "," + uiDownY);
            }
            handFrame();
            boolean heartUp = heartShown() && handFrom != HAND_MEMORY;
            boolean something = bodyStatsHeld || heartUp || handFrom != HAND_NONE || zoneLabelCount > 0;
            boolean changed = something != drawnSomething
                || something && !(Arrays.equals(drawnDetails, bodyDetails)
                    && Arrays.equals(drawnAmounts, bodyAmounts)
                    && drawnZoneCount == zoneLabelCount
                    && Arrays.equals(drawnZones, zoneLabels));
            // While the heart guide animates, the view redraws every frame even when nothing
            // changed.
            if (changed || heartUp && !bodyTransferHeld && !depositHint) {
                System.arraycopy(bodyDetails, 0, drawnDetails, 0, drawnDetails.length);
                System.arraycopy(bodyAmounts, 0, drawnAmounts, 0, drawnAmounts.length);
                System.arraycopy(zoneLabels, 0, drawnZones, 0, drawnZones.length);
                drawnZoneCount = zoneLabelCount;
                drawnSomething = something;
                invalidate();
            }
        }

        /**
         * Labels k 0 to 6 follow slots 20 to 26 and label 7 follows slot 18. A rectangle counts as
         * changed only when it moves more than 0.002.
         */
        void menuFrame(int slotMask, boolean showingOver) {
            long now = SystemClock.uptimeMillis();
            boolean show = showingOver & (settings.showMenuLabels && !shown(HUD_ARROWS, 500));
            boolean changed = false;
            int visible = 0;
            for (int k = 0; k <= 7; k++) {
                int ord = k < 7 ? SLOT_MENU + k : SLOT_EXIT;
                // slotMask is a bitmask indexed by slot number.
                if (show && (slotMask & (1 << ord)) != 0) {
                    menuSeen[k] = now;
                    // 72 values per slot, its rectangle at 64.
                    for (int c = 0; c < 4; c++) {
                        // For example, label 2 reads slot 22 from slotValues at 22 × FLOATS + 64
                        // onward.
                        float v = slotValues[ord * PalettePicker.FLOATS + 64 + c];
                        if (Math.abs(menuRects[k * 4 + c] - v) > 0.002f) {
                            menuRects[k * 4 + c] = v;
                            changed = true;
                        }
                    }
                }
                // A label stays up for 300 ms after its slot was last seen.
                if (show && now - menuSeen[k] < 300) visible |= 1 << k;
            }
            if (changed || visible != menuShown) {
                menuShown = visible;
                invalidate();
            }
        }

        /**
         * Each label is placed beside its box's inner area, 22% in from each edge, at its side and
         * height, then clamped inside the view.
         */
        private void drawMenuLabels(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float textSize = dp(15) * settings.textSize;
            menuPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            menuPaint.setTextSize(textSize);
            for (int k = 0; k <= 7; k++) {
                if ((menuShown & 1 << k) == 0) continue;
                int r = k * 4;
                float left = Math.min(menuRects[r], menuRects[r + 2]) * w;
                float right = Math.max(menuRects[r], menuRects[r + 2]) * w;
                float top = Math.min(menuRects[r + 1], menuRects[r + 3]) * h;
                float bottom = Math.max(menuRects[r + 1], menuRects[r + 3]) * h;
                float boxW = right - left;
                if (boxW < dp(8)) continue;
                float boxH = bottom - top;
                if (boxH < dp(8)) continue;
                float insetX = boxW * 0.22f;
                float insetY = boxH * 0.22f;
                float innerL = left + insetX;
                float innerR = right - insetX;
                float innerT = top + insetY;
                float innerB = bottom - insetY;
                // Label k uses game text k + 7; an empty text skips the label.
                String label = Settings.gameText(k + 7);
                if (label.isEmpty()) continue;
                float tw = menuPaint.measureText(label);
                float x;
                float y;
                switch (menuSide[k]) {
                    case LEFT:
                        x = innerL - dp(8) - tw;
                        y = innerT + (innerB - innerT) * menuHeight[k] + 0.35f * textSize;
                        break;
                    case RIGHT:
                        x = innerR + dp(8);
                        y = innerT + (innerB - innerT) * menuHeight[k] + 0.35f * textSize;
                        break;
                    default:
                        x = (innerL + innerR - tw) / 2f;
                        y = innerT - dp(6);
                        break;
                }
                x = Math.max(dp(8), Math.min(w - tw - dp(8), x));
                y = Math.max(dp(4) + textSize, Math.min(h - dp(6), y));
                if (settings.textContrast) {
                    menuPaint.setColor(Color.argb(150, 6, 8, 12));
                    canvas.drawRoundRect(x - dp(8), y - 1.05f * textSize, tw + x + dp(8), y + 0.45f * textSize,
                        dp(9), dp(9), menuPaint);
                }
                menuPaint.setShadowLayer(dp(3), 0, dp(1), Color.BLACK);
                // Label 3 is drawn dimmer than the others.
                menuPaint.setColor(k == 3 ? Color.argb(190, 200, 196, 186) : 0xFFF0E6CE);
                canvas.drawText(label, x, y, menuPaint);
                menuPaint.clearShadowLayer();
            }
        }

        /**
         * True when the point, in view fractions, falls in one of the colour slots that start at
         * slot 8.
         */
        private boolean bodyMemory(float x, float y) {
            for (int k = 0; k < PalettePicker.COLOURS; k++) {
                if (inSlot(k + 8, x, y, 0)) return true;
            }
            return false;
        }

        private void stopSkipping() {
            skippingLines = false;
            removeCallbacks(skipHold);
        }

        /**
         * A touch on the subtitle starts repeated skipping 450 ms later, while the finger stays
         * down.
         */
        private boolean beginSubtitle(float x, float y) {
            if (!onSubtitle(x / getWidth(), y / getHeight())) return false;
            skippingLines = true;
            postDelayed(skipHold, 450);
            return true;
        }

        /**
         * A pour holds the left button until releasePour; a second call while pouring does
         * nothing.
         */
        private void beginPour() {
            if (pouring) return;
            pourPressed = true;
            pouring = true;
            in.button(Input.LEFT, true);
        }

        private void releasePour() {
            if (pourPressed) in.button(Input.LEFT, false);
            pourPressed = false;
        }

        /**
         * Ends any pour: shows the transfer label, releases the left button and the widget key.
         */
        private void stopPouring() {
            showBodyTransferLabel();
            memoryPour = false;
            pouring = false;
            releasePour();
            in.key(Input.BODY_WIDGET, false);
        }

        /**
         * Render pixels per view pixel, for example 720 / 1440 = 0.5; 1 before sizes are known.
         */
        private float gamePixel() {
            return renderH > 0 && getHeight() > 0 ? (float) renderH / getHeight() : 1;
        }

        private float slop() { return dp(9); }

        private float transferSlop() { return dp(28); }

        private float stickRadius() { return dp(settings.buttonScale * 58); }

        private float hintRadius() { return dp(settings.buttonScale * 34); }

        private float rowHeight() { return getHeight() * 0.072f; }

        /**
         * The lower-left corner: x within 40% of the height from the left, y below 55% of the
         * height, for example x ≤ 432 and y ≥ 594 on a 1080-pixel-tall view.
         */
        private boolean onHeartProgress(float x, float y) {
            return x <= getHeight() * 0.4f && y >= getHeight() * 0.55f;
        }

        /**
         * The key changes only on a real change; pressing also moves the cursor to the top-left
         * corner.
         */
        private void heartProgress(boolean heartProgressHeld) {
            if (this.heartProgressHeld == heartProgressHeld) return;
            this.heartProgressHeld = heartProgressHeld;
            if (heartProgressHeld) {
                in.cursorTo(0, 0);
            }
            in.key(Input.HEART_PROGRESS, heartProgressHeld);
        }

        /**
         * With touch adaptations the overlay draws the stats itself and the pickers show amount
         * labels; without them the game's stats key is held instead.
         */
        private void bodyStats(boolean bodyStatsHeld) {
            if (this.bodyStatsHeld == bodyStatsHeld) return;
            this.bodyStatsHeld = bodyStatsHeld;
            if (bodyStatsHeld) {
                longFired = true;
            }
            if (!settings.touchAdaptations) {
                in.key(Input.BODY_STATS, bodyStatsHeld);
            }
            picker.setAmountLabels(bodyStatsHeld && settings.touchAdaptations);
            memoryPicker.setAmountLabels(bodyStatsHeld && settings.touchAdaptations);
            invalidate();
        }

        private void bodySource(boolean bodyLymphaHeld) {
            if (this.bodyLymphaHeld == bodyLymphaHeld) return;
            this.bodyLymphaHeld = bodyLymphaHeld;
            in.key(Input.BODY_LYMPHA, bodyLymphaHeld);
        }

        @Override public boolean onHoverEvent(MotionEvent event) {
            // On the obscura screen, hovering the lower-left corner holds the heart-progress key.
            if (screen != S_OBSCURA) return super.onHoverEvent(event);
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
            // The held state is saved first, because releaseBodyTransfer clears it and the drag
            // release below must not let go of the left button twice.
            boolean transferHeld = bodyTransferHeld;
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
            if (hintId >= 0 && hintUse) in.button(Input.RIGHT, false);
            hintId = -1;
            endLookUse();
            if (dragging && !listScroll && (!transferHeld || dragButton != Input.LEFT)) in.button(dragButton, false);
            listScroll = false;
            dragging = false;
            if (strokePress != null) {
                removeCallbacks(strokePress);
                strokePress = null;
                strokeId = -1;
            }
            if (strokeId >= 0) { strokeId = -1; in.button(Input.LEFT, false); }
            in.cancelClicks();
            uiId2 = -1; uiId = -1; lookId = -1; uiFingers = 0; uiId3 = -1;
            colourId = cancelFinger = -1;
            twoFinger = false;
            invalidate();
        }

        /**
         * Centres the movement at zero and forgets the stick.
         */
        private void stickRelease() {
            stickId = -1;
            stickMoved = false;
            in.movement(0, 0);
            invalidate();
        }

        // Ends the Use a still finger pressed, or the wait for it.
        private void endLookUse() {
            removeCallbacks(lookUseStart);
            if (lookUsePressed) in.button(Input.RIGHT, false);
            lookUsePressed = false;
            lookUse = false;
            invalidate();
        }

        /**
         * Draws the body details and menu labels when their screens show, and in world mode with
         * the stick, the helpers and the look ring.
         */
        @Override protected void onDraw(Canvas canvas) {
            if (settings.touchAdaptations && screen == S_BODY) {
                drawBodyDetails(canvas);
            }
            if (menuShown != 0 && (screen == S_MAIN || screen == S_PAUSE)) {
                drawMenuLabels(canvas);
            }
            // In mode 0 with the stick shown, only the stick, the helpers and the look ring are
            // drawn.
            if (mode == WORLD && stickShown) {
                drawHelpers(canvas);
                if (lookUse && lookId >= 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(3));
                    paint.setColor(Color.argb(150, 255, 255, 255));
                    canvas.drawCircle(lookX, lookY, dp(40), paint);
                }
                return;
            }
        }

        /**
         * The stick's ring under its finger while one is down, and in the middle the helpers the
         * game offers: the hand, which uses when tapped, and below it the brush.
         */
        private void drawHelpers(Canvas canvas) {
            // The stick ring is drawn at the spot where its finger landed, with a dot at the
            // centre.
            if (stickId >= 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(Color.argb(90, 255, 255, 255));
                canvas.drawCircle(stickCx, stickCy, stickRadius(), paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(stickCx, stickCy, dp(6), paint);
            }
            float x = getWidth() / 2f, r = hintRadius();
            for (int i = 0; i < 2; i++) {
                if (i == 0 ? !useHint : !paintHint) continue;
                // When both helpers show, the brush sits 2.5 radii below the hand.
                float y = getHeight() / 2f + (i == 1 && useHint ? 2.5f * r : 0f);
                paint.setStyle(Paint.Style.FILL);
                // The hand darkens while a finger holds it.
                paint.setColor(Color.argb(i == 0 && hintId >= 0 ? 160 : 80, 10, 10, 16));
                canvas.drawCircle(x, y, r, paint);
                paint.setColor(Color.argb(170, 255, 255, 255));
                Icons.draw(canvas, i == 0 ? Icons.USE : Icons.PAINT, x, y, r * 1.15f, paint);
            }
            // Icons.draw leaves round caps on the paint.
            paint.setStrokeCap(Paint.Cap.BUTT);
        }

        /**
         * Rounds up to a whole number, for example 2.1 gives "3"; negative or non-finite values
         * show as a dash.
         */
        private String amount(float value) {
            return Float.isFinite(value) && value >= 0f
                    ? Integer.toString((int) Math.ceil(value))
                    : "—";
        }

        /**
         * Draws a card background and sets the text bounds that bodyLine keeps to.
         */
        private void bodyCard(Canvas c, float left, float top, float width, float height) {
            bodyTextWidth = Math.max(1f, width - dp(32f));
            bodyTextRight = left + width - dp(12f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(settings.textContrast ? 235 : 180, 10, 10, 16));
            c.drawRoundRect(left, top, left + width, top + height,
                    dp(12f), dp(12f), paint);
        }

        /**
         * Text wider than the space left on the card is scaled down to fit, never up.
         */
        private void bodyLine(Canvas c, String text, float x, float y, float base, int colour) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(dp(base) * settings.textSize);
            float width = paint.measureText(text);
            float available = Math.max(1f, Math.min(bodyTextWidth, bodyTextRight - x));
            if (width > available) {
                paint.setTextSize(paint.getTextSize() * available / width);
            }
            paint.setColor(colour);
            c.drawText(text, x, y, paint);
        }

        /**
         * Rebuilds the stats lines and the card width only when the text size, the number of names
         * or any stat value changed.
         */
        private void layoutStats() {
            float size = dp(18f) * settings.textSize;
            int names = 0;
            for (String name : bodyStatNames) {
                if (name != null && !name.isEmpty()) {
                    names++;
                }
            }
            boolean cached = statLines[0] != null && statTextSize == size
                    && statNameCount == names;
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
            statNameCount = names;
            statLines[0] = "♡  " + amount(bodyDetails[3]) + " / " + amount(bodyDetails[4]);
            for (int i = 0; i < 7; i++) {
                String name = bodyStatNames[i] == null || bodyStatNames[i].isEmpty()
                        ? Settings.gameText(i) : bodyStatNames[i];
                statLines[i + 1] = name + ": " + Math.round(bodyDetails[i + 5]) + "%";
            }
            paint.setTextSize(size);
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
            // Card actions reset on every draw, so cardAt sees only the cards drawn this frame.
            memoryCardAction = CARD_NONE;
            paletteCardAction = CARD_NONE;
            if (bodyStatsHeld) {
                layoutStats();
                // Line height is capped so the 9.2 lines of the card fit the view with an 8 dp
                // margin at the top and bottom.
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
            boolean heart = heartShown() && handFrom != HAND_MEMORY;
            int heartZone = Math.round(bodyDetails[0]);
            // A zone outside the colour range hides the heart card and guide.
            heart &= heartZone >= 0 && heartZone < PalettePicker.COLOURS;
            heartCardTop = -1f;
            heartCardBottom = -1f;
            drawZoneLabels(canvas);
            if (heart) {
                drawHeartCard(canvas, heartZone, line);
            }
            // The hand's cards show while drawing or once at least 0.5 is held; the drop is not
            // drawn for a Memory hand.
            if (handFrom != HAND_NONE && handColour >= 0 && handColour < PalettePicker.COLOURS
                    && (handDrawing || handTaken >= 0.5f)) {
                if (handTaken >= 0.5f && handFrom != HAND_MEMORY) {
                    drawHandDrop(canvas, handColour, handTaken, handPeak, line);
                }
                int putAction = handDrawing ? CARD_NONE : CARD_PUT;
                int backAction = handDrawing ? CARD_NONE : CARD_RETURN;
                switch (handFrom) {
                    case HAND_HEART -> sideCards(canvas, handColour, false, true, putAction, line);
                    case HAND_LYMPHA -> sideCards(canvas, handColour, true, false, putAction, line);
                    case HAND_MEMORY -> sideCards(canvas, handColour, false, true, CARD_NONE, line);
                    default -> sideCards(canvas, handColour, true, false, backAction, line);
                }
            } else if (heart && !bodyTransferHeld && !depositHint) {
                sideCards(canvas, heartZone, lymphHearts, true, CARD_NONE, line);
            }
            if (heart && !bodyTransferHeld && !depositHint) {
                drawHeartGuide(canvas, heartZone);
            }
        }

        /**
         * The card sits on the half of the screen away from the touch: a touch in the upper half
         * puts it at the bottom, 78 dp above the edge.
         */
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
            float cardWidth = Math.min(width * 0.30f, Math.max(dp(150f),
                    dp(14f) + rowWidth + dp(10f) + artSize + dp(12f)));
            String lymphRow = lymphHearts ? "↳  " + amount(bodyDetails[13]) : "";
            float cardHeight = line * (lymphHearts ? 3.9f : 2.9f);
            float left = (width - cardWidth) / 2f;
            float touchY = uiId >= 0 ? uiDownY : guideY;
            float top = touchY < height / 2f ? height - cardHeight - dp(78f) : dp(12f);
            heartCardTop = top;
            heartCardBottom = top + cardHeight;
            bodyCard(canvas, left, top, cardWidth, cardHeight);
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

        /**
         * The glyph on the heart card, made on first use: the art is not at hand, so each of the 21
         * is a plain white star, its points (3 to 9) and its depth telling it apart. Null for an
         * id out of range.
         */
        private Bitmap bodyGlyph(int id) {
            // For example, id 9 gives 3 + 9 % 7 = 5 points and inner radius 0.8 − 0.27 = 0.53 of
            // the outer.
            if (id < 0 || id >= bodyGlyphs.length) return null;
            if (!bodyGlyphRead[id]) {
                bodyGlyphRead[id] = true;
                int size = 64, points = 3 + id % 7;
                float outer = size / 2f, inner = outer * (0.8f - 0.27f * (id / 7));
                android.graphics.Path star = new android.graphics.Path();
                for (int i = 0; i < points * 2; i++) {
                    double angle = Math.PI * i / points - Math.PI / 2;
                    float r = i % 2 == 0 ? outer : inner;
                    float x = outer + (float) Math.cos(angle) * r, y = outer + (float) Math.sin(angle) * r;
                    if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
                }
                star.close();
                Bitmap art = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
                white.setColor(0xffffffff);
                new Canvas(art).drawPath(star, white);
                bodyGlyphs[id] = art;
            }
            return bodyGlyphs[id];
        }

        /**
         * Draws a track, then the value's share in the colour, clamped to 0 to 1 of max; an extra
         * segment up to value + add is drawn translucent. Nothing fills when max is not positive.
         */
        private void bar(Canvas c, float x, float y, float width, float value,
                float add, float max, int colour) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(100, 255, 255, 255));
            c.drawRect(x, y, x + width, y + dp(5f), paint);
            if (max <= 0f) {
                return;
            }
            float left = Math.max(0f, Math.min(1f, value / max));
            float right = Math.max(0f, Math.min(1f, (value + add) / max));
            if (right > left) {
                paint.setColor(0x90000000 | (picker.colour(colour) & 0xffffff));
                c.drawRect(x + width * left, y, x + width * right, y + dp(5f), paint);
            }
            paint.setColor(picker.colour(colour));
            c.drawRect(x, y, x + width * left, y + dp(5f), paint);
        }

        /**
         * Chevrons move out from the touched heart in a 1.1 s cycle and fade as they go; with
         * lymphHearts they point both ways.
         */
        private void drawHeartGuide(Canvas c, int zone) {
            float x = uiId >= 0 ? uiDownX : guideX;
            float y = uiId >= 0 ? uiDownY : guideY;
            float radius = dp(26f);
            float time = (SystemClock.uptimeMillis() % 1100L) / 1100f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3f));
            paint.setColor(0xd0000000 | (picker.colour(zone) & 0xffffff));
            c.drawCircle(x, y, radius, paint);
            paint.setStrokeCap(Paint.Cap.ROUND);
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

        /**
         * The drop fills from the bottom by taken / peak, or full when the peak is 0.5 or less but
         * something was taken; it keeps clear of the heart card.
         */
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
            float halfWidth = Math.max(dp(16f) + radius,
                    paint.measureText(title) / 2f + dp(14f));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(settings.textContrast ? 220 : 160, 10, 10, 16));
            c.drawRoundRect(centreX - halfWidth, centreY - radius - dp(12f),
                    centreX + halfWidth, centreY + radius + line + dp(14f),
                    dp(18f), dp(18f), paint);
            // For example, 3 taken of a peak of 12 fills a quarter of the circle.
            float amount = peak > 0.5f ? Math.min(1f, taken / peak)
                    : taken > 0f ? 1f : 0f;
            c.save();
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
            // Dark text is used only on a bright colour that fills behind the number; otherwise
            // the text is white with a shadow.
            int luma = (299 * ((colour >> 16) & 0xff) + 587 * ((colour >> 8) & 0xff)
                    + 114 * (colour & 0xff)) / 1000;
            float textY = centreY + numberSize * 0.35f;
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

        /**
         * The Palette card on the left and the Memory card on the right, for the colour in the
         * hand or under the touched heart. A card with an action takes a tap (cardAt): 1 puts the
         * colour there, 2 puts it back where it came from.
         */
        private void sideCards(Canvas canvas, int colour, boolean palette, boolean memory, int action, float line) {
            float width = getWidth();
            float height = getHeight();
            for (int side = 0; side < 2; side++) {
                if (side == 0 ? !palette : !memory) continue;
                // Texts 74 and 75 name the cards; 76 and 77 are the taps, 71 the hand and 73 the
                // heart a swipe takes from.
                String title = Settings.text(side == 0 ? Settings.T_PALETTE : Settings.T_MEMORY);
                String hint = action == CARD_PUT ? Settings.text(Settings.T_TAP_PUT) : action == CARD_RETURN ? Settings.text(Settings.T_TAP_RETURN)
                        : handFrom != HAND_NONE ? Settings.text(Settings.T_IN_HAND)
                        : side == 0 ? "\u2190 " + Settings.text(Settings.T_HEART) : Settings.text(Settings.T_HEART) + " \u2192";
                paint.setTextSize(dp(17f) * settings.textSize);
                float textWidth = Math.max(paint.measureText(title), paint.measureText(hint));
                float cardWidth = Math.min(width * 0.26f, Math.max(dp(110f), textWidth + dp(28f)));
                float cardHeight = line * 2.4f;
                // Between the picker columns at the edges and the hand in the middle.
                float left = side == 0 ? width * 0.1f : width * 0.9f - cardWidth;
                float top = (height - cardHeight) / 2f;
                (side == 0 ? paletteCard : memoryCard).set(left, top, left + cardWidth, top + cardHeight);
                if (side == 0) paletteCardAction = action; else memoryCardAction = action;
                bodyCard(canvas, left, top, cardWidth, cardHeight);
                if (action != CARD_NONE) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(2f));
                    paint.setColor(0xd0000000 | (picker.colour(colour) & 0xffffff));
                    canvas.drawRoundRect(left, top, left + cardWidth, top + cardHeight, dp(12f), dp(12f), paint);
                }
                bodyLine(canvas, title, left + dp(14f), top + line, 17f, picker.colour(colour));
                bodyLine(canvas, hint, left + dp(14f), top + 1.95f * line, 15f, 0xffffffff);
            }
        }

        /**
         * Drawn only while the hand holds a Memory colour. Each label's ring and amount box are
         * recorded so labelAt can hit them.
         */
        private void drawZoneLabels(Canvas canvas) {
            labelsDrawn = 0;
            if (handFrom != HAND_MEMORY || zoneLabelCount <= 0 || renderW <= 0 || renderH <= 0) {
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
                // Positions come in render pixels with a fixed offset of 12, 35, and are scaled to
                // the view; labels more than 6 dp off screen are skipped.
                float centreX = (zoneLabels[b + 1] + 12f) / renderW * width;
                float centreY = (zoneLabels[b + 2] + 35f) / renderH * height;
                if (centreX < -pad || centreX > width + pad
                        || centreY < -pad || centreY > height + pad) {
                    continue;
                }
                // Keep the ring fully on-screen so the finger always has it.
                centreX = Math.max(radius, Math.min(width - radius, centreX));
                centreY = Math.max(radius, Math.min(height - radius, centreY));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(3f));
                paint.setColor(handColour >= 0 && handColour < PalettePicker.COLOURS
                        ? 0xd0000000 | (picker.colour(handColour) & 0xffffff) : 0xffffffff);
                canvas.drawCircle(centreX, centreY, radius, paint);
                String text = amount(zoneLabels[b + 3]) + " / "
                        + amount(zoneLabels[b + 4]);
                float half = paint.measureText(text) / 2f + pad;
                float top = centreY - radius - dp(8f);
                float rectPad = pad * 0.6f;
                float baseline = top - rectPad - m.descent;
                float rectTop = baseline + m.ascent - rectPad;
                float rectBottom = top;
                // The amount box shifts back inside the view when it would cross an edge.
                float shiftX = Math.max(0f, half - centreX) - Math.max(0f, centreX + half - width);
                float shiftY = Math.max(0f, -rectTop) - Math.max(0f, rectBottom - height);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(settings.textContrast ? 220 : 160, 10, 10, 16));
                canvas.drawRoundRect(centreX - half + shiftX, rectTop + shiftY,
                        centreX + half + shiftX, rectBottom + shiftY, dp(8f), dp(8f), paint);
                if (handColour >= 0 && handColour < PalettePicker.COLOURS) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1.5f, dp(1.5f)));
                    paint.setColor(0xb0000000 | (picker.colour(handColour) & 0xffffff));
                    canvas.drawRoundRect(centreX - half + shiftX, rectTop + shiftY,
                            centreX + half + shiftX, rectBottom + shiftY, dp(8f), dp(8f), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                paint.setColor(0xffffffff);
                canvas.drawText(text, centreX + shiftX, baseline + shiftY, paint);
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
         * The nearest ring within 32 dp of its centre wins; failing that, any amount box widened
         * by 6 dp.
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

        /**
         * Pours the hand's colour into the zone of a drawn label: key 105 and the left button held
         * at its ring until depositStep lets go.
         */
        private void depositInto(int label) {
            depositZone = labelZones[label];
            depositHint = true;
            depositUntil = SystemClock.uptimeMillis() + 3000L;
            haptics.tick();
            Log.i("TheVoid", "body: colour " + handColour + " into zone " + depositZone);
            in.key(Input.BODY_WIDGET, true);
            in.cursorTo(labelCircles[label * 2] / getWidth(), labelCircles[label * 2 + 1] / getHeight());
            beginPour();
            postDelayed(depositStep, 100L);
            invalidate();
        }

        /**
         * Every 100 ms while a deposit runs: the pour goes on while the hand holds colour and the
         * zone's label is shown and not yet full, for at most 3 s; then the pour is let go and the
         * hand is empty.
         */
        private void depositStep() {
            if (depositZone < 0) return;
            boolean open = false;
            for (int i = 0; i < zoneLabelCount; i++) {
                // A zone stays open while its amount is below its cap; when a zone appears more
                // than once, the last matching label decides.
                if (Math.round(zoneLabels[i * 5]) == depositZone) open = zoneLabels[i * 5 + 3] < zoneLabels[i * 5 + 4];
            }
            if (open && screen == S_BODY && handFrom != HAND_NONE && SystemClock.uptimeMillis() < depositUntil) {
                postDelayed(depositStep, 100L);
                return;
            }
            Log.i("TheVoid", "body: the deposit into zone " + depositZone + " ends");
            stopPouring();
            depositZone = -1;
            depositHint = false;
            clearHand();
            invalidate();
        }

        /**
         * Each mode has its own reading of the fingers; every event is consumed.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            if (mode == UI) ui(e);
            else if (mode == PAINT) paint(e);
            else world(e);
            return true;
        }

        /**
         * The world: a finger in the movement zone is an invisible stick centred where it landed,
         * a finger on the hand in the middle uses, and a finger in the look zone turns the view;
         * held still there, it presses Use. On a video a tap shows the Skip button.
         */
        private void world(MotionEvent e) {
            int act = e.getActionMasked(), idx = e.getActionIndex();
            int id = e.getPointerId(idx);
            // The stick lets go as soon as walking ends.
            if (stickId >= 0 && !stickShown) stickRelease();
            if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_POINTER_DOWN) {
                float x = e.getX(idx), y = e.getY(idx), fx = x / getWidth(), fy = y / getHeight();
                TouchLayout.Rect move = touchLayout.get(TouchLayout.MOVE), look = touchLayout.get(TouchLayout.LOOK);
                // A layout without zones keeps the default ones.
                if (move == null) move = TouchLayout.zones(settings.leftHanded).get(TouchLayout.MOVE);
                if (look == null) look = TouchLayout.zones(settings.leftHanded).get(TouchLayout.LOOK);
                // On a video or the intro, a touch only arms the skip button for its lift.
                if (screen == S_INTRO || screen == S_VIDEO) {
                    videoContact = true;
                } else if (stickShown && stickId < 0 && move.contains(fx, fy)) {
                    stickId = id;
                    stickCx = x;
                    stickCy = y;
                    stickMoved = false;
                    invalidate();
                } else if (stickShown && useHint && hintId < 0
                        && Math.hypot(x - getWidth() / 2f, y - getHeight() / 2f) <= hintRadius() + slop()) {
                    hintId = id;
                    hintUse = true;
                    haptics.tick();
                    Log.i("TheVoid", "use: the helper in the middle");
                    in.button(Input.RIGHT, true);
                    invalidate();
                } else if (lookId < 0 && look.contains(fx, fy)) {
                    lookId = id;
                    lookX = lookDownX = x;
                    lookY = lookDownY = y;
                    lookTime = e.getEventTime();
                    lookSpeed = 0;
                    lookMoved = false;
                    postDelayed(lookUseStart, HOLD_USE_MS);
                }
            } else if (act == MotionEvent.ACTION_MOVE) {
                int si = e.findPointerIndex(stickId);
                if (si >= 0) {
                    float dx = e.getX(si) - stickCx, dy = e.getY(si) - stickCy;
                    float reach = (float) Math.hypot(dx, dy);
                    // Within slop of its centre the stick stays still, so a resting thumb does
                    // not creep.
                    if (reach > slop()) stickMoved = true;
                    if (stickMoved) {
                        // The deflection as a fraction of the radius, 1 at the edge and beyond: a
                        // small one walks; a full one runs where runAtEdge is on, which the engine
                        // has as PortRunEdge.
                        float scale = 1f / Math.max(reach, stickRadius());
                        // For example, a finger two radii out gives scale 1/reach, a unit vector;
                        // half a radius out gives 1/radius, a magnitude of 0.5. Up is forward.
                        in.movement(-dy * scale, dx * scale);
                    }
                }
                int li = e.findPointerIndex(lookId);
                if (li >= 0) {
                    float x = e.getX(li), y = e.getY(li);
                    // Once the finger moves past slop it only looks, and the Use press it was
                    // waiting for is cancelled.
                    if (!lookMoved && Math.hypot(x - lookDownX, y - lookDownY) > slop()) {
                        lookMoved = true;
                        removeCallbacks(lookUseStart);
                    }
                    if (lookMoved) {
                        float density = getResources().getDisplayMetrics().density;
                        long dt = e.getEventTime() - lookTime;
                        // Swipe speed in dp per second, smoothed over the last few moves.
                        if (dt > 0) lookSpeed = 0.6f * lookSpeed
                                + 0.4f * (float) Math.hypot(x - lookX, y - lookY) / density * 1000f / dt;
                        // Quick swipes turn faster: past 400 dp/s each further 800 dp/s adds the
                        // plain turn again, up to three times.
                        float boost = settings.lookAccel ? Math.min(3f, 1f + Math.max(0f, lookSpeed - 400f) / 800f) : 1f;
                        // 0.25 degrees per dp in mouse units, scaled by the game's mouse
                        // sensitivity; invertMouse flips the vertical.
                        float k = Settings.SWIPE_DEGREES_PER_DP * Settings.PIXELS_PER_DEGREE
                                * settings.mouseSensitivity * boost / density;
                        in.look((x - lookX) * k, (y - lookY) * k * (settings.invertMouse ? -1 : 1));
                    }
                    lookX = x;
                    lookY = y;
                    lookTime = e.getEventTime();
                    if (lookUse) invalidate();
                }
            } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP) {
                if (id == stickId) stickRelease();
                if (id == lookId) {
                    endLookUse();
                    lookId = -1;
                }
                if (id == hintId) {
                    if (hintUse) in.button(Input.RIGHT, false);
                    hintId = -1;
                    hintUse = false;
                    invalidate();
                }
                if (videoContact && act == MotionEvent.ACTION_UP) {
                    videoContact = false;
                    Log.i("TheVoid", "video: tapped, the Skip button");
                    videoSkipVisible = true;
                }
            } else if (act == MotionEvent.ACTION_CANCEL) {
                cancel();
            }
        }

        /**
         * A third finger makes the touch a three-finger gesture until the last finger lifts. On
         * the map, lifted within 450 ms with no fourth finger and no move past slop, it centres
         * the map on the hero. True while the gesture holds the touch.
         */
        private boolean threeFingerTap(MotionEvent e) {
            // Holds the touch from the third finger down until the gesture ends, so ui() sees none
            // of those events.
            int act = e.getActionMasked();
            // uiFingers counts the most fingers seen in this touch; route sets 4 for more than 3.
            if (act == MotionEvent.ACTION_DOWN) uiFingers = 0;
            if (act == MotionEvent.ACTION_POINTER_DOWN && uiId3 < 0 && e.getPointerCount() == 3) {
                int idx = e.getActionIndex();
                uiId3 = e.getPointerId(idx);
                threeDownX = e.getX(idx);
                threeDownY = e.getY(idx);
                uiFingers = Math.max(uiFingers, 3);
                removeCallbacks(uiLongPress);
                return true;
            }
            if (uiId3 < 0) return false;
            if (act == MotionEvent.ACTION_POINTER_DOWN) {
                uiFingers = 4;
            } else if (act == MotionEvent.ACTION_MOVE) {
                int i = e.findPointerIndex(uiId3);
                // A pinch or scroll before the third finger also rules the tap out.
                if (twoFinger && twoMoved
                        || i >= 0 && Math.hypot(e.getX(i) - threeDownX, e.getY(i) - threeDownY) > slop()) uiFingers = 4;
            } else if (act == MotionEvent.ACTION_CANCEL) {
                cancel();
            } else if (act == MotionEvent.ACTION_UP) {
                // The tap centres only with exactly three fingers, on the map, within 450 ms of
                // the first down.
                if (uiFingers == 3 && screen == S_MAP && e.getEventTime() - e.getDownTime() < 450) {
                    Log.i("TheVoid", "map: three-finger tap");
                    startCentring();
                }
                uiId3 = uiId2 = uiId = -1;
                uiFingers = 0;
                twoFinger = false;
                listScroll = dragging = false;
            }
            return true;
        }

        /**
         * UI mode: one finger taps, drags, long-presses or scrolls lists; two fingers pinch,
         * scroll or right-click; the body screen adds cards, deposits, transfers and stats.
         */
        private void ui(MotionEvent e) {
            if (threeFingerTap(e)) return;
            int act = e.getActionMasked(), idx = e.getActionIndex();
            int id = e.getPointerId(idx);
            float w = getWidth(), h = getHeight();
            if (tracker[0] == null) tracker[0] = VelocityTracker.obtain();
            if (act == MotionEvent.ACTION_DOWN) {
                // While a deposit runs, a new touch on the body is taken as a card tap and does
                // nothing else.
                if (screen == S_BODY && depositZone >= 0) { cardTap = true; uiId = id; return; }
                int c = (settings.touchAdaptations && screen == S_BODY && handFrom != HAND_NONE && !handDrawing) ? cardAt(e.getX(idx), e.getY(idx)) : 0;
                if (c != 0) { cardTap = true; uiId = id; useCard(c); return; }
                // With a full hand, a tap on a zone label starts a deposit into that zone.
                int l = (settings.touchAdaptations && screen == S_BODY && handHolds() && depositZone < 0) ? labelAt(e.getX(idx), e.getY(idx)) : -1;
                if (l >= 0) { cardTap = true; uiId = id; depositInto(l); return; }
                cardTap = false;
                heartTicked = false;
                guideUntil = 0;
                depositHint = false;
                // A new touch first ends a transfer still held from an earlier one.
                if (bodyTransferHeld) cancel();
                tracker[0].clear();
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
                if (screen == S_BODY) resetBodyTransferColour();
                scrollRest = 0;
                in.cursorTo(uiDownX / w, uiDownY / h);
                if (beginSubtitle(uiDownX, uiDownY)) return;
                if (screen == S_OBSCURA && onHeartProgress(uiDownX, uiDownY)) {
                    heartProgress(true);
                    longFired = true;
                    return;
                }
                if (settings.touchAdaptations && screen == S_BODY && onHeartProgress(uiDownX, uiDownY)) {
                    bodyStats(true);
                } else if (settings.touchAdaptations && screen == S_BODY && bodyMemory(uiDownX / w, uiDownY / h)) {
                    longFired = true;
                } else postDelayed(uiLongPress, screen == S_BODY ? 350 : 500);
            } else if (act == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger turns the touch into a pinch or scroll: the long press, pours,
                // stats and any drag by the first finger end here.
                if (cardTap) return;
                if (uiId < 0 || uiId2 >= 0) return;
                uiId2 = id;
                twoFinger = true;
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
                    if (Math.hypot(e.getX(idxP) - uiDownX, e.getY(idxP) - uiDownY)
                            > slop() || Math.hypot(e.getX(idxS) - twoDownX,
                                    e.getY(idxS) - twoDownY) > slop()) {
                        twoMoved = true;
                    }
                    // Spreading or pinching the fingers steps the wheel.
                    float dist = (float) Math.hypot(
                            e.getX(idxS) - e.getX(idxP), e.getY(idxS) - e.getY(idxP));
                    if (pinchDist > 0 && dist > 0 && screen != S_JOURNAL) {
                        // For example, spreading the fingers by 18% adds 1 × 120 × 1.5 = 180 wheel
                        // units, sent as whole steps with the fraction kept.
                        zoomRest += (float) (Math.log(dist / pinchDist) / NOTCH) * 120 * ZOOM_SPEED;
                        pinchDist = dist;
                        int steps = (int) zoomRest;
                        if (steps != 0) {
                            in.wheel(steps);
                            zoomRest -= steps;
                            twoMoved = true;
                        }
                    }
                    // Sliding both fingers scrolls, measured from the previous step.
                    float midY = (e.getY(idxP) + e.getY(idxS)) / 2f;
                    if (screen == S_JOURNAL) {
                        // The journal scrolls in render pixels, one wheel unit per pixel.
                        scrollRest += (midY - lastMidY) * gamePixel();
                        lastMidY = midY;
                        int lines = (int) scrollRest;
                        if (lines != 0) { in.wheel(lines); scrollRest -= lines; }
                    } else {
                        scrollRest += midY - lastMidY;
                        lastMidY = midY;
                        float stepPx = dp(34);
                        // Other screens scroll one 120-unit detent per 34 dp of movement of the
                        // fingers' midpoint.
                        while (scrollRest > stepPx) { in.wheel(120); scrollRest -= stepPx; twoMoved = true; }
                        while (scrollRest < -stepPx) { in.wheel(-120); scrollRest += stepPx; twoMoved = true; }
                    }
                } else {
                    float movedX = e.getX(idxP), movedY = e.getY(idxP);
                    if (screen == S_OBSCURA && (heartProgressHeld || !dragging && onHeartProgress(movedX, movedY))) {
                        removeCallbacks(uiLongPress);
                        heartProgress(onHeartProgress(movedX, movedY));
                        longFired = true;
                        return;
                    }
                    if (settings.touchAdaptations && screen == S_BODY && !dragging && !pouring && !bodyStatsHeld) {
                        // The first 60 ms of a body touch only wait, then capture the target; a
                        // full hand on a target stops here so the lift can deposit.
                        if (e.getEventTime() - uiDownTime < 60) return;
                        captureBodyTarget();
                        if (handHolds() && bodyTarget >= 0) { longFired = true; return; }
                        float adx = movedX - uiDownX, ady = movedY - uiDownY;
                        if (bodyTarget >= 0) {
                            // A horizontal swipe on a body target starts a transfer:
                            // leftwards from the lympha, rightwards from the heart.
                            if (!lymphHearts && adx < 0) return;
                            // A transfer needs a horizontal move past 28 dp that beats the
                            // vertical; without lymphHearts only rightward moves count.
                            if (Math.abs(adx) <= transferSlop() || Math.abs(adx) < Math.abs(ady)) return;
                            dragging = true;
                            longFired = false;
                            dragButton = Input.LEFT;
                            removeCallbacks(uiLongPress);
                            bodySource(adx < 0);
                            Log.i("TheVoid", "body: transfer target " + bodyTarget
                                    + ", source " + (adx < 0 ? "lympha" : "heart")
                                    + ", from " + uiDownX + "," + uiDownY
                                    + ", dx " + adx);
                            in.cursorTo(uiDownX / w, uiDownY / h);
                            in.button(Input.LEFT, true);
                            bodyTransferHeld = true;
                            // The hand records bodyTarget >> 1 as its zone, with the colour
                            // learned later from bodyDetails.
                            startHand(adx < 0 ? HAND_LYMPHA : HAND_HEART, -1, bodyTarget >> 1);
                            bodyDragPending = true;
                            postDelayed(bodyDragReady, 60);
                        }
                    }
                    // A move past slop starts a drag: a vertical list or journal move scrolls, the
                    // map and body turn with the right button, and other screens drag with the
                    // left.
                    if (!dragging && !longFired
                            && Math.hypot(movedX - uiDownX, movedY - uiDownY) > slop()) {
                        dragging = true;
                        stopSkipping();
                        removeCallbacks(uiLongPress);
                        stopPouring();
                        if ((screen == S_LIST || screen == S_JOURNAL)
                                && Math.abs(movedY - uiDownY) > Math.abs(movedX - uiDownX)) {
                            listScroll = true;
                        } else {
                            boolean mapHere = screen == S_MAP;
                            boolean bodyHere = screen == S_BODY;
                            dragButton = (mapHere || bodyHere) ? Input.RIGHT : Input.LEFT;
                            dragScale = mapHere ? MAP_PAN : BODY_TURN;
                            if (bodyHere) {
                                Log.i("TheVoid", "body: rotate, target " + bodyTarget);
                            }
                            in.button(dragButton, true);
                        }
                    }
                    if (listScroll && screen == S_JOURNAL) {
                        scrollRest += (movedY - uiLastY) * gamePixel();
                        int lines = (int) scrollRest;
                        if (lines != 0) { in.wheel(lines); scrollRest -= lines; }
                    } else if (listScroll) {
                        // Lists scroll one detent per row, a row being 7.2% of the view height.
                        scrollRest += (movedY - uiLastY) / rowHeight();
                        while (scrollRest >= 1f) { in.wheel(120); scrollRest -= 1f; }
                        while (scrollRest <= -1f) { in.wheel(-120); scrollRest += 1f; }
                    } else if (dragging && dragButton == Input.RIGHT) {
                        // Turn per pixel scales with view height. With h = 1440 and dragScale 0.6,
                        // f = 0.6 × 720 / 1440 = 0.3. The map uses mapW and mapScaleZ instead once both
                        // are positive.
                        float f = dragScale * 720f / h;
                        // On the map, once mapW and mapScaleZ are known, f is the inverse of the
                        // ratio centringStep uses, so the terrain tracks the finger.
                        if (screen == S_MAP && mapW > 0 && mapScaleZ > 0)
                            f = mapW * 2f / (mapScaleZ * MAP_UNITS_PER_MOUSE * h);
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
                    // When the first finger lifts, the second becomes the first.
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
                if (act == MotionEvent.ACTION_CANCEL) { cancel(); return; }
                if (listScroll) {
                    tracker[0].addMovement(e);
                    tracker[0].computeCurrentVelocity(1000);
                    flingPixels = screen == S_JOURNAL;
                    flingVelocity = flingPixels
                            ? tracker[0].getYVelocity() * gamePixel()
                            : -tracker[0].getYVelocity() / rowHeight();
                    flingRest = 0;
                    flingTime = SystemClock.uptimeMillis();
                    // A fling needs more than 120 render px/s in the journal, or 3 rows/s on a
                    // list screen.
                    if (Math.abs(flingVelocity) > (flingPixels ? 120 : 3)
                            && (flingPixels || screen == S_LIST)) {
                        postOnAnimation(fling);
                    }
                } else if (dragging) {
                    // A lift during a transfer's 60 ms start is remembered, so finishBodyDragStart
                    // releases it.
                    if (bodyDragPending && dragButton == Input.LEFT) bodyReleasePending = true;
                    else if (bodyTransferHeld) releaseBodyTransfer();
                    else { in.button(dragButton, false); bodySource(false); }
                } else if (!twoFinger && !longFired
                        && e.getEventTime() - uiDownTime < 450) {
                    float tx = e.getX(idx), ty = e.getY(idx);
                    boolean body = settings.touchAdaptations && screen == S_BODY;
                    if (onSubtitle(tx / w, ty / h)) nextLine();
                    else if (onExit(tx / w, ty / h)) askExit(tx, ty);
                    else if (body && GameActivity.nativeBodyTarget() < 0) {
                        in.tapKey(Input.BODY_RETURN);
                        clearHand();
                    } else if (body && !handHolds()) {
                        if (!heartTicked) haptics.tick();
                        guideX = uiDownX;
                        guideY = uiDownY;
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
                    in.click(Input.RIGHT);
                }
                listScroll = dragging = false;
                uiId2 = uiId = -1;
                twoFinger = false;
            }
        }

        // A single left click; a quick second tap near the first reuses its spot.
        private void tap(float x, float y, long at) {
            // A second tap within 450 ms and 40 dp of the first reuses the first spot, so a double
            // click lands in one place.
            if (at - lastTapTime < 450 && Math.hypot(x - lastTapX, y - lastTapY) < dp(40)) {
                x = lastTapX;
                y = lastTapY;
            }
            lastTapTime = at;
            lastTapX = x;
            lastTapY = y;
            float fx = x / getWidth(), fy = y / getHeight();
            in.click(Input.LEFT, () -> in.cursorTo(fx, fy));
        }

        boolean stroking() { return strokeId >= 0; }

        boolean lastStrokeShort() { return strokeShort; }

        /**
         * Drops a press that has not gone out yet, asks the engine to cancel the stroke, releases
         * the left button if it was down, and marks the stroke as ended and short.
         */
        private void cancelStroke() {
            if (strokePress != null) {
                removeCallbacks(strokePress);
                strokePress = null;
                strokeId = -1;
            }
            GameActivity.nativeCancelStroke();
            if (strokeId >= 0) in.button(Input.LEFT, false);
            strokeId = -1;
            strokeShort = true;
            strokeEnded = SystemClock.uptimeMillis();
            haptics.tick();
        }

        // Painting: one finger draws with the left button, a finger that starts
        // in the picker's zone turns the colour by vertical steps.
        private void paint(MotionEvent e) {
            int act = e.getActionMasked(), idx = e.getActionIndex();
            int id = e.getPointerId(idx);
            float w = getWidth(), h = getHeight();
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
                    // Each 34 dp step moves one colour, downward moves giving +1, and the
                    // reference point moves along with it.
                    if (ci >= 0 && Math.abs(e.getY(ci) - colourY) >= dp(34)) {
                        int step = e.getY(ci) > colourY ? 1 : -1;
                        colourY = e.getY(ci);
                        turnColour(step);
                    }
                } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP
                        || act == MotionEvent.ACTION_CANCEL) {
                    if (id == colourId || act == MotionEvent.ACTION_CANCEL) colourId = -1;
                    if (id == strokeId || act == MotionEvent.ACTION_CANCEL) {
                        strokeShort = strokeLength < dp(30);
                        if (strokeId >= 0) {
                            if (strokePress != null) {
                                // The press had not gone out yet: send it now and
                                // release shortly after.
                                removeCallbacks(strokePress);
                                // A stroke that lifts before its press went out still sends the
                                // press, then releases 60 ms later, so the game sees a click.
                                strokePress.run();
                                postDelayed(() -> in.button(Input.LEFT, false), 60);
                            } else {
                                in.button(Input.LEFT, false);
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
                // The cursor warps first and the left button goes down 40 ms later; picking the
                // stroke's press also unpins the colour label.
                in.warp(e.getX(idx) / w, e.getY(idx) / h);
                strokePress = () -> {
                    strokePress = null;
                    picker.pinLabel(false);
                    in.button(Input.LEFT, true);
                };
                postDelayed(strokePress, 40);
            }
        }
    }
}
