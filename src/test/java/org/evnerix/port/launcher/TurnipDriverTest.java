/*
 * Checks how TurnipDriver installs a Vulkan driver from a ZIP, replaces it and resets to none. The
 * helper writes ZIPs from pairs of names and texts. install finds the library, copies it out as
 * the chosen driver and returns its title. A failed install throws IOException with a message for
 * the user, and the previous driver stays.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TurnipDriverTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** A ZIP of the given names and texts. */
    private File zip(String... namesAndTexts) throws IOException {
        File file = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in name and text pairs; an odd count makes the last name read past
            // the array and throw.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                // A name ending in "/" with empty text makes a directory entry.
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void aDriverZipIsInstalledReplacedAndReset() throws Exception {
        assertNull(TurnipDriver.chosen(context));
        // meta.json names the library among several and gives the title.
        String title = TurnipDriver.install(context, null, zip(
                "meta.json", "{\"name\": \"Turnip 25.1\", \"libraryName\": \"libvulkan_freedreno.so\"}",
                "libadrenotools.so", "tools", "libvulkan_freedreno.so", "driver 25.1"));
        // The libraryName in meta.json picks libvulkan_freedreno.so over libadrenotools.so, and
        // its name field becomes the title.
        assertEquals("Turnip 25.1", title);
        assertEquals("Turnip 25.1", TurnipDriver.title(context));
        // chosen points at a copy that holds the library's own bytes.
        assertArrayEquals("driver 25.1".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(TurnipDriver.chosen(context).toPath()));

        // Without meta.json the library's name is the title; the last driver goes.
        File first = TurnipDriver.chosen(context);
        // Without meta.json, the .so file is found inside drivers/ and its file name becomes the
        // title.
        assertEquals("libvulkan_adreno.so", TurnipDriver.install(context, null,
                zip("drivers/", "", "drivers/libvulkan_adreno.so", "driver 26")));
        // Installing a new driver deletes the file of the old one.
        assertFalse(first.exists());
        assertEquals("libvulkan_adreno.so", TurnipDriver.chosen(context).getName());

        // A ZIP without a driver is refused with a message, and the installed one stays.
        try {
            TurnipDriver.install(context, null, zip("readme.txt", "no driver here"));
            throw new AssertionError("installed");
        } catch (IOException e) {
            // A ZIP with no library fails with text 150 rather than with a failure code.
            assertEquals(Texts.t(context, 150), e.getMessage());
        }
        // What is not a ZIP is refused with the failure's text.
        File text = folder.newFile();
        Files.write(text.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        try {
            TurnipDriver.install(context, null, text);
            throw new AssertionError("installed");
        } catch (IOException e) {
            // A file that cannot be read as a ZIP fails with the message of Failure code 1.
            assertEquals(Texts.failure(context, new Failure(1, null)), e.getMessage());
        }
        // Both failed installs left the second driver in place.
        assertEquals("libvulkan_adreno.so", TurnipDriver.title(context));

        TurnipDriver.reset(context);
        assertNull(TurnipDriver.chosen(context));
    }
}
