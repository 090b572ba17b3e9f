package org.evnerix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.evnerix.port.launcher.Launch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Touches on the game's picture in the world, as they reach the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
public class TouchViewTest {
    private Controls controls;
    private float density;
    private long down;

    @Before
    public void world() throws Exception {
        File game = new File(Launcher.baseDir(), "game1");
        new File(game, "data").mkdirs();
        Files.write(new File(game, "data/info.xml").toPath(),
                "<Info EngTitle=\"The Void\" />".getBytes(StandardCharsets.UTF_8));
        // The gesture help, shown once on the main menu, is taken as seen.
        RuntimeEnvironment.getApplication().getSharedPreferences("touch", Context.MODE_PRIVATE).edit()
                .putBoolean("touchHelpShown", true).commit();
        // Frames come as the clock moves: Controls asks for the next one in each.
        ShadowChoreographer.setPaused(true);
        // A new process, whatever game an earlier test left running in this one.
        GameActivity.running = false;
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, new Intent()
                .putExtra("game", game.getPath()).putExtra(Launch.SKIP_INTRO, true)).setup().get();
        density = activity.getResources().getDisplayMetrics().density;
        // The game is prepared on a thread of its own; the controls come once it is done.
        for (int i = 0; i < 200 && (controls = find(activity.getWindow().getDecorView())) == null; i++) {
            idle(50);
            Thread.sleep(50);
        }
        // The stand-in shows its main menu, which ends the intro; a click there enters the world,
        // where no HUD bits are set and the hero walks.
        idle(100);
        GameActivity.nativeMouseButton(0, true);
        GameActivity.nativeMouseButton(0, false);
        // The engine's frames come in real time, and the controls read its screen once per frame.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(20);
            idle(20);
        }
    }

    @After
    public void gameEnds() {
        GameActivity.running = false;
    }

    @Test
    public void theStickWalksByItsDeflectionAndRunsAtItsEdge() {
        float x = controls.getWidth() * 0.2f, y = controls.getHeight() * 0.7f, radius = 58 * density;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 4 * density, y);
        assertEquals(0f, EngineProbe.movement()[1], 0f);

        touch(MotionEvent.ACTION_MOVE, x + radius / 2, y);
        assertEquals(0.5f, EngineProbe.movement()[1], 1e-3f);
        assertEquals(0f, EngineProbe.movement()[0], 1e-3f);
        touch(MotionEvent.ACTION_MOVE, x, y - 2 * radius);
        assertEquals(1f, EngineProbe.movement()[0], 1e-3f);
        assertEquals(0f, EngineProbe.movement()[1], 1e-3f);

        touch(MotionEvent.ACTION_UP, x, y - 2 * radius);
        assertEquals(0f, EngineProbe.movement()[0], 0f);
    }

    @Test
    public void aSwipeTurnsAQuarterDegreePerDpAndQuickSwipesFarther() {
        float upDown = EngineProbe.look()[1];
        float slow = swipe(100);
        // The first 5 dp are within slop; the remaining 55 dp turn.
        assertEquals(55 * Settings.SWIPE_DEGREES_PER_DP * Settings.PIXELS_PER_DEGREE, slow, 1f);
        assertEquals(upDown, EngineProbe.look()[1], 0f);
        assertTrue(swipe(5) > slow * 1.3f);
    }

    @Test
    public void aFingerHeldStillPressesUseUntilItLifts() {
        float x = controls.getWidth() * 0.7f, y = controls.getHeight() * 0.4f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(300);
        assertFalse(EngineProbe.button(1));
        idle(200);
        assertTrue(EngineProbe.button(1));
        touch(MotionEvent.ACTION_UP, x, y);
        assertFalse(EngineProbe.button(1));

        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(100);
        touch(MotionEvent.ACTION_MOVE, x + 15 * density, y);
        idle(500);
        assertFalse(EngineProbe.button(1));
        touch(MotionEvent.ACTION_UP, x + 15 * density, y);
    }

    /** 60 dp to the right in steps of 5 dp, ms apart; returns how far the view turned. */
    private float swipe(long ms) {
        float x = controls.getWidth() * 0.6f, y = controls.getHeight() * 0.4f, before = EngineProbe.look()[0];
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 12; i++) {
            idle(ms);
            touch(MotionEvent.ACTION_MOVE, x + i * 5 * density, y);
        }
        touch(MotionEvent.ACTION_UP, x + 60 * density, y);
        return EngineProbe.look()[0] - before;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) down = now;
        MotionEvent event = MotionEvent.obtain(down, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        controls.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Controls find(View view) {
        if (view instanceof Controls) return (Controls) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Controls found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
