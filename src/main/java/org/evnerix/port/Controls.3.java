package org.evnerix.port;

import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

final class Controls extends FrameLayout implements Choreographer.FrameCallback, SensorEventListener {
    private static final String[] SCREEN_NAMES = {"world", "scene", "map", "body", "journal", "pause", "options",
            "main menu", "list", "obscura", "loading", "paint", "other", "intro", "video"};
    private boolean bodyAfterJournal;
    private long bodyAsked;
    private long bodyAskedFrame;
    private boolean bodyOnMap;
    private int centring;
    private long centringFrame;
    private long exitSeen;
    private Runnable fanShow;
    private int fingersDown;
    private long heartClicked;
    private boolean heldBodyColours;
    private boolean heroKnown;
    private long holdingSince;
    private int hud;
    private boolean journalAfterBody;
    private long journalAsked;
    private boolean journalFromBody;
    private boolean journalShown;
    private boolean obscuraView;
    private boolean padActive;
    private boolean paintMode;
    private boolean paintMomentary;
    private long paintPressTime;
    private long paintSince;
    private long pendingSince;
    private long picked;
    private boolean polling;
    private long raised;
    private int raises;
    private boolean resumed;
    private long screenSince;
    private long settingsRead;
    private boolean soundsKnown;
    private boolean stillShown;
    private long strokeEnded;
    private long subtitleSeen;
    private boolean videoSkipVisible;
    private int zoneLabelCount;
    private final Input in = new Input();
    private String declinedKey = "";
    private final float[] slotValues = new float[1944];
    private final float[] bodyAmounts = new float[28];
    private final float[] bodyDetails = new float[14];
    private final float[] zoneLabels = new float[105];
    private final String[] bodyStatNames = new String[7];
    private int pendingColour = -1;
    private int fanChoice = -1;
    private int brushColour = -1;
    /**
     * -2 differs from any engine value, including -1, so the first frame always counts as a brush
     * change.
     */
    private int publishedColour = -2;
    private int mode = 0;
    private int screen = -1;
    private long hudFrame = -1L;
    private long cursorFrame = -100L;
    private long menuFrame = -100L;
    // Last time each HUD bit was seen set.
    private final long[] seen = new long[32];
    private long lastTouch = SystemClock.uptimeMillis();
    private long alphaTime = lastTouch;
    private float overlayAlpha = 1.0F;
    private final Runnable raiseBrush = () -> {
        if (paintMode) {
            in.key(29, true);
        }
    };
    private final int[] sounds = new int[4];
    private final int[] soundsBefore = new int[4];
    private final Runnable layoutChanged = this::applyButtonLayout;
    // A key code, or a mouse button encoded as -(button + 1).
    private int journalAfterKey = 36;
    private int holdingFor = -1;
    private long overlayHeldUntil = -1L;
    private final GameActivity activity;
    private final Settings settings;
    private final Haptics haptics;
    private final File gameSettings;
    private final String startKey;
    private final boolean nativeMenu;
    private final HardwareInput hardware;
    private final TouchView touch;
    private final PalettePicker picker;
    private final PalettePicker memoryPicker;
    private final IconButton menuB;
    private final IconButton bodyB;
    private final IconButton journalB;
    private final IconButton mapB;
    private final IconButton jumpB;
    private final IconButton skipB;
    private final IconButton useB;
    private final IconButton paintB;
    private final IconButton locateB;
    private final IconButton slowB;
    private final IconButton fastB;
    private final IconButton bodyBackB;
    private final TextView gamepadHelp;

    @Override
    public void doFrame(long frameTimeNanos) {
        // Returns without posting the next callback, so the per-frame loop stops here. polling
        // records that it stopped.
        if (!resumed) {
            polling = false;
            return;
        }
        long hudState = GameActivity.nativeHudState();
        Settings.loadGameTexts();
        // The upper half is the engine's frame counter, the lower half its HUD bits.
        long frame = hudState >>> 32;
        long now = SystemClock.uptimeMillis();
        // HUD bits are taken in only when the engine frame counter moves, so polling the same
        // engine frame twice does not refresh the seen times.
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
            if ((hud & 0x7af400) != 0) {
                menuFrame = frame;
            }
        }
        boolean uiShown = (hud & 0x7af601) != 0;
        if (screen == 9) {
            obscuraView = true;
        }
        // Obscura view survives screen changes until the 32768 bit has been absent for 350 ms.
        if (!shown(32768, 350L)) {
            obscuraView = false;
        }
        boolean ui = uiShown | obscuraView | (screen == 3 && (touch.bodyGesture() || (hud & 0x1000) != 0));
        long cursorSeen = lastSeen(513);
        long paintSeen = lastSeen(2048);
        // The 0x4000000 HUD bit always ends paint mode.
        if (paintMode && (hud & 0x4000000) != 0) {
            setPaintMode(false);
        }
        // A latched brush that has seen no paint bit since it started ends after 5 s.
        if (paintMode && !paintMomentary && !touch.stroking()
                && (paintSeen < paintSince && now - paintSince > 5000L)) {
            setPaintMode(false);
        }
        boolean paintShown = shown(2048, 350L);
        boolean overlayShown = shown(24802304, 400L);
        boolean cursorShown = shown(513, 150L) && !overlayShown;
        if (paintShown) {
            raises = 0;
        }
        if (paintMode && !paintMomentary && !touch.stroking() && !paintShown
                && (now - paintSince > 900L && now - raised > 900L)) {
            boolean recentClick = now - heartClicked < 2500L || (strokeEnded > paintSince && touch.lastStrokeShort());
            boolean nothingPainted = paintSeen < paintSince && strokeEnded < paintSince && !overlayShown;
            // && binds tighter than ||. The brush is re-raised after a recent heart click, while
            // the cursor shows, or when nothing was painted, but at most twice. After that the
            // code falls through to the exit check.
            if (!recentClick && !cursorShown && !nothingPainted || raises >= 2) {
                if (strokeEnded > paintSince && now - strokeEnded > 700L && now - cursorSeen > 600L) {
                    setPaintMode(false);
                }
            } else {
                raises++;
                raised = now;
                Log.i("TheVoid", "paint: brush restored after an empty stroke or drawing-view transition");
                // Only one raise stays pending. The key is released now and pressed again 90 ms
                // later, and only if paint mode still holds then.
                removeCallbacks(raiseBrush);
                in.key(29, false);
                postDelayed(raiseBrush, 90L);
            }
        }
        int newMode;
        // Paint outranks UI, and UI outranks world.
        if (paintMode) {
            newMode = 2;
        } else if (ui) {
            newMode = 1;
        } else {
            newMode = 0;
        }
        if (newMode != mode) {
            switchMode(newMode);
        }
        int current = screen();
        // Keeps the body screen while a body gesture runs, unless one of the 0x1380000 bits
        // appears.
        if (screen == 3 && touch.bodyGesture() && (hud & 0x1380000) == 0) {
            current = 3;
        }
        if (current != screen) {
            Log.i("TheVoid", "screen " + SCREEN_NAMES[current] + " (hud " + Integer.toHexString(hud) + ")");
            // Leaving options: a changed start key asks for a restart, unless that key was already
            // declined.
            if (screen == 6) {
                readSettings();
                String key = settings.startKey();
                if (nativeMenu && !key.equals(startKey) && !key.equals(declinedKey)) {
                    askRestart();
                }
            }
            if (current == 3) {
                bodyOnMap = screen == 2;
            }
            // Double clicks are off on options, journal and body.
            GameActivity.nativeSetDoubleClicks(current != 6 && current != 4 && current != 3);
            screen = current;
            alphaTime = now;
            lastTouch = now;
            overlayAlpha = 1.0F;
            applyButtonLayout();
            if (current == 14 || current == 13) {
                touch.cancel();
            }
            videoSkipVisible = false;
            screenSince = now;
            // Touch help shows once on the main menu. The flag is saved before the help opens.
            if (current == 7 && !settings.touchHelpShown && !padActive && !panelVisible()) {
                settings.touchHelpShown = true;
                settings.save();
                showHelp();
            }
        }
        if (screen == 6 && now - settingsRead > 1500L) {
            readSettings();
        }
        paintB.setBlinking((screen == 0 || screen == 1) && shown(8, 400L));
        palette(now);
        touch.useHint = mode == 0 && shown(246, 300L);
        touch.paintHint = mode == 0 && shown(8, 400L);
        journalBridge(now);
        // While a picture is held, buttons keep their layout through the bridged transition.
        if (holdingFor < 0) {
            updateButtons();
        }
        picture(now);
        soundEvents();
        hardware.frame(frameTimeNanos, settings.hideCursor);
        fadeControls(now);
        stillMenu(now);
        // Reposted last. An exception earlier in the frame would end the loop.
        Choreographer.getInstance().postFrameCallback(this);
    }

    // On still menu screens with no finger down the engine may render at a lower frame rate.
    private void stillMenu(long now) {
        boolean still;
        // Only the body, journal and pause screens count as still, and only after 1.5 s without
        // touch and with no finger, gesture or panel.
        if (screen != 3 && screen != 4 && screen != 5 || fingersDown != 0 || now - lastTouch <= 1500L
                || touch.bodyGesture() || panelVisible()) {
            still = false;
        } else {
            still = true;
        }
        // The native call is made only on a change.
        if (still == stillShown) {
            return;
        }
        stillShown = still;
        Log.i("TheVoid", "still menu: " + still);
        GameActivity.nativeSetFramePeriod(still ? 33333 : 0);
    }

    private void soundEvents() {
        GameActivity.nativeSoundEvents(sounds);
        // The first call only records a baseline, so counters already nonzero at start give no
        // haptics.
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
        // The pulse runs only in world mode.
        haptics.pulse(sounds[3] > 0 && mode == 0);
        System.arraycopy(sounds, 0, soundsBefore, 0, 4);
        soundsKnown = true;
    }

    private void readSettings() {
        settingsRead = SystemClock.uptimeMillis();
        settings.loadLook(gameSettings);
        // Only look settings are read when the game menu is not native.
        if (!nativeMenu) {
            return;
        }
        // These are taken before loadFromGame so that the gyro and the layout are redone only when
        // their values change.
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

    private void switchMode(int mode) {
        Log.i("TheVoid", "mode " + (mode == 0 ? "world" : mode == 1 ? "ui" : "paint"));
        // A gesture in progress is cancelled so it does not carry into the new mode.
        touch.cancel();
        this.mode = mode;
        touch.invalidate();
    }

    private void updateButtons() {
        show(gamepadHelp, screen == 7 && !shown(4194304, 500L));
        if (!paintMode || !settings.touchAdaptations) {
            if (fanShow != null) {
                removeCallbacks(fanShow);
                fanShow = null;
            }
            picker.setFan(false);
        }
        int shownScreen;
        // With a pad in use, every screen-specific button hides.
        if (padActive) {
            shownScreen = -1;
        } else {
            shownScreen = screen;
        }
        boolean world = shownScreen == 0;
        boolean scene = shownScreen == 1;
        boolean map = shownScreen == 2;
        boolean walking = (world || scene) && (hud & 0x2000000) == 0;
        boolean obscuraPicture = shownScreen == 9 && shown(262144, 800L);
        boolean bodyStats = shownScreen == 3 && touch.bodyStatsHeld;
        show(menuB,
                settings.showMenuButton && shownScreen >= 0 && shownScreen != 7 && shownScreen != 10
                && shownScreen != 13 && shownScreen != 14 && shownScreen != 11 && !obscuraPicture && !bodyStats);
        show(bodyB, settings.showBodyButton && (walking || map));
        show(journalB, shownScreen == 3 && !bodyStats);
        show(bodyBackB, settings.touchAdaptations && shownScreen == 3 && !bodyStats);
        show(mapB, walking && shown(4, 700L));
        show(jumpB, walking);
        show(skipB,
                !padActive && videoSkipVisible && !shown(1073741824, 500L) && shown(8388608, 500L)
                && (shownScreen == 13 || shownScreen == 14));
        show(useB, settings.showActionButton && walking);
        useB.setDim(!shown(246, 700L));
        show(locateB, map && heroKnown);
        show(paintB, (walking || map || shownScreen == 9 || shownScreen == 11) && !obscuraPicture);
        show(slowB, map);
        show(fastB, map);
        if (touch.stickShown != walking) {
            touch.stickShown = walking;
            touch.invalidate();
        }
    }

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
            // Coalesces several visibility changes in one frame into a single layout pass.
            removeCallbacks(layoutChanged);
            post(layoutChanged);
        }
    }

    private void holdPicture(int holdingFor) {
        this.holdingFor = holdingFor;
        holdingSince = SystemClock.uptimeMillis();
        // 3000 matches the 3-second fallback in journalBridge that releases a hold whose target
        // screen never appears.
        GameActivity.nativeHoldPicture(3000);
    }

    private void releasePicture() {
        if (holdingFor < 0) {
            return;
        }
        holdingFor = -1;
        GameActivity.nativeHoldPicture(0);
        // Body colours return only after the next engine frame, not from the frame that was still
        // held.
        overlayHeldUntil = hudFrame + 1L;
    }

    private void journal(boolean pressed) {
        if (screen == 3) {
            // Only the press acts. The release of that press is ignored, so the body is not closed
            // twice.
            if (!pressed) {
                return;
            }
            // From the body screen: close it first, then open the journal once the world is back.
            journalFromBody = true;
            journalAfterBody = true;
            journalShown = false;
            journalAfterKey = 36;
            journalAsked = SystemClock.uptimeMillis();
            setPaintMode(false);
            holdPicture(4);
            in.tapKey(1);
            return;
        }
        in.key(36, pressed);
    }

    private boolean journalBackToBody() {
        // Applies only to a journal opened from the body, and only once per trip. Returning true
        // tells the caller the input was consumed.
        if (screen == 4 && journalFromBody && !bodyAfterJournal && !shown(1073741824, 500L)) {
            Log.i("TheVoid", "journal: back to the body");
            bodyAfterJournal = true;
            bodyAsked = SystemClock.uptimeMillis();
            bodyAskedFrame = hudFrame;
            holdPicture(3);
            in.tapKey(1);
            return true;
        }
        return false;
    }

    private void journalBridge(long now) {
        // A hold ends when its target screen arrives or after 3 s, whichever comes first.
        if (holdingFor >= 0 && (screen == holdingFor || now - holdingSince > 3000L)) {
            Log.i("TheVoid", "journal: the picture moves again (" + SCREEN_NAMES[screen] + ")");
            releasePicture();
        }
        if (bodyAfterJournal) {
            // Success needs more than 20 engine frames plus the 0x4000 HUD bit, so a bit left over
            // from the journal is not taken as the body. The 3-second timeout gives up.
            if (hudFrame - bodyAskedFrame > 20L && (hud & 0x4000) != 0 || now - bodyAsked > 3000L) {
                bodyAfterJournal = false;
                releasePicture();
            } else if (screen == 0 || screen == 1 || screen == 2) {
                journalShown = false;
                journalFromBody = false;
                bodyAfterJournal = false;
                Log.i("TheVoid", "journal: closed, B in the " + SCREEN_NAMES[screen]);
                in.tapKey(48);
            }
        } else if (journalFromBody && !journalAfterBody) {
            if (screen == 4) {
                journalShown = true;
            } else if (journalShown && (screen == 0 || screen == 1 || screen == 2)) {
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
        // A queued key that finds no world, scene or map within 2.5 s is dropped, and the hold is
        // released.
        if (now - journalAsked > 2500L) {
            journalAfterBody = false;
            journalFromBody = false;
            releasePicture();
            return;
        }
        if (screen != 0 && screen != 1 && screen != 2) {
            return;
        }
        journalAfterBody = false;
        Log.i("TheVoid", "journal: the body closed, J in the " + SCREEN_NAMES[screen]);
        // Negative values are mouse buttons: -1 clicks button 0.
        if (journalAfterKey < 0) {
            in.click(-journalAfterKey - 1);
        } else {
            in.tapKey(journalAfterKey);
        }
    }

    private void paintButton(boolean pressed) {
        long now = SystemClock.uptimeMillis();
        if (pressed) {
            // A press while painting leaves paint mode. Otherwise it enters paint mode as
            // momentary, and the fan opens if the button is still held after 280 ms.
            if (paintMode) {
                setPaintMode(false);
                return;
            }
            setPaintMode(true);
            paintMomentary = true;
            paintPressTime = now;
            fanChoice = -1;
            if (settings.touchAdaptations && settings.colorPicker != 0 && picker.known()) {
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
            // Releasing over a fan slot picks that colour and stays in paint mode. A choice the
            // picker no longer has is ignored.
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

    private void turnColour(int direction) {
        // Starts from the pending colour so that repeated turns advance before the game applies
        // the first one.
        int from = pendingColour >= 0 ? pendingColour : picker.active();
        int nextValid = picker.nextValid(from, direction);
        if (nextValid < 0) {
            return;
        }
        haptics.tick();
        chooseColour(nextValid);
    }

    private void brushDrag(float x, float y, boolean down) {
        if (!picker.fanShown()) {
            return;
        }
        int[] location = new int[2];
        // The fan works in view coordinates, while x and y are screen coordinates.
        getLocationOnScreen(location);
        int fanAt = picker.fanAt(x - location[0], y - location[1]);
        // Ticks only on entering a different valid slot.
        if (fanAt != fanChoice && fanAt >= 0 && IconButton.haptics != null) {
            IconButton.haptics.tick();
        }
        fanChoice = fanAt;
    }

    private void chooseColour(int pendingColour) {
        Log.i("TheVoid", "colour " + pendingColour + " chosen");
        picker.showLabel(pendingColour);
        picker.pinLabel(true);
        this.pendingColour = pendingColour;
        picker.setActive(pendingColour);
        pendingSince = SystemClock.uptimeMillis();
        // The colour itself is applied later in palette by clicking its heart.
        if (!paintMode) {
            setPaintMode(true);
        }
    }

    private void palette(long now) {
        int nativeHudSlots = GameActivity.nativeHudSlots(slotValues);
        picker.update(nativeHudSlots, slotValues);
        memoryPicker.update(nativeHudSlots, slotValues);
        boolean bodyColours;
        // While the picture is held, the body-colour state is frozen. After a release it stays off
        // until the engine passes the frame recorded in overlayHeldUntil.
        if (holdingFor >= 0) {
            bodyColours = heldBodyColours;
        } else if (hudFrame > overlayHeldUntil && touchAdaptations() && screen == 3) {
            bodyColours = true;
        } else {
            bodyColours = false;
        }
        heldBodyColours = bodyColours;
        GameActivity.nativeSetHudHidden(touchAdaptations() ? (bodyColours ? 134217728 : 0) | 0x20000000 : 0);
        picker.setBody(bodyColours);
        memoryPicker.setBody(bodyColours);
        int nativeBrushColour = GameActivity.nativeBrushColour();
        boolean brushChanged = nativeBrushColour != publishedColour;
        publishedColour = nativeBrushColour;
        int lit;
        if (shown(2048, 300L)) {
            lit = picker.lit();
        } else {
            lit = -1;
        }
        boolean idle = picked == 0L && !paintMomentary && !picker.fanShown();
        // Brush colour precedence: pending choice, then the lit heart (idle, and 400 ms after a
        // heart click), then an engine change within 0..6 while idle. If none applies, the
        // previous value is kept.
        if (this.pendingColour >= 0) {
            this.brushColour = this.pendingColour;
        } else if (lit >= 0 && idle && now - heartClicked > 400L) {
            this.brushColour = lit;
        } else if (brushChanged && nativeBrushColour >= 0 && nativeBrushColour < 7 && idle) {
            this.brushColour = nativeBrushColour;
        }
        int brushColour;
        if (this.brushColour >= 0) {
            brushColour = this.brushColour;
        } else {
            brushColour = picker.active();
        }
        if (bodyColours || picker.known() || brushColour >= 0) {
            GameActivity.nativeBodyAmounts(bodyAmounts);
            picker.setAmounts(bodyAmounts, 0);
            memoryPicker.setAmounts(bodyAmounts, 14);
        }
        if (brushColour >= 0) {
            picker.setActive(brushColour);
        }
        if (bodyColours) {
            GameActivity.nativeBodyDetails(bodyDetails);
            zoneLabelCount = GameActivity.nativeZoneLabels(zoneLabels);
            for (int stat = 0; stat < 7; stat++) {
                // Names are fetched lazily and retried while null or empty.
                if (bodyStatNames[stat] == null || bodyStatNames[stat].isEmpty()) {
                    bodyStatNames[stat] = GameActivity.nativeBodyStatName(stat);
                }
            }
            if (touch.uiId >= 0 && !touch.bodyStatsHeld) {
                touch.captureBodyTarget();
            }
        } else {
            zoneLabelCount = 0;
        }
        touch.bodyFrame(bodyColours);
        touch.menuFrame(nativeHudSlots, screen == 7 || screen == 5);
        touch.showBodyTransferLabel();
        if (brushColour >= 0) {
            paintB.setColour(picker.colour(brushColour), picker.fill(brushColour));
        }
        if (screen == 2) {
            restoreMapTime(nativeHudSlots, now);
            timeFromWheel(nativeHudSlots, now);
            mapTrack(nativeHudSlots);
            // At most one centring step per engine frame.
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
        picker.setStrip(settings.touchAdaptations && mode == 2 && settings.colorPicker != 1 && shown(2048, 500L));
        // For 180 ms after a heart click no new click is started. The frame that clears picked
        // also returns early.
        if (picked > 0L && now - picked > 180L) {
            picked = 0L;
            return;
        }
        // Also waits 180 ms after a brush re-raise, so the click does not overlap the re-pressed
        // key.
        if (this.pendingColour >= 0 && picked <= 0L && now - raised >= 180L) {
            float[] heart;
            if (shown(2048, 300L)) {
                heart = picker.heartPoint(this.pendingColour);
            } else {
                heart = null;
            }
            if (heart != null) {
                // Pick the colour in the game by clicking its heart with the cursor.
                int pendingColour = this.pendingColour;
                this.pendingColour = -1;
                touch.cancel();
                in.key(105, true);
                in.cursorTo(heart[0], heart[1]);
                postDelayed(() -> {
                    if (paintMode) {
                        GameActivity.nativeMouseButton(0, true);
                    }
                }, 40L);
                postDelayed(() -> {
                    if (paintMode) {
                        GameActivity.nativeCancelStroke();
                    }
                }, 70L);
                postDelayed(() -> {
                    GameActivity.nativeMouseButton(0, false);
                    in.key(105, false);
                }, 110L);
                picked = now;
                heartClicked = now;
                Log.i("TheVoid", "colour " + pendingColour + ": its heart clicked at " + heart[0] + "," + heart[1]);
            } else if (now - pendingSince > 2500L) {
                this.pendingColour = -1;
            }
        }
    }
}
