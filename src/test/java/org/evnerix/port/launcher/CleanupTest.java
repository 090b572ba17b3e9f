/*
 * Tests Cleanup against the categories from Spec.get. scan walks a folder and builds a Plan of
 * matching files and their total bytes. Job.work then deletes those files and counts bytes and
 * items. A file whose size changed after the scan makes work throw before anything is deleted.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CleanupTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes UTF-8 text, so the file's size equals the text's length in bytes, which is what the
     * byte totals rely on.
     */
    private File file(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void theSpecsCategoriesNameTheFilesThatGo() throws Exception {
        file("unins000.exe", "uninstall");
        file("Manual.PDF", "manual");
        file("redist/vc/vcredist.exe", "redist");
        // Kept: the *.pdf rule matches only in the top folder, so the Manual.PDF match also
        // ignores case.
        file("docs/manual.pdf", "kept: *.pdf is for the top folder only");
        file("bin/win32/Game.exe", "kept");
        List<Spec.Category> categories = Spec.get(context).categories;

        Cleanup.Plan plan = Cleanup.scan(folder.getRoot(), categories);
        List<String> names = new ArrayList<>();
        for (Cleanup.Entry e : plan.files) {
            names.add(e.file.getName());
        }
        assertEquals(Arrays.asList("Manual.PDF", "vcredist.exe", "unins000.exe"), names);
        // The sizes of "manual", "redist" and "uninstall": 6 + 6 + 9 = 21.
        assertEquals(6 + 6 + 9, plan.bytes);

        Cleanup.Job job = new Cleanup.Job(context, plan);
        job.work();
        // The job's byte and item counts end equal to the plan's totals.
        assertEquals(plan.bytes, job.done);
        assertEquals(3, job.itemsDone);
        assertFalse(new File(folder.getRoot(), "unins000.exe").exists());
        assertTrue(new File(folder.getRoot(), "docs/manual.pdf").exists());
        assertTrue(new File(folder.getRoot(), "bin/win32/Game.exe").exists());
    }

    @Test
    public void aFileChangedSinceTheScanStopsItWithNothingRemoved() throws Exception {
        file("unins000.exe", "uninstall");
        file("setup.url", "link");
        Cleanup.Plan plan = Cleanup.scan(folder.getRoot(), Spec.get(context).categories);
        // The file grows from 9 to 20 bytes after the scan, so it no longer matches its plan
        // entry.
        file("unins000.exe", "a longer uninstaller");
        try {
            new Cleanup.Job(context, plan).work();
            fail();
        } catch (IOException expected) {
            // setup.url still exists, so the check runs before any file is deleted.
            assertTrue(new File(folder.getRoot(), "setup.url").exists());
        }
    }
}
