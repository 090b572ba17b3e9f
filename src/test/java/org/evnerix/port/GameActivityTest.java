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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** The game's activity over the engine stand-in in target/native. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private static final int HUD_MAINMENU = 0x100000, HUD_VIDEO = 0x800000;

    /** The controls draw every frame: frames come only as the clock is moved on. */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void gameEnds() {
        GameActivity.running = false;
    }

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
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        run(300);
        return activity;
    }

    /** Lets the main looper and the engine's frames run for a while. */
    private static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Controls controls(GameActivity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        return (Controls) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
    }

    private static Intent play(File game) {
        Context context = RuntimeEnvironment.getApplication();
        return new Intent(context, GameActivity.class).putExtra("game", game.getAbsolutePath());
    }

    @Test
    public void playStartsTheEngineUnderTheControls() throws IOException {
        File game = game("game2");

        GameActivity activity = start(play(game).putExtra(GameActivity.EXTRA_INTRO, "1"));

        assertTrue(GameActivity.running);
        assertFalse(activity.isFinishing());
        long frame = GameActivity.nativeHudState() >>> 32;
        run(200);
        assertNotEquals(frame, GameActivity.nativeHudState() >>> 32);
        assertTrue((GameActivity.nativeHudState() & HUD_MAINMENU) != 0);
        // The classic launcher finds the game again by this, relative to its base folder.
        assertEquals("game2", activity.getSharedPreferences("GameActivity", Context.MODE_PRIVATE)
                .getString("release", null));
        assertEquals(game, Launcher.chosenGame(activity, null));
    }

    @Test
    public void withoutAGameItEndsWithAMessage() {
        GameActivity activity = start(play(new File(Launcher.baseDir(), "nothing")));

        assertTrue(activity.isFinishing());
        assertFalse(GameActivity.running);
        assertEquals(Launcher.text(Launcher.T_NONE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backIsEscapeOrClosesThePanel() throws IOException {
        GameActivity activity = start(play(game("game1")));
        assertTrue((GameActivity.nativeHudState() & HUD_VIDEO) != 0);

        // Escape skips the opening video; the main menu then shows the gesture help once.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run(1200);
        assertTrue((GameActivity.nativeHudState() & HUD_MAINMENU) != 0);
        assertTrue(controls(activity).panelVisible());

        activity.onBackPressed();
        run(300);
        assertFalse(controls(activity).panelVisible());
        assertTrue((GameActivity.nativeHudState() & HUD_MAINMENU) != 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void restartHandsTheLaunchOn() throws IOException {
        File game = game("game1");
        GameActivity activity = start(play(game).putExtra("userdata", "/sdcard/TheVoid/userdata-2")
                .putExtra("launcher.distribution", "void"));

        activity.restart();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), next.getIntExtra(RestartActivity.PID, -1));
        assertEquals(game.getAbsolutePath(), next.getStringExtra("game"));
        assertEquals("/sdcard/TheVoid/userdata-2", next.getStringExtra("userdata"));
        assertEquals("void", next.getStringExtra("launcher.distribution"));
    }

    @Test
    public void debugCommandsReachTheEngine() throws IOException {
        GameActivity activity = start(play(game("game1")).putExtra(GameActivity.EXTRA_INTRO, "1"));

        enter(activity, "/go 5");
        assertNull(ShadowToast.getLatestToast());

        enter(activity, "go!");
        assertEquals("Command rejected: go!", ShadowToast.getTextOfLatestToast());
    }

    /** Types a command into the developer commands' free entry. */
    private static void enter(GameActivity activity, String command) {
        activity.showDebugCommands();
        ListView categories = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        shadowOf(categories).performItemClick(categories.getAdapter().getCount() - 1);
        // Its Execute button is set up once the dialog has shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        find(entry.getWindow().getDecorView(), EditText.class).setText(command);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(300);
    }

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
