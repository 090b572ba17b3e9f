/*
 * Tests that Textures finds DXT-compressed DDS textures in a game folder, estimates their
 * converted sizes, and runs conversion jobs to ETC2 or ASTC. The set-up writes DDS headers into a
 * temporary game and scans it once before any job starts. Each test then starts jobs on that game
 * and polls them until they finish. Copies are checked under cache/textures/<format>/, at each
 * texture's own path with a .ktx extension. Starting with format 0 removes the copies instead.
 */
package org.evnerix.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TexturesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File game;
    private File wall;

    /** A game with two DXT textures (272 bytes) among a non-DXT .dds, a short one and a text. */
    @Before
    public void game() throws IOException {
        // The dds helper writes relative to game, so game must be set before any call to it.
        game = folder.newFolder("TheVoid");
        // 8x8 DXT1 with 4 levels: ETC2 64 + 36 + 3 * 12 = 136 bytes, ASTC 64 + 68 + 3 * 20 = 192.
        wall = dds("data/textures/wall.dds", "DXT1", 8, 8, 4);
        // 4x4 DXT5: 84 bytes in either format.
        dds("data/Models/Rock.DDS", "DXT5", 4, 4, 1);
        // ATI2 is not a DXT FourCC, so this 136-byte file adds to neither the texture count nor
        // the byte total.
        dds("data/textures/normal.dds", "ATI2", 4, 4, 1);
        // Three bytes cannot hold a DDS header, so the scan skips this file.
        Files.write(new File(game, "data/textures/short.dds").toPath(), new byte[] { 'D', 'D', 'S' });
        // Same size as a DDS file but not named .dds, so it is ignored.
        Files.write(new File(game, "data/info.txt").toPath(), new byte[136]);
        // As in the launcher, a scan (which loads the library) comes before any job.
        Textures.scan(game);
    }

    /** The 128-byte header of a DDS file with this FourCC, then 8 bytes. */
    private File dds(String path, String fourCC, int width, int height, int levels)
            throws IOException {
        // 4-byte magic plus the 124-byte header makes 128, and the last 8 bytes stay zero as data,
        // so each file is 136 bytes.
        ByteBuffer bytes = ByteBuffer.allocate(136).order(ByteOrder.LITTLE_ENDIAN);
        // 0x21007 is the standard DDS flag set for caps, height, width, pixel format and mipmap
        // count.
        bytes.put("DDS ".getBytes(StandardCharsets.US_ASCII)).putInt(124).putInt(0x21007)
                .putInt(height).putInt(width).putInt(0).putInt(0).putInt(levels);
        // Offset 76 is the 4-byte magic plus 72 header bytes, where the pixel-format block starts.
        bytes.position(76);
        // Pixel-format size 32 and flag 4, meaning a FourCC follows.
        bytes.putInt(32).putInt(4).put(fourCC.getBytes(StandardCharsets.US_ASCII));
        bytes.position(108);
        // Offset 108 holds the caps, and 0x1000 marks a texture.
        bytes.putInt(0x1000);
        File file = new File(game, path);
        // Paths such as data/Models need their folders made first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes.array());
        return file;
    }

    private static Textures.Job finish(Textures.Job job) throws InterruptedException {
        assertNotNull(job);
        // Polls every 10 ms for at most 1000 rounds, roughly 10 seconds, before the assertion
        // fails.
        for (int i = 0; i < 1000 && !job.finished; i++) Thread.sleep(10);
        assertTrue(job.finished);
        return job;
    }

    private File copies() {
        return new File(game, "cache/textures");
    }

    @Test
    public void scanFindsTheDxtTextures() {
        Textures.Status status = Textures.scan(game);

        assertNull(status.failure);
        // wall.dds and Rock.DDS count, so the extension and folder match ignores case.
        assertEquals(2, status.textures);
        // Source bytes are file sizes: 136 + 136.
        assertEquals(272, status.bytes);
        // Estimates sum per texture, e.g. ETC2 136 for the 4-level wall plus 84 for the 4x4 rock.
        assertEquals(136 + 84, status.estimateEtc2);
        assertEquals(192 + 84, status.estimateAstc);
        assertTrue(status.free > 0);
        assertEquals(0, status.converted);
        assertFalse(status.current);

        Textures.Status missing = Textures.scan(new File(game, "missing"));
        // A missing folder is reported as a failure message naming it.
        assertTrue(missing.failure, missing.failure.contains("missing"));
    }

    @Test
    public void convertsToEtc2ThenAstc() throws Exception {
        Textures.Job job = finish(Textures.start(app, game, Textures.ETC2));

        assertNull(job.failure);
        assertFalse(job.cancelled);
        // The state comes first, followed by the texture counts and the byte counts, all complete.
        assertArrayEquals(new long[] { Textures.DONE, 2, 2, 272, 272 }, job.progress());
        // A conversion runs through TextureService, unlike the removal job below.
        assertEquals(TextureService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The ETC2 copy matches the 136-byte estimate worked out for the 4-level wall.
        assertEquals(136, new File(copies(), "etc2/data/textures/wall.ktx").length());
        Textures.Status etc2 = Textures.scan(game);
        assertEquals(Textures.ETC2, etc2.converted);
        assertEquals(2, etc2.convertedTextures);
        assertTrue(etc2.current);

        finish(Textures.start(app, game, Textures.ASTC));
        Textures.Status astc = Textures.scan(game);
        assertEquals(Textures.ASTC, astc.converted);
        assertTrue(astc.current);
        assertEquals(192, new File(copies(), "astc/data/textures/wall.ktx").length());
        // Converting to ASTC deletes the ETC2 copies, so only one format is kept at a time.
        assertFalse(new File(copies(), "etc2").exists());

        // A texture changed since the conversion leaves the copy outdated.
        assertTrue(wall.setLastModified(wall.lastModified() - 60_000));
        // The wall's modification time was moved a minute earlier, so a differing time, not just a
        // newer one, makes the copy outdated.
        Textures.Status changed = Textures.scan(game);
        assertEquals(Textures.ASTC, changed.converted);
        assertFalse(changed.current);
    }

    @Test
    public void stoppedOrFailedConversionLeavesNothing() throws Exception {
        // A large sparse texture keeps the job reading until it is stopped.
        File big = dds("data/big.dds", "DXT5", 4, 4, 1);
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // A 1 GiB sparse length makes the read long without using disk space.
            file.setLength(1L << 30);
        }
        // Spins until the job reports CONVERTING or ends, so the cancel lands mid-conversion.
        Textures.Job job = Textures.start(app, game, Textures.ETC2);
        while (!job.finished && job.progress()[0] != Textures.CONVERTING) Thread.onSpinWait();
        job.cancel();
        finish(job);

        assertEquals(Textures.CANCELLED, job.progress()[0]);
        assertNull(job.failure);
        // The cancelled job removes the whole cache folder it created.
        assertFalse(new File(game, "cache").exists());
        assertTrue(big.delete());

        // No room for the copies: the job fails with the native message.
        assertTrue(new File(game, "cache").createNewFile());
        // A plain file named cache blocks the copies' folder, so the job fails.
        Textures.Job failed = finish(Textures.start(app, game, Textures.ETC2));
        assertEquals(Textures.FAILED, failed.progress()[0]);
        assertTrue(failed.failure, failed.failure.contains("cache"));
        assertEquals(0, Textures.scan(game).converted);
    }

    @Test
    public void removeDeletesTheCopy() throws Exception {
        finish(Textures.start(app, game, Textures.ETC2));
        long bytes = Textures.scan(game).convertedBytes;
        shadowOf(app).clearStartedServices();

        // Format 0 removes the copies, and its progress counts the converted bytes rather than the
        // source bytes.
        Textures.Job job = finish(Textures.start(app, game, 0));

        assertNull(job.failure);
        assertArrayEquals(new long[] { Textures.DONE, 2, 2, bytes, bytes }, job.progress());
        // Removal starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(copies().exists());
        Textures.Status status = Textures.scan(game);
        assertEquals(0, status.converted);
        assertEquals(2, status.textures);
    }
}
