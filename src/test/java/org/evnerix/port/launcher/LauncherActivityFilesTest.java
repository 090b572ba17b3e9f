/*
 * Drives LauncherActivity under Robolectric the way a person would: find a view by its visible
 * text, tap its nearest clickable ancestor, answer PickerActivity's request with a path, and run
 * the main looper until the screen shows an expected text. Each test points external storage at a
 * temporary sdcard folder and builds what it needs there, from copied resources or ZIPs written by
 * hand or with ZipOutputStream. It then checks the files on disk and the choices State holds.
 * Work.current, the static running job, is cancelled and cleared after every test so none carries
 * over.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The file jobs of the launcher's screen, each as a user does it: taps, the picker's answer, waits. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityFilesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File sdcard;
    /**
     * Set by open; clear destroys the activity only when a test opened it.
     */
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity launcher;

    @Before
    public void device() throws Exception {
        // The folder is both the external storage directory and a listed external volume, so the
        // launcher finds it as shared storage.
        sdcard = temp.newFolder("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.addExternalDir(sdcard.getPath());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void clear() throws Exception {
        // Leaving the screen clears the launcher's visible flag, which the jobs' service reads.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Work.current is static, so a job left running would still be there in the next test; it
        // is cancelled and the field reset.
        Work.Job job = Work.current;
        if (job != null) {
            job.cancelled = true;
        }
        Work.current = null;
    }

    private void open() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher = controller.get();
        // The cards tell what is ready or missing once the start-up checks are over.
        waitFor(() -> shows("Ready to play") || shows("Missing:"));
    }

    /** Runs the main looper while the app's threads work, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 600 rounds of 50 ms looper time and a 20 ms sleep: about 12 seconds of wall time
        // and 30 seconds of looper time before giving up.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more so that a timeout fails here, not at a later step.
        assertTrue(condition.getAsBoolean());
    }

    /** The showing dialog, else the screen. */
    private View screen() {
        // getLatestDialog may return a dialog already dismissed, so isShowing decides between it
        // and the activity's window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : launcher.getWindow().getDecorView();
    }

    /** The first view showing the text, or with part set, a text that holds it. */
    private static View find(View view, String text, boolean part) {
        // A view that isn't visible is skipped with everything below it, so hidden text never
        // matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Exact mode compares the whole text and part mode uses contains; children are searched
        // depth-first in order and the first hit wins, so in part mode a short text may match an
        // earlier view.
        if (view instanceof TextView && (part ? ((TextView) view).getText().toString().contains(text)
                : text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, part);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private boolean shows(String text) {
        return find(screen(), text, true) != null;
    }

    /** Taps the view with the text as a finger would: its nearest clickable view takes it. */
    private void tap(String text) {
        View view = find(screen(), text, false);
        assertNotNull(text, view);
        // Walking up to the first clickable ancestor lets a label inside a clickable row or button
        // take the tap.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        // A disabled target fails the test instead of being clicked without effect.
        assertTrue(text, view.isEnabled());
        view.performClick();
        // idle runs what the click posted to the main looper before the next step reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The built-in picker was opened; it answers with the path. */
    private void answer(File path) {
        // The launcher must have started PickerActivity for a result; the answer returns its
        // intent with RESULT_OK and the chosen path in the extra path.
        ShadowActivity.IntentForResult picker = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(launcher).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("path", path.getAbsolutePath()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File copy(String resource, File to) throws Exception {
        to.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            // Resources ending in .gz are decompressed on the way, so to holds the plain file.
            Files.copy(resource.endsWith(".gz") ? new GZIPInputStream(in) : in, to.toPath());
        }
        return to;
    }

    private String choice(String key) {
        // Reads the choices store; a key never set reads as the empty string.
        return State.get(app, "choices", key, "");
    }

    @Test
    public void aZipIsUnpackedAndTheArchiveMayBeDeletedAfterwards() throws Exception {
        // The archive sits under Download on the fake sdcard, where the picker's answer points.
        File zip = copy("/org/evnerix/port/game.zip", new File(sdcard, "Download/game.zip"));
        open();
        tap("ZIP archive…");
        answer(zip);
        waitFor(() -> shows("Install the game's files?"));
        tap("Unpack");
        // The job is under way in the files section, and the service shows it.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Work.WorkService.class.getName(), service.getComponent().getClassName());
        // Once the unpack ends the launcher offers to delete the archive; Delete removes the
        // picked file itself.
        waitFor(() -> shows("Delete the archive game.zip"));
        tap("Delete");
        assertFalse(zip.exists());
        File game = new File(sdcard, "TheVoid");
        assertTrue(new File(game, "data/sample.dat").isFile());
        // The unpack went to TheVoid on sdcard, which is now the chosen folder of the void
        // distribution's game part.
        assertEquals(game.getAbsolutePath(), choice("part.void.game"));
        assertTrue(shows("Ready to play"));
    }

    /**
     * A ZIP with one stored entry of 1 GB: a sparse file, so that the unpacking lasts while
     * nearly nothing is on the disk.
     */
    private File large() throws Exception {
        File zip = new File(sdcard, "Download/large.zip");
        zip.getParentFile().mkdirs();
        // size is 1 GiB and the buffer 1 MiB, so 1024 updates give the CRC-32 of 1 GiB of zeros
        // without any of them being written.
        int size = 1 << 30;
        CRC32 crc = new CRC32();
        byte[] zeros = new byte[1 << 20];
        for (int i = 0; i < size / zeros.length; i++) {
            crc.update(zeros);
        }
        String[] names = { "game/bin/win32/Game.exe", "game/data/info.xml", "game/data/large.dat" };
        // A null content marks the large entry, whose data is left as a gap in the file.
        byte[][] contents = { "MZ".getBytes(StandardCharsets.US_ASCII),
                "<info/>".getBytes(StandardCharsets.US_ASCII), null };
        // Central directory headers collect in memory while the local entries are written, and are
        // appended after the last entry.
        ByteBuffer central = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        try (RandomAccessFile out = new RandomAccessFile(zip, "rw")) {
            for (int i = 0; i < names.length; i++) {
                long offset = out.getFilePointer();
                long length = contents[i] != null ? contents[i].length : size;
                // The precomputed zero CRC is the default; a small entry replaces it with the CRC
                // of its own bytes.
                long sum = crc.getValue();
                if (contents[i] != null) {
                    CRC32 own = new CRC32();
                    own.update(contents[i]);
                    sum = own.getValue();
                }
                byte[] name = names[i].getBytes(StandardCharsets.US_ASCII);
                ByteBuffer local = ByteBuffer.allocate(30 + name.length).order(ByteOrder.LITTLE_ENDIAN);
                // A ZIP local file header: signature, version needed 10, no flags, method 0 for
                // stored, zero time and date, CRC, equal compressed and uncompressed sizes, name
                // length, no extra field, then the name.
                local.putInt(0x04034b50).putShort((short) 10).putShort((short) 0).putShort((short) 0)
                        .putInt(0).putInt((int) sum).putInt((int) length).putInt((int) length)
                        .putShort((short) name.length).putShort((short) 0).put(name);
                out.write(local.array());
                if (contents[i] != null) {
                    out.write(contents[i]);
                } else {
                    // Seeking past the data leaves an unwritten hole of length bytes, while the
                    // headers still state that size.
                    out.seek(out.getFilePointer() + length);
                }
                // The matching central directory header repeats version, CRC and sizes and records
                // the offset of the local header, so a reader can find the entry.
                central.putInt(0x02014b50).putShort((short) 10).putShort((short) 10)
                        .putShort((short) 0).putShort((short) 0).putInt(0).putInt((int) sum)
                        .putInt((int) length).putInt((int) length).putShort((short) name.length)
                        .putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                        .putInt(0).putInt((int) offset).put(name);
            }
            long start = out.getFilePointer();
            int length = central.position();
            // End of central directory record: disk numbers 0, three entries on this disk and in
            // total, the directory's length and start offset, and no comment.
            central.putInt(0x06054b50).putShort((short) 0).putShort((short) 0)
                    .putShort((short) names.length).putShort((short) names.length)
                    .putInt(length).putInt((int) start).putShort((short) 0);
            // Only the filled part of the 4096-byte buffer is written, so the file ends with that
            // record.
            out.write(central.array(), 0, central.position());
        }
        return zip;
    }

    @Test
    public void anUnpackingStoppedMidwayLeavesNothingBehind() throws Exception {
        File zip = large();
        open();
        tap("ZIP archive…");
        answer(zip);
        waitFor(() -> shows("Install the game's files?"));
        tap("Unpack");
        // Waiting for the progress header makes sure the job is under way before Stop is tapped.
        waitFor(() -> shows("UNPACKING THE ARCHIVE"));
        tap("Stop");
        tap("Stop");
        waitFor(() -> shows("Stopped"));
        // After the stop, no TheVoid folder is left, the archive remains, and no folder is
        // recorded for the void game part.
        assertFalse(new File(sdcard, "TheVoid").exists());
        assertTrue(zip.exists());
        assertEquals("", choice("part.void.game"));
    }

    @Test
    public void whatAnInterruptedImportLeftIsRemovedAtTheNextStart() throws Exception {
        // As a process that ended while unpacking into a folder it made leaves it.
        File target = new File(sdcard, "Games/TheVoid");
        // A TEMP folder holding data plus the CREATED marker, with importing pointing at the
        // target, is what the launcher cleans up at start: it deletes the target and clears
        // importing.
        assertTrue(new File(target, Install.TEMP + "/data").mkdirs());
        assertTrue(new File(target, Install.CREATED).createNewFile());
        State.put(app, "choices", "importing", target.getAbsolutePath());
        open();
        waitFor(() -> shows("The last installation was interrupted"));
        assertFalse(target.exists());
        assertEquals("", choice("importing"));
    }

    /**
     * A ZIP of a game below root whose data/info.xml names the title: Game.exe, info.xml and
     * data/packed.vfs, the first entries, as many as stored says, stored and the others compressed.
     */
    private File zip(String name, String root, String title, int stored) throws Exception {
        File file = new File(sdcard, "Download/" + name);
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            String[] paths = { "bin/win32/Game.exe", "data/info.xml", "data/packed.vfs" };
            // The contents are the two letters MZ, an info.xml with the given EngTitle, and 4000
            // bytes of repeated text for packed.vfs.
            String[] texts = { "MZ", "<Info EngTitle=\"" + title + "\" Version=\"1.1\" />", "LP2C".repeat(1000) };
            for (int i = 0; i < paths.length; i++) {
                byte[] data = texts[i].getBytes(StandardCharsets.US_ASCII);
                ZipEntry entry = new ZipEntry(root + paths[i]);
                // A STORED entry needs its size and CRC set before putNextEntry, since
                // ZipOutputStream writes them into the local header; the other entries are
                // deflated by default.
                if (i < stored) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(data);
            }
        }
        return file;
    }

    @Test
    public void aTensionZipLandsInTensionsFolderBesideTheVoid() throws Exception {
        // The archive's root is Tension 1.1/ with the first two entries stored, and TheVoid on
        // sdcard already holds the files the void distribution needs before the screen opens.
        File zip = zip("tension.zip", "Tension 1.1/", "Tension", 2);
        File theVoid = new File(sdcard, "TheVoid");
        Files.createDirectories(new File(theVoid, "bin/win32").toPath());
        Files.createDirectories(new File(theVoid, "data").toPath());
        Files.write(new File(theVoid, "bin/win32/Game.exe").toPath(), new byte[] { 'M', 'Z' });
        Files.write(new File(theVoid, "data/info.xml").toPath(), "<info/>".getBytes(StandardCharsets.UTF_8));
        open();
        // The Void is ready, so its files section is folded.
        tap("▸ GAME FILES");
        tap("ZIP archive…");
        answer(zip);
        waitFor(() -> shows("Install the game's files?"));
        assertTrue(shows("Tension: "));
        tap("Unpack");
        // Work.current being null ensures the job has ended, not only that the prompt is showing.
        waitFor(() -> Work.current == null && shows("Delete the archive tension.zip"));
        File tension = new File(sdcard, "Tension");
        assertEquals(4000, new File(tension, "data/packed.vfs").length());
        // TheVoid's info.xml is unchanged, so the tension archive did not unpack into the void
        // folder.
        assertEquals("<info/>", new String(Files.readAllBytes(new File(theVoid, "data/info.xml").toPath()),
                StandardCharsets.UTF_8));
        assertEquals(tension.getAbsolutePath(), choice("part.tension.game"));
        assertEquals(theVoid.getAbsolutePath(), choice("part.void.game"));
    }

    /** Picks the ZIP through "ZIP archive…" and uses it without unpacking, until it is ready. */
    private void mount(File zip) {
        open();
        tap("ZIP archive…");
        answer(zip);
        waitFor(() -> shows("Use without unpacking"));
        tap("Use without unpacking");
        waitFor(() -> Work.current == null && shows("Ready to play"));
    }

    @Test
    public void aMountedArchiveIsUsedWithoutUnpackingAndPlayed() throws Exception {
        // Two entries are stored and packed.vfs is deflated.
        File zip = zip("void.zip", "The Void/", "The Void", 2);
        mount(zip);
        Spec spec = Spec.get(app);
        Spec.Distribution theVoid = spec.distribution("void");
        // The mount index for the void game part is a file in State's folder.
        File index = new File(State.folder(app), "mount-void-game.zmi");
        assertTrue(index.isFile());
        // Only the compressed entries are in the sidecar, which is the part's folder now.
        File sidecar = Install.folder(app, spec, theVoid, theVoid.part("game"));
        assertTrue(new File(sidecar, "data/packed.vfs").isFile());
        assertFalse(new File(sidecar, "data/info.xml").exists());
        assertFalse(new File(sdcard, "TheVoid").exists());

        tap("Play");
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The intent carries the index under MOUNT plus the part name, and the archive's path
        // under MOUNT plus game.archive.
        assertEquals(index.getAbsolutePath(), intent.getStringExtra(Launch.MOUNT + "game"));
        assertEquals(zip.getAbsolutePath(), intent.getStringExtra(Launch.MOUNT + "game.archive"));
        // The game finds its release through the index, and its engine starts.
        ShadowChoreographer.setPaused(true);
        ActivityController<? extends Activity> game = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // reached set to 1 in void's launch record shows the engine started from the mounted
        // archive.
        waitFor(() -> "1".equals(State.read(app, State.launch("void")).getProperty("reached")));
        assertFalse(game.get().isFinishing());
        game.get().finish();
        game.pause().stop().destroy();
    }

    /** With nothing compressed the mount still has its folder, whose textures are checked. */
    @Test
    public void aMountWithNothingCompressedHasAFolderForTheTextureCheck() throws Exception {
        // With stored set to 3 every entry is stored, so nothing goes to the sidecar.
        File zip = zip("stored.zip", "The Void/", "The Void", 3);
        mount(zip);
        // The textures card's state, once its scan of the part's folder is over.
        waitFor(() -> shows("Original textures") || shows("Texture check failed"));
        assertFalse(shows("Texture check failed"));
    }

    @Test
    public void aChosenFolderIsUsedWhereItIsForTheEditionItHolds() throws Exception {
        // A complete game folder under Games, with an info.xml that names its edition.
        File folder = new File(sdcard, "Games/Tension");
        Files.createDirectories(new File(folder, "bin/win32").toPath());
        Files.createDirectories(new File(folder, "data").toPath());
        Files.write(new File(folder, "bin/win32/Game.exe").toPath(), new byte[] { 'M', 'Z' });
        Files.write(new File(folder, "data/info.xml").toPath(),
                "<Info EngTitle=\"Tension\" />".getBytes(StandardCharsets.UTF_8));
        // The Void is selected and missing: Tension is chosen, selected and ready.
        open();
        tap("Folder…");
        answer(folder);
        waitFor(() -> shows("Ready to play"));
        // The folder is recorded for tension, not void, and its files stay where they are.
        assertEquals(folder.getAbsolutePath(), choice("part.tension.game"));
        assertEquals("", choice("part.void.game"));
        assertTrue(new File(folder, "data/info.xml").isFile());
    }

    @Test
    public void aGogInstallerInstallsTheEditionItHolds() throws Exception {
        // The fixture is stored gzipped and copied decompressed to Download, where the picker's
        // answer points.
        File setup = copy("/gog/setup_tension_single.exe.gz",
                new File(sdcard, "Download/setup_tension_single.exe"));
        open();
        tap("Install from the GOG installer…");
        answer(setup);
        // Before Unpack is offered, the prompt shows an arrow and the target, Tension on sdcard.
        waitFor(() -> shows("→ " + new File(sdcard, "Tension").getPath()));
        tap("Unpack");
        waitFor(() -> Work.current == null && shows("Done"));
        File tension = new File(sdcard, "Tension");
        assertEquals(150000, new File(tension, "data/packed.vfs").length());
        assertEquals(tension.getAbsolutePath(), choice("part.tension.game"));
        // The installer is kept after unpacking.
        assertTrue(setup.isFile());
    }

    @Test
    public void extraFilesOfTheSpecsCategoriesAreRemoved() throws Exception {
        File game = new File(sdcard, "TheVoid");
        // Two files the game needs and three extras, one for each category the dialog lists.
        for (String path : new String[] { "bin/win32/Game.exe", "data/info.xml", "unins000.exe",
                "manual.pdf", "redist/setup.exe" }) {
            new File(game, path).getParentFile().mkdirs();
            Files.write(new File(game, path).toPath(), new byte[1000]);
        }
        open();
        tap("Remove extra game files…");
        // Each category line shows how many files it found.
        waitFor(() -> shows("Uninstaller — 1"));
        assertTrue(shows("Windows redistributables — 1"));
        assertTrue(shows("Manuals and shortcuts — 1"));
        tap("Delete");
        waitFor(() -> Work.current == null && shows("Freed"));
        assertFalse(new File(game, "unins000.exe").exists());
        assertFalse(new File(game, "manual.pdf").exists());
        assertFalse(new File(game, "redist/setup.exe").exists());
        // The game's own executable survives the delete.
        assertTrue(new File(game, "bin/win32/Game.exe").isFile());
    }
}
