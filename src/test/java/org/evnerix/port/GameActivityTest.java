/*
 * Starts GameActivity under Robolectric over the test engine library and checks what one launch
 * does: the settings files and shader-compiler service it prepares, the module images and display
 * mode it picks, the HUD state the engine reports, and its handling of back, restart and developer
 * commands. Each test builds a minimal game folder under Launcher.baseDir() and launches it
 * through start, which waits until the Controls view exists or the activity finishes. It then
 * reads engine state through GameActivity's static natives. GameActivity.running is one static
 * flag shared by every launch in the process, so tests clear it between launches and after each
 * test.
 */
package org.evnerix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.evnerix.port.launcher.Launch;

/** The game's activity over the engine stand-in in target/native. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Bits tested against nativeHudState(): one is set while the main menu shows, the other while
     * the opening video plays. The tests read the high 32 bits of the same value separately, as a
     * count that moves on with frames.
     */
    private static final int HUD_MAINMENU = 0x100000, HUD_VIDEO = 0x800000;

    /** The controls draw every frame: frames come only as the clock is moved on. */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void gameEnds() {
        // Clearing the shared static after each test lets the next launch be seen to set it again;
        // theGamesExitEndsTheActivityNormally polls for it turning true.
        GameActivity.running = false;
    }

    /**
     * Builds the smallest folder that counts as a game here: bin/win32/Game.exe holding only the
     * bytes "MZ", and a data/info.xml with a title and version. mkdirs leaves existing folders
     * alone and Files.write overwrites, so a name can be built again in the same test.
     */
    private static File game(String name) throws IOException {
        File game = new File(Launcher.baseDir(), name);
        new File(game, "bin/win32").mkdirs();
        new File(game, "data").mkdirs();
        Files.write(new File(game, "bin/win32/Game.exe").toPath(), new byte[] {'M', 'Z'});
        Files.write(new File(game, "data/info.xml").toPath(),
                "<Info EngTitle=\"The Void\" Version=\"1.1\" />".getBytes());
        return game;
    }

    private static GameActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume before the wait below
        // begins.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // The game is prepared on a thread of its own, and begins on the main thread after it.
        for (int i = 0; i < 200 && !activity.isFinishing() && controls(activity) == null; i++) run(50);
        // The wait above allows 200 tries of 50 ms, about 10 seconds, and ends early once the
        // activity finishes, as it does for a missing game. These further 300 ms let the engine's
        // first frames run.
        run(300);
        return activity;
    }

    /** Lets the main looper and the engine's frames run for a while. */
    private static void run(long millis) {
        // Each pass moves the main looper's clock on 20 ms, which with the paused choreographer
        // also delivers frames, then sleeps 20 ms of real time so the engine's own threads
        // progress. The number of passes follows the wall clock, not the looper's clock.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private static Controls controls(GameActivity activity) {
        // Controls is the second child of the first view under the content frame; getChildAt gives
        // null while that view holds fewer than two children, which start's wait relies on.
        ViewGroup root = activity.findViewById(android.R.id.content);
        return (Controls) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
    }

    private static Intent play(File game) {
        // The folder goes in the "game" extra as an absolute path; callers add launcher extras to
        // the returned intent.
        Context context = RuntimeEnvironment.getApplication();
        return new Intent(context, GameActivity.class).putExtra("game", game.getAbsolutePath());
    }

    @Test
    public void playStartsTheEngineUnderTheControls() throws IOException {
        File game = game("game2");

        // SKIP_INTRO makes the engine open on the main menu instead of the video, which the HUD
        // check below confirms.
        GameActivity activity = start(play(game).putExtra(Launch.SKIP_INTRO, true));

        assertTrue(GameActivity.running);
        assertFalse(activity.isFinishing());
        // The unsigned shift keeps only the high 32 bits; they must differ after 200 ms, so frames
        // keep coming rather than just one.
        long frame = GameActivity.nativeHudState() >>> 32;
        run(200);
        assertNotEquals(frame, GameActivity.nativeHudState() >>> 32);
        assertTrue((GameActivity.nativeHudState() & HUD_MAINMENU) != 0);
        // The classic launcher finds the game again by this, relative to its base folder.
        assertEquals("game2", activity.getSharedPreferences("GameActivity", Context.MODE_PRIVATE)
                .getString("release", null));
        // chosenGame with no override resolves the stored relative name "game2" back to the same
        // folder.
        assertEquals(game, Launcher.chosenGame(activity, null));
    }

    /** Before the engine runs, the game's settings files are written and the shader compiler bound. */
    @Test
    public void theGameIsPreparedBeforeItsEngineRuns() throws IOException {
        File game = game("game1");
        GameActivity activity = start(play(game));

        // getNextStartedService takes the oldest service start the application recorded, here the
        // shader compiler's.
        Intent shaders = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ShaderCompilerService.class.getName(), shaders.getComponent().getClassName());
        assertEquals(game.getAbsolutePath(), shaders.getStringExtra(ShaderCompilerService.GAME));
        assertEquals("void", shaders.getStringExtra(ShaderCompilerService.LIBRARY));
        File overrides = new File(Launcher.baseDir(), "userdata/overrides");
        // DATA names the userdata folder, the parent of overrides, not overrides itself.
        assertEquals(overrides.getParent(), shaders.getStringExtra(ShaderCompilerService.DATA));
        // PortTouchAdaptations is written as "1" into the game's settings.xml; rcfg.xml and
        // scfg.xml are each checked for one written element or attribute.
        assertEquals("1", Profile.prop(read(new File(overrides, "settings.xml")), "PortTouchAdaptations"));
        assertTrue(read(new File(overrides, "rcfg.xml")).contains("<Anisotropy>4</Anisotropy>"));
        assertTrue(read(new File(overrides, "scfg.xml")).contains("rate=\"44\""));
        // The third child beside Controls stays GONE for this launch.
        assertEquals(View.GONE, ((ViewGroup) controls(activity).getParent()).getChildAt(2).getVisibility());
        assertTrue(GameActivity.running);
    }

    /** The new launcher's game takes the saves of the classic copy, from the copy when it holds them. */
    @Test
    public void theClassicCopysSavesFollowTheGame() throws IOException {
        // "Void" sits beside the base folder, outside it. game2 is moved in so that this folder
        // holds a game.
        File part = new File(Launcher.baseDir().getParentFile(), "Void");
        game("game2").renameTo(part);
        // Only game1 holds userdata, with a settings file and one save; the part folder has no
        // userdata before the launch.
        File saves = new File(game("game1"), "userdata");
        new File(saves, "overrides").mkdirs();
        Files.write(new File(saves, "overrides/settings.xml").toPath(), "<Settings />".getBytes());
        Files.write(new File(saves, "save.sav").toPath(), "slot1".getBytes());
        start(play(part).putExtra(Launch.DISTRIBUTION, "void")
                .putExtra(Launch.USERDATA, new File(part, "userdata").getPath()));
        // The save's text appearing in the part's userdata shows it was copied in by the launch.
        assertEquals("slot1", read(new File(part, "userdata/save.sav")));
    }

    /**
     * The edition folder serves as the module images once it holds Game.exe: in the classic
     * launcher's base folder, or in the new launcher's part folder.
     */
    @Test
    public void theModuleImagesAreTheEditionFolderWhenItHasThem() throws IOException {
        File game = game("game1");
        // Neither this APK nor the base folder has them: the engine runs on the game's own files.
        GameActivity activity = start(play(game));
        // The first launch's service start carries no IMAGES extra at all, so getStringExtra gives
        // null.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService()
                .getStringExtra(ShaderCompilerService.IMAGES));
        assertTrue(GameActivity.running);

        // Cleared by hand, as at the end of a test, before the next launch in the same test.
        GameActivity.running = false;
        // A "void" folder in the base folder serves as the edition folder once it holds a
        // Game.exe.
        File own = new File(Launcher.baseDir(), "void");
        own.mkdirs();
        Files.write(new File(own, "Game.exe").toPath(), new byte[] {'M', 'Z'});
        activity = start(play(game));
        assertEquals(own.getAbsolutePath(), shadowOf(activity.getApplication()).getNextStartedService()
                .getStringExtra(ShaderCompilerService.IMAGES));

        GameActivity.running = false;
        // Moving that folder into the game folder and naming the distribution "void" makes it the
        // part folder, which the IMAGES extra then names.
        File part = new File(game, "void");
        own.renameTo(part);
        activity = start(play(game).putExtra(Launch.DISTRIBUTION, "void"));
        assertEquals(part.getAbsolutePath(), shadowOf(activity.getApplication()).getNextStartedService()
                .getStringExtra(ShaderCompilerService.IMAGES));
    }

    /**
     * The intro pinned in the game's settings wins over the port's choice and stays pinned, the new
     * launcher's wins over both; without the game's own menu the port's settings win in the game's
     * file.
     */
    @Test
    public void theLaunchersChoiceWinsThenTheGamesFileThenThePorts() throws IOException {
        File game = game("game1");
        File file = new File(game, "userdata/overrides/settings.xml");
        file.getParentFile().mkdirs();
        // The file has CRLF line ends and pins skip intro at 1, field of view at 55 and mouse
        // sensitivity at 3.
        Files.write(file.toPath(), ("<Settings>\r\n  <prop name=\"PortSkipIntro\" value=\"1\" />\r\n"
                + "  <prop name=\"PortFOV\" value=\"55\" />\r\n  <prop name=\"MouseSensitivity\" value=\"3\" />\r\n"
                + "</Settings>\r\n").getBytes(StandardCharsets.UTF_8));
        // The port's preferences disagree on both: no skip, and 70 for the field of view. commit
        // writes them before the launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("touch", Context.MODE_PRIVATE).edit()
                .putBoolean("skipIntro", false).putFloat("fieldOfView", 70f).commit();

        // No SKIP_INTRO extra is given here, so the pinned value decides.
        start(play(game));
        assertTrue((GameActivity.nativeHudState() & HUD_MAINMENU) != 0);
        String xml = read(file);
        // After the launch the pinned skip stays 1, while the field of view takes the port's 70
        // over the file's 55.
        assertEquals("1", Profile.prop(xml, "PortSkipIntro"));
        assertEquals("70", Profile.prop(xml, "PortFOV"));
        // The game's mouse sensitivity is set back to 1 once.
        assertEquals("1", Profile.prop(xml, "MouseSensitivity"));

        GameActivity.running = false;
        // An explicit false from the launcher overrides the pinned 1, so the opening video plays.
        start(play(game).putExtra(Launch.SKIP_INTRO, false));
        assertTrue((GameActivity.nativeHudState() & HUD_VIDEO) != 0);
    }

    /**
     * The frame rate limit, the new launcher's option or else the port's setting, picks the
     * display's mode at its resolution with that rate; a rate it lacks leaves the mode alone.
     */
    @Test
    public void theFrameRateLimitPicksTheDisplayMode() throws IOException {
        File game = game("game1");
        Display.Mode current = RuntimeEnvironment.getApplication().getSystemService(
                android.hardware.display.DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getMode();
        int width = current.getPhysicalWidth(), height = current.getPhysicalHeight();
        // Beside the current mode: 7 at the current size and 90 Hz; 8 at 30 Hz with width and
        // height swapped; 9 at the current size and 30 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, current,
                new Display.Mode(7, width, height, 90f), new Display.Mode(8, height, width, 30f),
                new Display.Mode(9, width, height, 30f));
        RuntimeEnvironment.getApplication().getSharedPreferences("touch", Context.MODE_PRIVATE).edit()
                .putInt("fpsLimit", 30).commit();

        // With the port's limit of 30, mode 9 wins over 8, as only 9 has the current resolution.
        assertEquals(9, mode(start(play(game))));
        GameActivity.running = false;
        // The launcher's option, given as the text "90", overrides the port's 30 and selects mode
        // 7.
        assertEquals(7, mode(start(play(game).putExtra(Launch.OPTION + "fps_limit", "90"))));
        GameActivity.running = false;
        // No mode runs at 144 Hz, so preferredDisplayModeId keeps its default of 0.
        assertEquals(0, mode(start(play(game).putExtra(Launch.OPTION + "fps_limit", "144"))));
    }

    private static int mode(GameActivity activity) {
        // 0 here means the activity asked for no particular mode.
        return activity.getWindow().getAttributes().preferredDisplayModeId;
    }

    private static String read(File file) {
        return GameActivity.Release.read(file);
    }

    @Test
    public void withoutAGameItEndsWithAMessage() {
        // The folder "nothing" is never created, so there is no game to find.
        GameActivity activity = start(play(new File(Launcher.baseDir(), "nothing")));

        assertTrue(activity.isFinishing());
        assertFalse(GameActivity.running);
        assertEquals(Launcher.text(Launcher.T_NONE), ShadowToast.getTextOfLatestToast());
    }

    /** The game's own exit ends its activity too, which records a normal end of the launch. */
    @Test
    public void theGamesExitEndsTheActivityNormally() throws IOException {
        // Built through the controller rather than start so the test can later take the activity
        // through pause, stop and destroy. It waits only for the running flag, not for Controls.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, play(game("game1"))
                .putExtra(Launch.SKIP_INTRO, true).putExtra(Launch.DISTRIBUTION, "void")).setup();
        // Up to 200 tries of 50 ms for the engine to set the running flag.
        for (int i = 0; i < 200 && !GameActivity.running; i++) run(50);
        // The main menu's exit, clicked as the exit panel's confirmation clicks it.
        GameActivity.nativeMouseMove(.18f, .78f, false);
        GameActivity.nativeMouseButton(0, true);
        run(300);

        assertTrue(game.get().isFinishing());
        // After destroy the running flag must be false, and the launch record for distribution
        // void, under the files folder's launcher directory, must hold closed=1.
        game.pause().stop().destroy();
        assertFalse(GameActivity.running);
        assertTrue(read(new File(game.get().getFilesDir(), "launcher/launch-void.properties")).contains("closed=1"));
    }

    @Test
    public void backIsEscapeOrClosesThePanel() throws IOException {
        // Without SKIP_INTRO the engine starts on the video.
        GameActivity activity = start(play(game("game1")));
        assertTrue((GameActivity.nativeHudState() & HUD_VIDEO) != 0);

        // Escape skips the opening video; the main menu then shows the gesture help once.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The longer wait covers the video's end and the help panel's appearing.
        run(1200);
        assertTrue((GameActivity.nativeHudState() & HUD_MAINMENU) != 0);
        assertTrue(controls(activity).panelVisible());

        // With the panel up, back closes the panel; it neither reaches the engine nor ends the
        // activity.
        activity.onBackPressed();
        run(300);
        assertFalse(controls(activity).panelVisible());
        assertTrue((GameActivity.nativeHudState() & HUD_MAINMENU) != 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void restartHandsTheLaunchOn() throws IOException {
        File game = game("game1");
        // The userdata and distribution extras are given by their literal keys and must come back
        // under the same keys.
        GameActivity activity = start(play(game).putExtra("userdata", "/sdcard/TheVoid/userdata-2")
                .putExtra("launcher.distribution", "void").putExtra(Launch.RENDERER, "vulkan"));

        // restart starts RestartActivity, carrying this process's pid under RestartActivity.PID
        // and the launch's extras. The -1 default in the pid check would show a missing pid.
        activity.restart();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), next.getIntExtra(RestartActivity.PID, -1));
        assertEquals(game.getAbsolutePath(), next.getStringExtra("game"));
        assertEquals("/sdcard/TheVoid/userdata-2", next.getStringExtra("userdata"));
        assertEquals("void", next.getStringExtra("launcher.distribution"));
        assertEquals("vulkan", next.getStringExtra(Launch.RENDERER));
    }

    @Test
    public void debugCommandsReachTheEngine() throws IOException {
        GameActivity activity = start(play(game("game1")).putExtra(Launch.SKIP_INTRO, true));

        // A command the engine accepts leaves no toast.
        enter(activity, "/go 5");
        assertNull(ShadowToast.getLatestToast());

        enter(activity, "go!");
        // A rejected command is reported by a toast quoting the command as typed.
        assertEquals("Command rejected: go!", ShadowToast.getTextOfLatestToast());
    }

    /** Types a command into the developer commands' free entry. */
    private static void enter(GameActivity activity, String command) {
        // Opens the commands dialog; clicking the last category makes the entry dialog the latest
        // one.
        activity.showDebugCommands();
        ListView categories = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        shadowOf(categories).performItemClick(categories.getAdapter().getCount() - 1);
        // Its Execute button is set up once the dialog has shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in the entry dialog takes the command. The positive button sends it,
        // and the 300 ms give the engine time to answer.
        find(entry.getWindow().getDecorView(), EditText.class).setText(command);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(300);
    }

    /**
     * Searches depth-first in child order, the view itself included, and returns the first view of
     * the type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
