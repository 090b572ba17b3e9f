package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InnoTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** SHA-1 of each file as Debian's innoextract extracts it; info.xml is that of The Void. */
    private static final Map<String, String> VOID = new TreeMap<>(Map.of(
            "bin/win32/Game.exe", "f59c91423c542d95b731e3082019719b94050095",
            "data/fsystems.xml", "82e24054840dc7b859cead942e996debb4ccfccf",
            "data/info.xml", "67aeaa218461e2e5b166309e60d8aa75cdc96eac",
            "data/packed.vfs", "8b46b23d979a00e88e00199b7dfbf7c5b3a14de2"));

    /** The installer from the test data, in a folder of its own with its slices beside it. */
    private File installer(String name) throws IOException {
        File folder = temp.newFolder();
        try (InputStream in = new GZIPInputStream(
                getClass().getResourceAsStream("/gog/" + name + ".exe.gz"))) {
            Files.copy(in, new File(folder, name + ".exe").toPath());
        }
        if (name.endsWith("spanned")) {
            try (InputStream in = getClass().getResourceAsStream("/gog/" + name + "-1.bin")) {
                Files.copy(in, new File(folder, name + "-1.bin").toPath());
            }
        }
        return new File(folder, name + ".exe");
    }

    private static Map<String, String> digests(File root) throws Exception {
        Map<String, String> found = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(p))) {
                    hex.append(String.format("%02x", b));
                }
                found.put(root.toPath().relativize(p).toString().replace(File.separatorChar, '/'),
                        hex.toString());
            }
        }
        return found;
    }

    @Test
    public void installsExactlyTheFilesOfEachInstaller() throws Exception {
        Map<String, String> tension = new TreeMap<>(VOID);
        tension.put("data/info.xml", "87a7856d9482edc93ca11e827f5cf038a5209331");
        Map<String, Map<String, String>> expected = Map.of(
                "setup_void_single", VOID, "setup_void_spanned", VOID, "setup_tension_single", tension);
        for (Map.Entry<String, Map<String, String>> fixture : expected.entrySet()) {
            Inno installer = Inno.read(installer(fixture.getKey()));
            boolean tensionFixture = fixture.getKey().contains("tension");
            assertEquals(36 + 55 + 150000 + (tensionFixture ? 81 : 82), installer.bytes);
            File target = temp.newFolder();
            long[] written = new long[1];
            installer.extract(installer.files, target, n -> written[0] += n);
            assertEquals(installer.bytes, written[0]);
            assertEquals(fixture.getKey(), fixture.getValue(), digests(target));

            String info = new String(Files.readAllBytes(new File(target, "data/info.xml").toPath()),
                    StandardCharsets.UTF_8);
            String title = tensionFixture ? "Tension" : "The Void";
            assertTrue(info, info.contains("<Info EngTitle=\"" + title + "\" Version=\"1.1\" />"));
            byte[] vfs = Files.readAllBytes(new File(target, "data/packed.vfs").toPath());
            assertEquals("LP2C".repeat(20000), new String(vfs, 70000, 80000, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void stopsWhenProgressRefusesToGoOn() throws Exception {
        Inno installer = Inno.read(installer("setup_void_spanned"));
        File target = temp.newFolder();
        IOException stop = new IOException("stopped");
        IOException thrown = assertThrows(IOException.class,
                () -> installer.extract(installer.files, target, n -> {
                    throw stop;
                }));
        assertEquals(stop, thrown);
        // Game.exe comes first in the data, so nothing of data/ was written.
        assertTrue(new File(target, "bin/win32/Game.exe").isFile());
        assertFalse(new File(target, "data").exists());
    }

    @Test
    public void refusesWhatIsNoInstallerAndDamagedData() throws Exception {
        File text = temp.newFile("setup.exe");
        Files.write(text.toPath(), "MZ no installer".getBytes(StandardCharsets.US_ASCII));
        assertThrows(IOException.class, () -> Inno.read(text));

        // A byte changed in the slice's data, which is stored there as it is, fails its checksum.
        File spanned = installer("setup_void_spanned");
        Inno installer = Inno.read(spanned);
        java.io.RandomAccessFile slice = new java.io.RandomAccessFile(
                new File(spanned.getParentFile(), "setup_void_spanned-1.bin"), "rw");
        slice.seek(1000);
        slice.write(slice.read() ^ 1);
        slice.close();
        IOException damaged = assertThrows(IOException.class,
                () -> installer.extract(installer.files, temp.newFolder(), n -> { }));
        assertEquals("data/packed.vfs: damaged", damaged.getMessage());
    }
}
