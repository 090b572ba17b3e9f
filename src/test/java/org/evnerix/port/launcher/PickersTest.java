/*
 * Drives the launcher's built-in file and folder picker under Robolectric and checks the path it
 * answers with. The helper starts the picker through Pickers.pick from a bare activity, replays
 * the recorded intent into a real PickerActivity, and then clicks rows found by their view tag.
 * The test builds a games/Download/game.zip tree in a temporary folder and walks it both down and
 * up.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, so picked paths never point
     * at leftovers.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Opens the built-in picker as Pickers.pick starts it, and taps the given rows in turn. */
    private Intent pick(int kind, File start, String... taps) {
        // setup() takes the activity through create, start and resume, so it can start another
        // activity for a result.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Pickers.pick(launcher, kind, 7, start, true));
        // Robolectric records the started activity instead of running it, and this pops that
        // record with its intent and request code.
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        ActivityController<PickerActivity> controller =
                Robolectric.buildActivity(PickerActivity.class, started.intent).setup();
        PickerActivity picker = controller.get();
        for (String tap : taps) {
            // Folder rows carry a tag ending in "/", the parent row carries "..", and the row that
            // takes the open folder carries the text with id 43. A tag that matches no row gives
            // null, and the click then throws.
            View row = picker.getWindow().getDecorView().findViewWithTag(tap);
            row.performClick();
        }
        // Only the last tap should close the picker, handing back RESULT_OK with the path in the
        // "path" extra.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void theBuiltInPickerAnswersWithThePathOfAFileOrFolder() throws Exception {
        File games = folder.newFolder("games");
        File archive = new File(folder.newFolder("games", "Download"), "game.zip");
        assertTrue(archive.createNewFile());

        // A file pick walks into a folder and answers with the file tapped.
        assertEquals(archive.getAbsolutePath(),
                pick(2, games, "Download/", "game.zip").getStringExtra("path"));
        // A folder pick starting at a file opens at its folder, goes up and takes it.
        assertEquals(games.getAbsolutePath(),
                pick(1, archive, "..", Texts.t(RuntimeEnvironment.getApplication(), 43)).getStringExtra("path"));
    }
}
