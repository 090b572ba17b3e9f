/*
 * Exercises Install's ways of putting a distribution's files in place: planning and unpacking a
 * ZIP read through Zip, discovering an existing folder and copying or moving it, and resolving a
 * part's folder from the choices stored for it. Each job runs on the test thread through work, so
 * its counters and the files can be checked right after. The archive comes from the game.zip
 * resource and is written to a temporary file before Zip opens its channel.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /** game/bin/win32/Game.exe stored, game/data/info.xml Deflate, game/data/sample.dat Deflate64. */
    private static final byte[] PROGRAM = "MZ stand-in for the program\n".getBytes(StandardCharsets.US_ASCII);

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Spec spec = Spec.get(context);
    private final Spec.Distribution theVoid = spec.distribution("void");
    private final Spec.Part game = theVoid.part("game");

    /**
     * Zip reads through a FileChannel, so the bytes are written to a new temporary file first and
     * the channel is opened on it.
     */
    private Zip open(byte[] archive) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), archive);
        return new Zip(new FileInputStream(file).getChannel());
    }

    private static byte[] archive() throws IOException {
        try (InputStream in = InstallTest.class.getResourceAsStream("/org/evnerix/port/game.zip")) {
            return in.readAllBytes();
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void anArchiveUnpacksIntoAFolderThatHoldsFilesAlready() throws Exception {
        Zip zip = open(archive());
        List<Install.ArchivePart> plan = Install.plan(zip, spec);
        // Both distributions need the same files; its data/info.xml names no Tension, so the root
        // serves The Void alone.
        assertEquals(1, plan.size());
        assertEquals("game/", plan.get(0).root);
        assertEquals(66142, plan.get(0).size);
        assertEquals(66114, plan.get(0).compressed);
        assertEquals(theVoid, plan.get(0).distribution);
        assertEquals(1, plan.get(0).served().size());

        File target = folder.newFolder("TheVoid");
        // The target already holds a save file and an upper-case DATA folder with its own
        // info.xml; unpacking must write into that existing DATA, replacing info.xml and adding
        // sample.dat there, while the save is kept.
        write(new File(target, "userdata/save.sav"), "kept");
        write(new File(target, "DATA/info.xml"), "old");
        Install.UnpackJob job = new Install.UnpackJob(context, zip, plan, Collections.singletonList(target));
        job.work();

        // Every byte of the plan is counted, and the three items are the archive's three entries.
        assertEquals(job.total, job.done);
        assertEquals(3, job.itemsDone);
        assertTrue(Install.present(game, target));
        assertArrayEquals(PROGRAM, Files.readAllBytes(new File(target, "bin/win32/Game.exe").toPath()));
        assertEquals(66000, new File(target, "DATA/sample.dat").length());
        assertTrue(read(new File(target, "DATA/info.xml")).contains("<info>"));
        assertEquals("kept", read(new File(target, "userdata/save.sav")));
        // On success no Install.TEMP folder remains, and recover finds nothing to clean up and
        // returns false.
        assertFalse(new File(target, Install.TEMP).exists());
        assertFalse(Install.recover(target));
    }

    @Test
    public void aFailedUnpackLeavesNothingBehind() throws Exception {
        byte[] archive = archive();
        // ISO-8859-1 maps every byte to exactly one char, so an index in the string is the same
        // offset in the byte array.
        String text = new String(archive, StandardCharsets.ISO_8859_1);
        // The program's bytes appear verbatim because that entry is stored; flipping bit 0x20 of
        // one of them corrupts Game.exe's data, which the unpack must catch.
        archive[text.indexOf(new String(PROGRAM, StandardCharsets.ISO_8859_1)) + 3] ^= 0x20;
        Zip zip = open(archive);
        // The target does not exist beforehand, so after the failure the job must leave no folder
        // at all.
        File target = new File(folder.getRoot(), "TheVoid");
        try {
            new Install.UnpackJob(context, zip, Install.plan(zip, spec), Collections.singletonList(target)).work();
            fail();
        } catch (Failure expected) {
            assertEquals(7, expected.code);
            assertEquals("bin/win32/Game.exe", expected.detail);
        }
        assertFalse(target.exists());

        // What a job cut short by the end of its process leaves is removed on the next start.
        File cut = new File(folder.getRoot(), "Cut");
        // A TEMP folder with partial content plus the CREATED marker is what recover treats as an
        // unfinished job in a folder it made: it returns true and deletes the whole folder.
        write(new File(cut, Install.TEMP + "/data/info.xml"), "partial");
        write(new File(cut, Install.CREATED), "");
        assertTrue(Install.recover(cut));
        assertFalse(cut.exists());
    }

    @Test
    public void aFoundFolderIsCopiedOrMovedIntoPlace() throws Exception {
        File found = new File(folder.getRoot(), "Download/games/The Void");
        // The program is written as Bin/Win32/game.exe, so discover and present must match these
        // paths without regard to case.
        write(new File(found, "Bin/Win32/game.exe"), "program");
        write(new File(found, "data/info.xml"), "<info/>");
        // Tension is preferred, but the folder's data/info.xml names no Tension: it is The Void.
        List<Install.Found> all = Install.discover(spec.distributions, spec.distribution("tension"),
                new File(folder.getRoot(), "Download"));
        assertEquals(1, all.size());
        assertEquals("void", all.get(0).distribution.id);
        assertEquals(found, all.get(0).folder);

        File copy = new File(folder.getRoot(), "Copy");
        // CopyJob gets game.needed as what to copy; afterwards both the copy and the untouched
        // source count as present.
        new Install.CopyJob(context, Collections.singletonList(found), Collections.singletonList(copy),
                Collections.singletonList(game.needed)).work();
        assertTrue(Install.present(game, copy));
        assertTrue(Install.present(game, found));

        File moved = folder.newFolder("Moved");
        // The move target already holds data/info.xml; after the move it has the found folder's
        // version, the counters meet and the source folder is gone.
        write(new File(moved, "data/info.xml"), "old");
        Install.MoveJob move = new Install.MoveJob(context, Collections.singletonList(found),
                Collections.singletonList(moved));
        move.work();
        assertEquals("<info/>", read(new File(moved, "data/info.xml")));
        assertEquals(move.total, move.done);
        assertFalse(found.exists());
    }

    @Test
    public void choicesDecideThePartsFolders() {
        // With no choice stored, the part's folder is the spec's folder resolved against the
        // context; nothing is there yet, so the distribution isn't ready.
        File base = spec.resolve(context, game.folder);
        assertEquals(base, Install.folder(context, spec, theVoid, game));
        assertFalse(Install.ready(context, spec, theVoid));

        // Two copies side by side in the spec's folder, and no choice: which one is meant is open.
        for (String copy : new String[] { "game1", "game2" }) {
            assertTrue(new File(base, copy + "/bin/win32").mkdirs());
            assertTrue(new File(base, copy + "/data").mkdirs());
            try {
                Files.write(new File(base, copy + "/bin/win32/Game.exe").toPath(), PROGRAM);
                Files.write(new File(base, copy + "/data/info.xml").toPath(), PROGRAM);
            } catch (IOException e) {
                // The test method declares no checked exceptions, so an IOException is rethrown as
                // an AssertionError.
                throw new AssertionError(e);
            }
        }
        // Each copy holds bin/win32/Game.exe and data/info.xml, so two candidates qualify and the
        // part is ambiguous.
        assertTrue(Install.ambiguous(context, spec, theVoid, game));
        assertEquals(new File(base, "game1") + ", " + new File(base, "game2"),
                Install.legacyFolders(context, spec, game));
        assertEquals(new File(base.getParentFile(), "TheVoid-2"), Install.target(base.getParentFile(), "TheVoid"));

        // Choosing game2 settles the ambiguity and makes the distribution ready, after which mount
        // for the part is empty.
        Install.choose(context, theVoid, game, new File(base, "game2"));
        assertFalse(Install.ambiguous(context, spec, theVoid, game));
        assertTrue(Install.ready(context, spec, theVoid));
        assertEquals("", Install.mount(context, theVoid, game));
    }
}
