package org.evnerix.port;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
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
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evnerix.port.launcher.Launch;

/**
 * The game: the engine's full-screen surface with the port's controls over it. The engine runs the
 * release's own files through its native library, which is loaded here before anything calls it.
 */
public class GameActivity extends Activity {
    /** True while a game runs in this process; the classic launcher then brings it back. */
    static volatile boolean running;

    /**
     * The extras a launcher hands over, as launcher.Launch names them. The new launcher also sets
     * the renderer, whether the opening videos are skipped and its options; a start from the
     * classic Launcher has none of these, and the classic sources stand in for them.
     */
    static final String EXTRA_USERDATA = Launch.USERDATA, EXTRA_DISTRIBUTION = Launch.DISTRIBUTION;

    private File game;
    private File userdata;
    private File gameSettings;
    private Release release;
    /** The distribution the new launcher started, to report to; null from the classic Launcher. */
    private String distribution;
    private Settings settings;
    private Controls controls;
    private FrameLayout root;
    /** Over the game while it is prepared, and while the running game stalls on native work. */
    private PreparationOverlay overlay;
    private Thread preparation;
    /** The step of the preparation shown (a row of Settings' texts) and its counts; 0 of 0 is no count. */
    private volatile int step = Settings.T_PREPARE_LIBRARY, done, total;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ShaderCache.NativeWork work = new ShaderCache.NativeWork();
    private ServiceConnection shaders;
    /** The module images the engine maps, or null when neither the APK nor the game has them. */
    private File images;
    private Map<String, Integer> keyMap = Collections.emptyMap();
    /** The buffer the engine draws and the game's own screen size, both from the display's size. */
    private int[] renderSize, gameSize;
    /** The frame rate limit, 0 for none: the new launcher's option, else the classic setting. */
    private int fpsLimit;
    /** Whether the game's own options menu carries the port's settings; else the port's panel does. */
    private boolean nativeMenu;
    /** Whether the body screen moves lymph between hearts, as the port's scripts make it. */
    private boolean lymphHearts;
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
        /** The language the release's file systems name (english, russian, german, polish), or "". */
        final String language;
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
            Matcher spoken = Pattern.compile("english|russian|german|polish", Pattern.CASE_INSENSITIVE)
                    .matcher(languages);
            language = spoken.find() ? spoken.group().toLowerCase(Locale.ROOT) : "";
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
        distribution = getIntent().getStringExtra(EXTRA_DISTRIBUTION);
        // The "game" extra wins, then the launcher's last choice; none means no game to run. A
        // part mounted from its archive is the "game" folder (its sidecar) and is read through
        // its index, as its data/info.xml may lie in the archive.
        boolean mounted = getIntent().hasExtra(Launch.MOUNT + "game");
        game = mounted ? new File(getIntent().getStringExtra(Launcher.EXTRA_GAME))
                : Launcher.chosenGame(this, getIntent());
        if (game == null) {
            refuse(Launcher.text(Launcher.T_NONE));
            return;
        }
        release = mounted ? new Release(game, Launch.mounted(this, getIntent(), "game", Unpacker.INFO),
                Launch.mounted(this, getIntent(), "game", Unpacker.LANGUAGES)) : new Release(game);
        String given = getIntent().getStringExtra(EXTRA_USERDATA);
        // As the launcher reads it: the copy's own settings file, else the base folder's.
        userdata = given != null ? new File(given)
                : new File(game, "userdata/overrides/settings.xml").isFile() ? new File(game, "userdata")
                : new File(Launcher.baseDir(), "userdata");
        gameSettings = new File(userdata, "overrides/settings.xml");
        settings = new Settings(this);
        // Read by the port's texts, the developer tables and the script overrides, so set first.
        Settings.legacyGame = release.library.equals("void_tension");
        Settings.gameLanguage = release.language;
        Settings.portLanguage = Launch.language(this);
        String limit = getIntent().getStringExtra(Launch.OPTION + "fps_limit");
        fpsLimit = limit != null && limit.matches("[0-9]+") ? Integer.parseInt(limit) : settings.fpsLimit;
        DisplayMetrics screen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        renderSize = settings.renderSize(screen.widthPixels, screen.heightPixels);
        gameSize = settings.gameSize(screen.widthPixels, screen.heightPixels, screen.density);

        root = new FrameLayout(this);
        overlay = new PreparationOverlay(this);
        root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        handler.post(watch);
        // The files are read and written off the main thread; the game begins once they are ready.
        preparation = new Thread(this::prepare, "game-preparation");
        preparation.start();
    }

    /**
     * Loads the engine, finds the module images, installs the script overrides and the shader
     * cache, and writes the game's settings files, in the order each needs the one before.
     */
    private void prepare() {
        try {
            // The library comes first: the Controls constructor already calls into it.
            step(Settings.T_PREPARE_LIBRARY, 0, 0);
            NativeLibrary.load(this, release.library);
        } catch (IOException | LinkageError e) {
            Log.e("TheVoid", "game: the library " + release.library + " did not load", e);
            runOnUiThread(() -> refuse(Launcher.fmt(Launcher.E_LIBRARY, release.label())));
            return;
        }
        step(Settings.T_PREPARE_IMAGES, 0, 0);
        try {
            // The new launcher's part folder holds the edition folder; the classic launcher
            // checks it in its base folder, beside the game* copies.
            images = Images.dir(this, distribution != null ? game : Launcher.baseDir(), release.images, game);
        } catch (Images.OriginalRequired e) {
            runOnUiThread(() -> refuse(String.format(Settings.text(Settings.T_ORIGINAL_NEEDED), e.getMessage())));
            return;
        } catch (IOException e) {
            // Neither the APK nor the game has them: the engine goes on with the game's own files.
            Log.w("TheVoid", "game: no module images for " + release.images + ": " + e);
        }
        step(Settings.T_PREPARE_SCRIPTS, 0, 0);
        try {
            // Saves and settings kept in the classic launcher's base folder follow the game to the
            // new launcher's userdata, before anything is written there.
            if (distribution != null) Profile.migrateGame(Launcher.baseDir(), userdata.getParentFile(), userdata.getName());
        } catch (IOException e) {
            Log.w("TheVoid", "game: saves not moved: " + e);
        }
        // The port's scripts give the game's options menu the port's settings and the body its
        // lymph hearts.
        nativeMenu = lymphHearts = !ScriptOverrides.install(this, game, userdata).isEmpty();
        step(Settings.T_PREPARE_SHADERS, 0, 0);
        try {
            ShaderCache.install(this, game, (count, of) -> step(Settings.T_PREPARE_SHADERS, count, of));
        } catch (IOException e) {
            // Without a bundled cache the engine compiles every shader itself.
            Log.w("TheVoid", "game: no shader cache installed: " + e);
        }
        step(Settings.T_PREPARE_SETTINGS, 0, 0);
        // The settings file beside the overrides holds the game's settings with the port's; the
        // engine's renderer and sound files lie with it.
        File profile = gameSettings.getParentFile();
        profile.mkdirs();
        Profile.ensureSettings(ScriptOverrides.file(game, "data/settings.xml"), gameSettings, settings.gameProps());
        // With the game's own menu, what it saved wins over the port's stored settings.
        if (nativeMenu) settings.loadFromGame(gameSettings);
        if (!settings.sensitivityDefaulted && gameSettings.isFile()) {
            Profile.defaultSensitivity(gameSettings);
            settings.sensitivityDefaulted = true;
        }
        if (!settings.anisotropyDefaulted) {
            settings.anisotropy = 4;
            settings.anisotropyDefaulted = true;
        }
        settings.save();
        Profile.writeRenderer(profile, gameSize[0], gameSize[1], settings);
        Profile.writeSound(profile, settings);
        keyMap = Profile.actions(ScriptOverrides.file(game, "data/control.xml"), gameSettings);
        runOnUiThread(this::begin);
    }

    /** The preparation's step as the overlay shows it; logged once per step. */
    private void step(int text, int count, int of) {
        if (text != step || of == 0) Log.i("TheVoid", "game: " + Settings.text(text));
        step = text;
        done = count;
        total = of;
    }

    /**
     * Every 100 ms: the preparation's step with the library's unpacking in MB, then, once the game
     * runs, the overlay while the engine's frames stall on native work such as compiling shaders.
     */
    private final Runnable watch = new Runnable() {
        @Override
        public void run() {
            if (controls == null) {
                long[] unpacked = step == Settings.T_PREPARE_LIBRARY ? NativeLibrary.progress() : null;
                overlay.update(Settings.text(step), "", unpacked != null ? (int) (unpacked[0] >> 20) : done,
                        unpacked != null ? (int) (unpacked[1] >> 20) : total);
            } else if (nativeEnded()) {
                // The game ended itself, by its own exit: so does the activity, as a normal end.
                finish();
                return;
            } else if (!resumed) {
                work.reset();
                overlay.setVisibility(View.GONE);
            } else {
                boolean stalled = work.update(SystemClock.uptimeMillis(), nativeHudState() >>> 32,
                        nativeWorkProgress(), false);
                if (stalled) overlay.update(Settings.text(Settings.T_COMPILING), "", 0, 0);
                overlay.setVisibility(stalled ? View.VISIBLE : View.GONE);
            }
            handler.postDelayed(this, 100);
        }
    };

    /** Builds the surface and the controls under the overlay, then starts the engine. */
    private void begin() {
        if (isFinishing() || isDestroyed()) return;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // The display runs at the limit where it has a mode for it at its resolution.
        Display.Mode mode = fpsLimit > 0 ? Settings.modeFor(getWindowManager().getDefaultDisplay(), fpsLimit) : null;
        if (mode != null) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.preferredDisplayModeId = mode.getModeId();
            getWindow().setAttributes(attributes);
        }
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {}

            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // The buffer at the render scale; the display stretches it over the view.
                holder.setFixedSize(renderSize[0], renderSize[1]);
                nativeSurface(holder.getSurface());
                controls.setRenderSize(gameSize[0], gameSize[1]);
            }

            @Override public void surfaceDestroyed(SurfaceHolder holder) { nativeSurface(null); }
        });
        root.addView(surface, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        controls = new Controls(this, settings, new Haptics(this), gameSettings,
                keyMap, settings.startKey(), nativeMenu, lymphHearts);
        root.addView(controls, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlay.setVisibility(View.GONE);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left = 0, right = 0;
            List<RectF> cutouts = new ArrayList<>();
            DisplayCutout cutout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? insets.getDisplayCutout() : null;
            if (cutout != null) {
                left = cutout.getSafeInsetLeft();
                right = cutout.getSafeInsetRight();
                for (Rect rect : cutout.getBoundingRects()) cutouts.add(new RectF(rect));
            }
            controls.setInsets(left, right, cutouts);
            return insets;
        });
        root.requestApplyInsets();
        controls.requestFocus();
        bindShaders();

        // A game brought back in this process keeps its engine.
        if (!running) {
            Log.i("TheVoid", "game: " + release.label() + " in " + game + ", userdata " + userdata);
            nativeStart(game.getAbsolutePath(), userdata.getAbsolutePath(), options());
            running = true;
            Launch.reached(this, distribution);
        }
        applyPortSettings();
        Log.i("TheVoid", "game: settings in " + gameSettings + (gameSettings.isFile() ? "" : " not written"));
        // Launcher.chosenGame reads it back under the base folder.
        getSharedPreferences("GameActivity", MODE_PRIVATE).edit().putString("release",
                Launcher.baseDir().getAbsoluteFile().toPath().relativize(game.getAbsoluteFile().toPath())
                        .toString()).apply();
        if (resumed) resumeGame();
    }

    /**
     * Binds the shader compiler in its own process, with the game's folders, the module images and
     * the file the two processes share their page of requests through.
     */
    private void bindShaders() {
        Intent intent = new Intent(this, ShaderCompilerService.class)
                .putExtra(ShaderCompilerService.GAME, game.getAbsolutePath())
                .putExtra(ShaderCompilerService.DATA, userdata.getAbsolutePath())
                .putExtra(ShaderCompilerService.IMAGES, images != null ? images.getAbsolutePath() : null)
                .putExtra(ShaderCompilerService.PAGE, new File(getCacheDir(), "shaders.page").getAbsolutePath())
                .putExtra(ShaderCompilerService.LIBRARY, release.library);
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {}

            @Override public void onServiceDisconnected(ComponentName name) {}
        };
        if (bindService(intent, connection, BIND_AUTO_CREATE)) {
            shaders = connection;
            Log.i("TheVoid", "game: shader compiler bound, images " + images);
        }
    }

    /**
     * The engine's start options as "name=value": the new launcher's options, mounted parts,
     * renderer (with the Turnip driver) and intro choice, else the classic launcher's memory limit, frame rate limit and intro choice; then the
     * module images, the port's language and the game's screen size.
     */
    private String[] options() {
        Map<String, String> options = new java.util.LinkedHashMap<>();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (key.startsWith(Launch.OPTION)) {
                    options.put(key.substring(Launch.OPTION.length()), String.valueOf(extras.get(key)));
                } else if (key.startsWith(Launch.MOUNT)) {
                    // A part mounted from its archive: its index, and the archive itself.
                    options.put("mount." + key.substring(Launch.MOUNT.length()), String.valueOf(extras.get(key)));
                }
            }
        }
        options.putIfAbsent("large_address_aware", Launcher.largeAddressAware(this) ? "1" : "0");
        options.put("fps_limit", Integer.toString(fpsLimit));
        String intro;
        if (getIntent().hasExtra(Launch.SKIP_INTRO)) {
            intro = getIntent().getBooleanExtra(Launch.SKIP_INTRO, false) ? "1" : "0";
        } else {
            // As the classic launcher decides it: a value pinned in the game's settings wins.
            // The pinned value is the port's too, so applyPortSettings writes it back unchanged.
            String pinned = Profile.prop(Release.read(gameSettings), "PortSkipIntro");
            if (!pinned.isEmpty()) settings.skipIntro = !pinned.equals("0");
            intro = settings.skipIntro ? "1" : "0";
        }
        options.put("skip_intro", intro);
        String renderer = getIntent().getStringExtra(Launch.RENDERER);
        if (renderer != null) {
            options.put("renderer", renderer);
            options.put("renderer_kind", String.valueOf(getIntent().getStringExtra(Launch.RENDERER_KIND)));
            if (getIntent().hasExtra(Launch.TURNIP)) options.put("turnip", getIntent().getStringExtra(Launch.TURNIP));
        }
        if (images != null) options.put("images", images.getAbsolutePath());
        options.put("language", Settings.language());
        options.put("size", gameSize[0] + "x" + gameSize[1]);
        return pairs(options);
    }

    private static String[] pairs(Map<String, String> values) {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> value : values.entrySet()) pairs.add(value.getKey() + "=" + value.getValue());
        return pairs.toArray(new String[0]);
    }

    /** Ends the activity with a message, instead of a game that cannot run, and tells the launcher. */
    private void refuse(String message) {
        Log.w("TheVoid", "game: " + message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        Launch.refused(this, distribution, message);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (controls != null) resumeGame();
    }

    private void resumeGame() {
        nativeSetPaused(frozen);
        controls.resume();
        if (pausedAt > 0) controls.cameBack(SystemClock.uptimeMillis() - pausedAt);
        immersive();
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (controls != null) {
            controls.pause();
            nativeSetPaused(true);
            pausedAt = SystemClock.uptimeMillis();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(watch);
        // The shader cache stops at its next file; the rest of the preparation is short.
        if (preparation != null) preparation.interrupt();
        if (shaders != null) unbindService(shaders);
        // A game that ends is no longer brought back; one the system only recreates still runs.
        if (controls != null && isFinishing()) {
            running = false;
            Launch.exited(this, distribution, null);
        }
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
        // The launcher's choices go along with the game, so the new process starts as this one.
        startActivity(new Intent(this, RestartActivity.class).putExtras(getIntent())
                .putExtra(RestartActivity.PID, android.os.Process.myPid())
                .putExtra(Launcher.EXTRA_GAME, game.getAbsolutePath()));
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

    /** A count the engine moves on while it does native work (compiling shaders) between frames. */
    static native long nativeWorkProgress();

    /** True once the game has ended itself, by its own exit; the engine then runs no more. */
    static native boolean nativeEnded();

    /** The game's own texts, or null until they are ready. */
    static native String[] nativeHintTexts();
}
