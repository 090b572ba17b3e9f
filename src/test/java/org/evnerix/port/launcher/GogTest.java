/*
 * Runs Gog end to end on installer fixtures kept gzipped among the test resources: inspect reads
 * an installer into an Info, distributions maps that onto the spec, and a Gog.Job built from the
 * Info, one distribution and a target folder extracts the files while counting done bytes and
 * items. Each fixture is copied into a fresh temporary folder first, so a spanned installer finds
 * its slice beside it and damage to one copy stays there. Extracted trees are compared through the
 * SHA-1 of every file.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GogTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** SHA-1 of each file as Debian's innoextract extracts it; info.xml is that of The Void. */
    private static final Map<String, String> VOID = new TreeMap<>(Map.of(
            "bin/win32/Game.exe", "f59c91423c542d95b731e3082019719b94050095",
            "data/fsystems.xml", "82e24054840dc7b859cead942e996debb4ccfccf",
            "data/info.xml", "67aeaa218461e2e5b166309e60d8aa75cdc96eac",
            "data/packed.vfs", "8b46b23d979a00e88e00199b7dfbf7c5b3a14de2"));

    /** The installer from the test data, in a folder of its own with its slices beside it. */
    private File installer(String name) throws IOException {
        // A new folder per call keeps fixtures apart, and Files.copy, which refuses to overwrite
        // by default, always writes to a path that does not exist yet.
        File folder = temp.newFolder();
        try (InputStream in = new GZIPInputStream(
                getClass().getResourceAsStream("/gog/" + name + ".exe.gz"))) {
            Files.copy(in, new File(folder, name + ".exe").toPath());
        }
        // Only fixture names ending in spanned come with a second file, the -1.bin slice, copied
        // uncompressed next to the executable.
        if (name.endsWith("spanned")) {
            try (InputStream in = getClass().getResourceAsStream("/gog/" + name + "-1.bin")) {
                Files.copy(in, new File(folder, name + "-1.bin").toPath());
            }
        }
        return new File(folder, name + ".exe");
    }

    /**
     * Maps each regular file under root to its lowercase hex SHA-1, keyed by its path relative to
     * root with '/' as separator, so the result compares directly with VOID on any platform.
     */
    private static Map<String, String> digests(File root) throws Exception {
        Map<String, String> found = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            // Casting the stream's iterator method to Iterable allows a plain for loop, so the
            // checked IOException from readAllBytes propagates without a wrapper inside a lambda.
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
    public void installsEachInstallerAsTheDistributionItHolds() throws Exception {
        Spec spec = Spec.get(context);
        // The tension fixture is expected to differ from the void one only in data/info.xml, so
        // its map is a copy of VOID with that digest replaced.
        Map<String, String> tension = new TreeMap<>(VOID);
        tension.put("data/info.xml", "87a7856d9482edc93ca11e827f5cf038a5209331");
        Map<String, Map<String, String>> expected = Map.of(
                "setup_void_single", VOID, "setup_void_spanned", VOID, "setup_tension_single", tension);
        for (Map.Entry<String, Map<String, String>> fixture : expected.entrySet()) {
            String id = fixture.getKey().contains("tension") ? "tension" : "void";
            Gog.Info info = Gog.inspect(context, installer(fixture.getKey()));
            List<Spec.Distribution> found = Gog.distributions(info, spec);
            assertEquals(fixture.getKey(), Collections.singletonList(spec.distribution(id)), found);
            // The expected total works out to 150173 for the two void fixtures and 150172 for
            // tension; job.done must reach exactly that number after work.
            assertEquals(36 + 55 + 150000 + (id.equals("tension") ? 81 : 82), info.bytes);

            Spec.Part part = found.get(0).parts.get(0);
            File target = new File(temp.newFolder(), "game");
            Gog.Job job = new Gog.Job(context, info, found.get(0), target);
            job.work();
            assertEquals(info.bytes, job.done);
            assertEquals(4, job.itemsDone);
            assertEquals(fixture.getKey(), fixture.getValue(), digests(target));
            // For a part that is not fixed, Install.folder must then resolve to the target, so
            // running the job alone makes that folder the part's.
            if (!part.fixed) {
                assertEquals(target, Install.folder(context, spec, found.get(0), part));
            }
        }
    }

    @Test
    public void undoesTheCallFilterOnAnExecutable() throws Exception {
        Gog.Info info = Gog.inspect(context, installer("setup_void_pe"));
        File target = temp.newFolder();
        new Gog.Job(context, info, Spec.get(context).distribution("void"), target).work();
        // SHA-1 of the fixture's Game.exe, an x86 executable the compiler stored through its filter.
        assertEquals("1cc0722838624659203ac4431a037d4a34d3b5b9", digests(target).get("bin/win32/Game.exe"));
    }

    @Test
    public void stopsOnRequest() throws Exception {
        Spec spec = Spec.get(context);
        Gog.Info info = Gog.inspect(context, installer("setup_void_spanned"));
        File target = temp.newFolder();
        Gog.Job job = new Gog.Job(context, info, spec.distribution("void"), target);
        // Cancelled before work starts, the job must fail with a Failure of code 11 before any
        // byte is counted or anything appears in the target.
        job.cancelled = true;
        Failure stopped = assertThrows(Failure.class, job::work);
        assertEquals(11, stopped.code);
        assertEquals(0, job.done);
        assertEquals(0, target.list().length);
    }

    @Test
    public void refusesAFileThatIsNoInstallerAndDamagedData() throws Exception {
        File text = temp.newFile("setup.exe");
        // A file that starts with the MZ letters of an executable but holds nothing more must
        // still be refused by inspect with an IOException.
        Files.write(text.toPath(), "MZ no installer".getBytes(StandardCharsets.US_ASCII));
        assertThrows(IOException.class, () -> Gog.inspect(context, text));

        // A byte changed in the slice's data, which is stored there as it is, fails its checksum.
        File spanned = installer("setup_void_spanned");
        Gog.Info info = Gog.inspect(context, spanned);
        try (RandomAccessFile slice = new RandomAccessFile(
                new File(spanned.getParentFile(), "setup_void_spanned-1.bin"), "rw")) {
            slice.seek(1000);
            slice.write(slice.read() ^ 1);
        }
        Gog.Job job = new Gog.Job(context, info, Spec.get(context).distribution("void"),
                temp.newFolder());
        IOException damaged = assertThrows(IOException.class, job::work);
        // The message is the damaged file's path in the installer followed by ": damaged".
        assertEquals("data/packed.vfs: damaged", damaged.getMessage());
    }
}
