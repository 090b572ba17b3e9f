package org.evnerix.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.evnerix.port.launcher.Zip;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnpackerTest {
    /** game/bin/win32/Game.exe stored, game/data/info.xml Deflate, game/data/sample.dat Deflate64. */
    private static final String ARCHIVE = "game.zip";
    private static final byte[] PROGRAM = "MZ stand-in for the program\n".getBytes(StandardCharsets.US_ASCII);

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Reads the archive as the launcher's import does, and runs the job into an empty folder. */
    private Unpacker.Job unpack(byte[] archive) throws IOException {
        File file = folder.newFile("chosen.zip");
        Files.write(file.toPath(), archive);
        Unpacker.Plan plan = Unpacker.plan(new Zip(new FileInputStream(file).getChannel()));
        Unpacker.Job job = new Unpacker.Job(plan, Unpacker.target(folder.newFolder("games")),
                file.toURI().toString(), file);
        job.run();
        assertTrue(job.finished);
        return job;
    }

    private static byte[] archive() throws IOException {
        try (InputStream in = UnpackerTest.class.getResourceAsStream(ARCHIVE)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void storedDeflateAndDeflate64EntriesUnpackIntoAGameFolder() throws IOException {
        Unpacker.Job job = unpack(archive());

        assertNull(job.failure);
        assertEquals("game/", job.plan.root);
        assertTrue(job.plan.info.contains("<info>"));
        File game = job.target;
        assertEquals(game, Unpacker.findRoot(game));
        assertTrue(Unpacker.isVoid(game));
        assertArrayEquals(PROGRAM, Files.readAllBytes(new File(game, Unpacker.GAME_EXE).toPath()));
        assertEquals(66000, new File(game, "data/sample.dat").length());
        assertFalse(job.temp().exists());
    }

    @Test
    public void aDamagedEntryFailsTheJobAsCorrupt() throws IOException {
        byte[] archive = archive();
        // The stored program's bytes stand as they are in the archive; one is flipped.
        String text = new String(archive, StandardCharsets.ISO_8859_1);
        archive[text.indexOf(new String(PROGRAM, StandardCharsets.ISO_8859_1)) + 3] ^= 0x20;

        Unpacker.Job job = unpack(archive);

        assertEquals(Unpacker.CORRUPT, job.failure.code);
        assertEquals(Unpacker.GAME_EXE, job.failure.detail);
        assertFalse(job.temp().exists());
    }

    /** The Zip reports a damaged header with the new launcher's code; the job keeps its own. */
    @Test
    public void aDamagedHeaderFailsTheJobAsCorruptToo() throws IOException {
        byte[] archive = archive();
        String text = new String(archive, StandardCharsets.ISO_8859_1);
        // The first copy of the name is the local header's, 30 bytes after its signature.
        archive[text.indexOf("game/data/sample.dat") - 30] ^= 0x20;

        Unpacker.Job job = unpack(archive);

        assertEquals(Unpacker.CORRUPT, job.failure.code);
        assertEquals("game/data/sample.dat", job.failure.detail);
    }
}
