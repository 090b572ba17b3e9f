package org.evnerix.port;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The game: the engine's full-screen surface with the port's controls over it. The engine runs the
 * release's own files through its native library, which is loaded here before anything calls it.
 */
public class GameActivity extends Activity {
    /** True while a game runs in this process; the classic launcher then brings it back. */
    static volatile boolean running;

    /**
     * The extras a launcher hands over. The new launcher also sets the renderer, whether the
     * opening videos are skipped ("1" skips them) and its options as "option.NAME"; a start from
     * the classic Launcher has none of these, and the classic sources stand in for them.
     */
    static final String EXTRA_USERDATA = "userdata", EXTRA_DISTRIBUTION = "launcher.distribution",
            EXTRA_RENDERER = "renderer", EXTRA_INTRO = "intro", EXTRA_OPTION = "option.";

    private File game;
    private File userdata;
    private File gameSettings;
    private Release release;
    private Settings settings;
    private Controls controls;
    /** Whether the game's own options menu carries the port's settings; else the port's panel does. */
    private boolean nativeMenu;
    private boolean resumed;
    private boolean frozen;
    /** When the game was last left, for cameBack; 0 before the first pause. */
    private long pausedAt;

    /** The release installed in a folder, told by its data/info.xml. */
    static final class Release {
        /** The engine library without "lib" and ".so": void, or void_tension for Tension. */
        final String library;
        /** The edition folder of the module images: void or tension. */
        final String images;
        private final String title;
        private final String version;

        Release(File folder) {
            this(folder, read(ScriptOverrides.file(folder, Unpacker.INFO)),
                    read(ScriptOverrides.file(folder, Unpacker.LANGUAGES)));
        }

        /** From texts already read, so the folder need not exist yet; languages may be "". */
        Release(File folder, String info, String languages) {
            String named = attribute(info, "EngTitle");
            boolean tension = named.equals("Tension");
            library = tension ? "void_tension" : "void";
            images = tension ? "tension" : "void";
            // Without a title in info.xml the folder's name stands for the release.
            title = named.isEmpty() ? folder.getName() : named;
            version = attribute(info, "Version");
        }

        /** The title and version, as the launchers show the release. */
        String label() {
            return version.isEmpty() ? title : title + " " + version;
        }

        /** The whole file as UTF-8 text; "" when it is missing or cannot be read, never null. */
        static String read(File file) {
            try {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException e) {
                return "";
            }
        }

        /** The value of name="…" in a tag, or "" when the tag has no such attribute. */
        static String attribute(String tag, String name) {
            Matcher value = Pattern.compile("(?:^|[\\s<])" + Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"")
                    .matcher(tag);
            return value.find() ? value.group(1) : "";
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The "game" extra wins, then the launcher's last choice; none means no game to run.
        game = Launcher.chosenGame(this, getIntent());
        if (game == null) {
            fail(Launcher.text(Launcher.T_NONE));
            return;
        }
        release = new Release(game);
        String given = getIntent().getStringExtra(EXTRA_USERDATA);
        // As the launcher reads it: the copy's own settings file, else the base folder's.
        userdata = given != null ? new File(given)
                : new File(game, "userdata/overrides/settings.xml").isFile() ? new File(game, "userdata")
                : new File(Launcher.baseDir(), "userdata");
        gameSettings = new File(userdata, "overrides/settings.xml");
        // The library comes first: the Controls constructor already calls into it.
        try {
            NativeLibrary.load(this, release.library);
        } catch (IOException | LinkageError e) {
            Log.e("TheVoid", "game: the library " + release.library + " did not load", e);
            fail(Launcher.fmt(Launcher.E_LIBRARY, release.label()));
            return;
        }
        begin();
    }

    /** Builds the surface and the controls over it, then starts the engine. */
    private void begin() {
        settings = new Settings(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        FrameLayout root = new FrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {}

            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                nativeSurface(holder.getSurface());
                controls.setRenderSize(width, height);
            }

            @Override public void surfaceDestroyed(SurfaceHolder holder) { nativeSurface(null); }
        });
        root.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        controls = new Controls(this, settings, new Haptics(this), gameSettings,
                Collections.emptyMap(), settings.startKey(), nativeMenu, false);
        root.addView(controls, new FrameLayout.LayoutParams(-1, -1));
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left = 0, right = 0;
            List<RectF> cutouts = new ArrayList<>();
            DisplayCutout cutout = Build.VERSION.SDK_INT >= 28 ? insets.getDisplayCutout() : null;
            if (cutout != null) {
                left = cutout.getSafeInsetLeft();
                right = cutout.getSafeInsetRight();
                for (Rect rect : cutout.getBoundingRects()) cutouts.add(new RectF(rect));
            }
            controls.setInsets(left, right, cutouts);
            return insets;
        });
        setContentView(root);
        controls.requestFocus();

        // A game brought back in this process keeps its engine.
        if (!running) {
            Log.i("TheVoid", "game: " + release.label() + " in " + game + ", userdata " + userdata);
            nativeStart(game.getAbsolutePath(), userdata.getAbsolutePath(), options());
            running = true;
        }
        // Launcher.chosenGame reads it back under the base folder.
        getSharedPreferences("GameActivity", MODE_PRIVATE).edit().putString("release",
                Launcher.baseDir().getAbsoluteFile().toPath().relativize(game.getAbsoluteFile().toPath())
                        .toString()).apply();
    }

    /**
     * The engine's start options as "name=value": the new launcher's options, renderer and intro
     * choice; without them the classic launcher's memory limit, frame rate limit and intro choice.
     */
    private String[] options() {
        Map<String, String> options = new java.util.LinkedHashMap<>();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (key.startsWith(EXTRA_OPTION)) {
                    options.put(key.substring(EXTRA_OPTION.length()), String.valueOf(extras.get(key)));
                }
            }
        }
        options.putIfAbsent("large_address_aware", Launcher.largeAddressAware(this) ? "1" : "0");
        options.putIfAbsent("fps_limit", Integer.toString(settings.fpsLimit));
        String intro = getIntent().getStringExtra(EXTRA_INTRO);
        if (intro == null) {
            // As the classic launcher decides it: a value pinned in the game's settings wins.
            String pinned = Profile.prop(Release.read(gameSettings), "PortSkipIntro");
            intro = (pinned.isEmpty() ? settings.skipIntro : !pinned.equals("0")) ? "1" : "0";
        }
        options.put("skip_intro", intro);
        String renderer = getIntent().getStringExtra(EXTRA_RENDERER);
        if (renderer != null) options.put("renderer", renderer);
        return pairs(options);
    }

    private static String[] pairs(Map<String, String> values) {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> value : values.entrySet()) pairs.add(value.getKey() + "=" + value.getValue());
        return pairs.toArray(new String[0]);
    }

    /** Ends the activity with a message, instead of a game that cannot run. */
    private void fail(String message) {
        Log.w("TheVoid", "game: " + message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controls == null) return;
        resumed = true;
        nativeSetPaused(frozen);
        controls.resume();
        if (pausedAt > 0) controls.cameBack(SystemClock.uptimeMillis() - pausedAt);
        immersive();
    }

    @Override
    protected void onPause() {
        if (controls != null) {
            resumed = false;
            controls.pause();
            nativeSetPaused(true);
            pausedAt = SystemClock.uptimeMillis();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A game that ends is no longer brought back; one the system only recreates still runs.
        if (controls != null && isFinishing()) running = false;
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (controls == null) return;
        controls.hardwareFocus(focused);
        if (focused) immersive();
    }

    /** The system bars stay hidden until a swipe from the edge shows them for a while. */
    @SuppressWarnings("deprecation")
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A keyboard's or phone's Back is not the controls' business; it reaches onBackPressed.
        return controls != null && controls.hardwareKey(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return controls != null && controls.hardwareMotion(event) || super.dispatchGenericMotionEvent(event);
    }

    /** Back closes the port's panel, or else is the game's Escape; it never leaves the game. */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (controls == null) {
            super.onBackPressed();
        } else if (controls.panelVisible()) {
            controls.closePanel();
        } else {
            controls.escape();
        }
    }

    /** Stops the game while the touch layout editor is open. */
    void freezeGame(boolean frozen) {
        this.frozen = frozen;
        nativeSetPaused(frozen || !resumed);
    }

    /**
     * Hands the port's settings to the running game, with the touch adaptations as they apply now;
     * without the game's own options menu the port's choices are also written into its settings
     * file.
     */
    void applyPortSettings() {
        Map<String, String> props = settings.gameProps();
        if (!nativeMenu) Profile.setProps(gameSettings, props);
        props.put("PortTouchAdaptations", controls.touchAdaptations() ? "1" : "0");
        nativeApplySettings(pairs(props));
    }

    /** Starts the game again in a new process, so the start-up settings take effect. */
    void restart() {
        Log.i("TheVoid", "game: restarting");
        startActivity(new Intent(this, RestartActivity.class)
                .putExtra(RestartActivity.PID, android.os.Process.myPid())
                .putExtra(Launcher.EXTRA_GAME, game.getAbsolutePath())
                .putExtra(EXTRA_USERDATA, getIntent().getStringExtra(EXTRA_USERDATA))
                .putExtra(EXTRA_DISTRIBUTION, getIntent().getStringExtra(EXTRA_DISTRIBUTION)));
    }

    void showDebugCommands() {
        DebugCommands.show(this, controls::runDebugCommands);
    }

    void showLevelSelection() {
        DebugCommands.showLevels(this, controls::runDebugCommands);
    }

    // The engine. Until nativeStart the calls only keep what they are given.

    /** Starts the game in a folder, keeping its saves and settings under userdata. */
    static native void nativeStart(String game, String userdata, String[] options);

    /** The surface the game draws on, or null once it is gone. */
    static native void nativeSurface(Surface surface);

    /** Stops the game's time and frames, or lets them run again. */
    static native void nativeSetPaused(boolean paused);

    /** The port's settings as "name=value", the names of the game's settings file. */
    static native void nativeApplySettings(String[] settings);

    static native void nativeKey(int dik, boolean down);

    static native void nativeMouseButton(int index, boolean down);

    /** Relative: a look in whole units; else the cursor at fractions of the view. */
    static native void nativeMouseMove(float x, float y, boolean relative);

    static native void nativeMouseWarp(float x, float y);

    static native void nativeMouseWheel(int delta);

    static native void nativeMovement(float forward, float right);

    /** The frame counter in the upper 32 bits, the HUD bits in the lower. */
    static native long nativeHudState();

    /** 72 floats for each of 27 slots; returns the mask of the slots shown. */
    static native int nativeHudSlots(float[] slots);

    static native void nativeSetHudHidden(int mask);

    /** 0..6, or -1 without a brush. */
    static native int nativeBrushColour();

    static native void nativeBodyAmounts(float[] amounts);

    static native void nativeBodyDetails(float[] details);

    static native int nativeZoneLabels(float[] labels);

    static native String nativeBodyStatName(int stat);

    static native int nativeBodyTarget();

    static native int nativeBodyTransferColour();

    static native void nativeCancelStroke();

    static native void nativeHoldPicture(int milliseconds);

    /** Microseconds between frames; 0 for the normal rate. */
    static native void nativeSetFramePeriod(int micros);

    static native void nativeSetDoubleClicks(boolean enabled);

    static native void nativeSoundEvents(int[] events);

    static native void nativeSetCursorHidden(boolean hidden);

    static native void nativeCursorPosition(float[] position);

    /** A picture the game has just saved, each once; else null. */
    static native String nativeSavedPicture();

    /** False when the game refuses the command. */
    static native boolean nativeConsoleCommand(String command);

    /** The game's own texts, or null until they are ready. */
    static native String[] nativeHintTexts();
}
