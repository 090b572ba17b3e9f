/*
 * Checks how StoredArchive plans mounting a part of a ZIP. Entries stored without compression are
 * served straight from the archive at their offsets, and compressed entries are listed for a
 * sidecar. The fixture game.zip is copied to a temporary file and opened as a Zip. plan selects
 * the entries under a prefix and checks that the needed files are there, and writeIndex records
 * them as JSON with the archive's length and fingerprint.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredArchiveTest {
    /** game/bin/win32/Game.exe stored, game/data/info.xml Deflate, game/data/sample.dat Deflate64. */
    private static final byte[] PROGRAM = "MZ stand-in for the program\n".getBytes(StandardCharsets.US_ASCII);

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Zip open() throws IOException {
        File file = folder.newFile("game.zip");
        // A missing resource makes getResourceAsStream return null, and readAllBytes then throws.
        try (InputStream in = StoredArchiveTest.class.getResourceAsStream("/org/evnerix/port/game.zip")) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        return new Zip(new FileInputStream(file).getChannel());
    }

    @Test
    public void theIndexPointsAtStoredBytesAndListsCompressedFilesForTheSidecar() throws Exception {
        try (Zip zip = open()) {
            StoredArchive.Plan plan = StoredArchive.plan(zip, "game/",
                    Arrays.asList("bin/win32/Game.exe", "data/info.xml"));
            File index = folder.newFile("mount-void-game.zmi");
            StoredArchive.writeIndex(plan, zip.length(), StoredArchive.fingerprint(zip), index);

            JSONObject json = new JSONObject(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
            assertEquals(new File(folder.getRoot(), "game.zip").length(), json.getLong("length"));
            JSONArray files = json.getJSONArray("files");
            // All three files under game/ are indexed, including sample.dat, which is not among
            // the needed files.
            assertEquals(3, files.length());
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                // Only the stored program is read from the archive, at its offset.
                assertEquals(file.getString("path").equals("bin/win32/Game.exe"), file.has("offset"));
                if (file.has("offset")) {
                    byte[] bytes = new byte[(int) file.getLong("size")];
                    try (RandomAccessFile archive = new RandomAccessFile(new File(folder.getRoot(), "game.zip"), "r")) {
                        // Reading size bytes from the offset must give the file's data itself, so
                        // the offset points past the entry's local header.
                        archive.seek(file.getLong("offset"));
                        archive.readFully(bytes);
                    }
                    assertArrayEquals(PROGRAM, bytes);
                }
            }
            // Item 0 is the stored program and item 2 is a compressed file.
            assertTrue(plan.items.get(0).stored());
            assertFalse(plan.items.get(2).stored());
        }
    }

    @Test
    public void aPartWithoutItsNeededFilesCannotBeMounted() throws Exception {
        try (Zip zip = open()) {
            // info.XML differs in case from data/info.xml, and the second prefix has no bin/win32
            // under it. The test passes if either plan throws a Failure with code 3, and two
            // successful plans reach fail().
            StoredArchive.plan(zip, "game/", Collections.singletonList("data/info.XML"));
            StoredArchive.plan(zip, "game/data/", Collections.singletonList("bin/win32/Game.exe"));
            fail();
        } catch (Failure expected) {
            assertEquals(3, expected.code);
        }
    }
}
