/*
 * Tests Launch around a start: start turns the stored choices into extras of an Intent for the
 * distribution's activity, with PortHooks.prepare adding its own, and writes a launch record per
 * distribution that the game and Launch's report calls then update. One test runs GameActivity
 * under Robolectric until the record shows reached; another drives migrate, which waits for
 * all-files access on shared storage and then calls the hooks' migrate once. State is the store
 * all of them read and write.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.evnerix.port.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Spec spec = Spec.get(app);

    /** Hooks that add the game folder as the port's do. */
    private final PortHooks hooks = new PortHooks() {
        @Override
        public void prepare(Context context, String distribution, Intent intent) {
            intent.putExtra("game", Launch.folder(context, distribution, "game").getAbsolutePath());
        }
    };

    /**
     * Takes the next activity the application was asked to start, so each call follows exactly one
     * start.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startHandsTheChoicesToEachDistributionsGame() {
        File moved = new File(app.getFilesDir(), "TheVoid-2");
        // Choices are keys such as part.void.game, intro.void and option.fps_limit; the option
        // reaches every distribution, as the tension start below shows.
        State.put(app, "choices", "part.void.game", moved.getPath());
        State.put(app, "choices", "intro.void", "1");
        State.put(app, "choices", "option.fps_limit", "60");

        Spec.Distribution theVoid = spec.distribution("void");
        assertTrue(Launch.present(app, theVoid));
        Launch.start(app, theVoid, "vk", hooks);
        Intent intent = started();
        assertEquals("org.evnerix.port.GameActivity", intent.getComponent().getClassName());
        assertEquals("void", intent.getStringExtra(Launch.DISTRIBUTION));
        assertEquals(moved.getPath(), intent.getStringExtra("game"));
        assertEquals(new File(moved, "userdata").getPath(), intent.getStringExtra(Launch.USERDATA));
        assertEquals("vk", intent.getStringExtra(Launch.RENDERER));
        // intro.void set to 1 becomes SKIP_INTRO true, and each option travels as OPTION followed
        // by its name.
        assertTrue(intent.getBooleanExtra(Launch.SKIP_INTRO, false));
        assertEquals("60", intent.getStringExtra(Launch.OPTION + "fps_limit"));

        // Tension: its own activity and folder, the defaults, and no renderer.
        Launch.start(app, spec.distribution("tension"), null, hooks);
        intent = started();
        assertEquals("org.evnerix.port.TensionActivity", intent.getComponent().getClassName());
        assertEquals("tension", intent.getStringExtra(Launch.DISTRIBUTION));
        // Without a choice, tension's game folder is the spec's Tension folder resolved against
        // the app.
        assertEquals(spec.resolve(app, "Tension").getPath(), intent.getStringExtra("game"));
        assertFalse(intent.getBooleanExtra(Launch.SKIP_INTRO, true));
        assertFalse(intent.hasExtra(Launch.RENDERER));
        // large_address_aware is passed as 0 on a 64-bit process and left out otherwise.
        assertEquals(Process.is64Bit() ? "0" : null,
                intent.getStringExtra(Launch.OPTION + "large_address_aware"));
        assertEquals("60", intent.getStringExtra(Launch.OPTION + "fps_limit"));
        assertEquals("tension", State.get(app, "choices", "last", ""));
    }

    /** The record that start writes and the game completes is what the launcher reads back. */
    @Test
    public void theGameReportsIntoTheLaunchRecord() {
        Spec.Distribution theVoid = spec.distribution("void");
        Launch.start(app, theVoid, "vk", hooks);
        Properties record = State.read(app, State.launch("void"));
        // The record holds the build and renderer, with no reached until the game reports.
        assertEquals(Launch.build(app), record.getProperty("build"));
        assertEquals("vk", record.getProperty("renderer"));
        assertNull(record.getProperty("reached"));

        Launch.reached(app, "void");
        Launch.exited(app, "void", "signal 11");
        Launch.refused(app, "void", "no engine");
        Launch.reached(app, null);
        // After a report with a null distribution, void's reached, exit and refusal are still what
        // was reported for void.
        assertEquals("1", State.read(app, State.launch("void")).getProperty("reached"));
        assertEquals("signal 11", Launch.lastExit(app, theVoid));
        assertEquals("no engine", Launch.refusal(app, theVoid));

        // A new start forgets what the last one reported.
        Launch.start(app, theVoid, null, hooks);
        assertNull(Launch.lastExit(app, theVoid));
        assertNull(Launch.refusal(app, theVoid));
        // A start without renderer stores it as an empty string rather than dropping the key.
        assertEquals("", State.read(app, State.launch("void")).getProperty("renderer"));
    }

    /** The game it starts reports back: under way, then closed; without its files, refused. */
    @Test
    public void theStartedGameReportsItsLaunch() throws Exception {
        Spec.Distribution theVoid = spec.distribution("void");
        File game = Launch.folder(app, "void", "game");
        new File(game, "data").mkdirs();
        // With this info.xml the game's files are accepted; once it is deleted below, the game
        // refuses to start.
        Files.write(new File(game, "data/info.xml").toPath(), "<Info EngTitle=\"The Void\" />".getBytes());
        // The game's controls draw every frame: frames come only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        Launch.start(app, theVoid, "gles", hooks);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, started()).setup();
        // It is prepared on a thread of its own; the engine runs once the main thread takes it on.
        for (int i = 0; i < 200 && State.read(app, State.launch("void")).getProperty("reached") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals("1", State.read(app, State.launch("void")).getProperty("reached"));
        controller.get().finish();
        // finish followed by pause, stop and destroy is a normal close, after which
        // Renderers.failed must record no failure.
        controller.pause().stop().destroy();
        assertNull(Renderers.failed(app, theVoid));

        new File(game, "data/info.xml").delete();
        Launch.start(app, theVoid, "gles", hooks);
        // Without info.xml the activity is finishing right after setup, leaves a refusal in the
        // record and still records no renderer failure.
        assertTrue(Robolectric.buildActivity(GameActivity.class, started()).setup().get().isFinishing());
        assertNotNull(Launch.refusal(app, theVoid));
        assertNull(Renderers.failed(app, theVoid));
    }

    @Test
    public void migrationWaitsForStorageAndKeepsChoicesMadeHere() {
        // A one-element array holds the count so the anonymous hooks can change it.
        int[] runs = {0};
        Map<String, String> legacy = new HashMap<>();
        legacy.put("last", "tension");
        legacy.put("option.fps_limit", "30");
        PortHooks migrating = new PortHooks() {
            @Override
            public void migrate(Context context) {
                runs[0]++;
                Launch.adopt(context, legacy);
            }
        };
        // A choice made in this app before migration, which the legacy value must not override.
        State.put(app, "choices", "option.fps_limit", "60");
        // Robolectric lists no shared storage volume until one is added.
        ShadowEnvironment.addExternalDir("storage");

        // With all-files access ignored, migrate only marks itself pending and does not call the
        // hooks.
        allFiles(AppOpsManager.MODE_IGNORED);
        Launch.migrate(app, migrating);
        assertTrue(Launch.migrationPending());
        assertEquals(0, runs[0]);

        allFiles(AppOpsManager.MODE_ALLOWED);
        // Once access is allowed, two calls run the hooks' migrate once; last comes from legacy,
        // while option.fps_limit keeps its 60.
        Launch.migrate(app, migrating);
        Launch.migrate(app, migrating);
        assertFalse(Launch.migrationPending());
        assertEquals(1, runs[0]);
        assertEquals("tension", State.get(app, "choices", "last", ""));
        assertEquals("60", State.get(app, "choices", "option.fps_limit", ""));
        Launch.adopt(app, Collections.singletonMap("intro.void", "0"));
        assertEquals("0", State.get(app, "choices", "intro.void", ""));
    }

    /**
     * Sets the op for managing external storage to mode for this app's uid and package in the
     * shadow AppOpsManager.
     */
    private void allFiles(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), mode);
    }
}
