package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.evnerix.port.LauncherHooks;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherHooksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static File game(File folder, String title) throws Exception {
        File info = new File(folder, "data/info.xml");
        info.getParentFile().mkdirs();
        Files.write(info.toPath(), ("<info EngTitle=\"" + title + "\"/>").getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    /** The spec's hooks take the classic launcher's choices over, and the game gets them. */
    @Test
    public void theSpecsHooksBringTheClassicChoicesToTheGame() throws Exception {
        PortHooks hooks = PortHooks.of(app);
        assertTrue(hooks instanceof LauncherHooks);

        File base = game(new File(Environment.getExternalStorageDirectory(), "TheVoid"), "The Void");
        File tension = game(new File(Environment.getExternalStorageDirectory(), "Tension"), "Tension");
        app.getSharedPreferences("launcher", 0).edit().putString("game", base.getPath())
                .putBoolean("large_address_aware", true).commit();
        app.getSharedPreferences("touch", 0).edit().putInt("fpsLimit", 60)
                .putBoolean("skipIntro", true).commit();
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);

        Launch.migrate(app, hooks);
        assertEquals("void", State.get(app, "choices", "last", ""));
        assertEquals("1", State.get(app, "choices", "option.large_address_aware", ""));
        assertEquals(tension, Launch.folder(app, "tension", "game"));

        Launch.start(app, Spec.get(app).distribution("void"), null, hooks);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(base.getPath(), intent.getStringExtra("game"));
        assertEquals("60", intent.getStringExtra(Launch.OPTION + "fps_limit"));
        assertEquals("1", intent.getStringExtra(Launch.SKIP_INTRO));
    }
}
