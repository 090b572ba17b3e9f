/*
 * Drives the classic launcher under Robolectric as a user would. find locates a visible text in
 * the showing dialog or else the launcher's window, tap clicks it or its list row, pick answers
 * the system picker's request, and await polls while the looper and the launcher's threads run.
 * Each test first builds game folders under Launcher.baseDir(), then opens the launcher and checks
 * files, preferences and shown texts. The GPU is shadowed through GLES20, and its cached probe is
 * cleared around every test so the shadow is what gets probed.
 */
package org.evnerix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.evnerix.port.launcher.Gpu;

/** The classic launcher's jobs, driven as a user drives them: taps on its texts and dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Documents.Linux.class, LauncherTest.AstcGpu.class })
public class LauncherTest {
    // The application whose preferences and services the tests set, and the base folder under
    // which they build games.
    private final Application app = RuntimeEnvironment.getApplication();
    private final File base = Launcher.baseDir();

    /** A stand-in for the GPU, as GLES names it: it reads ASTC and not DXT. */
    @Implements(GLES20.class)
    public static class AstcGpu {
        @Implementation
        protected static String glGetString(int name) {
            // Any other name, such as the vendor or renderer, answers "Test GPU".
            return name == GLES20.GL_EXTENSIONS ? "GL_KHR_texture_compression_astc_ldr" : "Test GPU";
        }
    }

    /** The GPU is probed once a process: each test here is a process of its own. */
    @Before
    @After
    public void newProcess() {
        // Gpu keeps its probe in a static field; setting it back to null makes the next use probe
        // again, through the shadow above.
        ReflectionHelpers.setStaticField(Gpu.class, "gpu", null);
    }

    @Before
    public void storageAllowed() {
        // Both storage permissions are granted up front so the launcher doesn't stop to ask for
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Documents.install();
    }

    // The same minimal game as in the engine tests: "MZ" in bin/win32/Game.exe and an info.xml.
    // write makes the parent folders.
    private File game(String name) throws IOException {
        File game = new File(base, name);
        write(new File(game, "bin/win32/Game.exe"), "MZ");
        write(new File(game, "data/info.xml"), "<Info EngTitle=\"The Void\" Version=\"1.1\" />");
        return game;
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /** The 128-byte header of a 4x4 DXT1 texture, then 8 bytes. */
    private static File dds(File game, String path) throws IOException {
        // 136 bytes: the 128-byte header and one 8-byte block, which is all a 4x4 DXT1 texture
        // holds. After the "DDS " magic come the header size 124, its flags, height 4, width 4,
        // pitch 0, depth 0 and a mipmap count of 1.
        ByteBuffer bytes = ByteBuffer.allocate(136).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put("DDS ".getBytes(StandardCharsets.US_ASCII)).putInt(124).putInt(0x21007)
                .putInt(4).putInt(4).putInt(0).putInt(0).putInt(1);
        // The pixel format starts at offset 76: its size 32, its flags, then the four-character
        // code "DXT1".
        bytes.position(76);
        bytes.putInt(32).putInt(4).put("DXT1".getBytes(StandardCharsets.US_ASCII));
        bytes.position(108);
        // Offset 108 is the caps field; the 8 data bytes after the header stay zero.
        bytes.putInt(0x1000);
        File file = new File(game, path);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), bytes.array()).toFile();
    }

    private static Launcher open() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The extra 200 ms let the launcher's first background work post its results back.
        run(200);
        return launcher;
    }

    /** Lets the main looper and the launcher's threads run for a while. */
    private static void run(long millis) {
        // Each pass moves the looper on 20 ms and sleeps 20 ms of real time so the launcher's
        // threads progress, until the wall clock passes the end.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void await(BooleanSupplier condition) {
        // Polls up to 500 times, each run lasting at least 20 ms, so about 10 seconds. It then
        // asserts once more, so a condition that is never met fails here rather than later.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) run(20);
        assertTrue(condition.getAsBoolean());
    }

    /** The showing dialog's window, else the launcher's. */
    private static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing decides which window is
        // searched.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    private static TextView find(View view, String text) {
        // Invisible views and everything below them are skipped, so a hidden button counts as not
        // shown.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean shown(Activity activity, String text) {
        return find(screen(activity), text) != null;
    }

    /** A finger's tap on the text: the clickable view or the list item holding it takes it. */
    private static void tap(Activity activity, String text) {
        View view = find(screen(activity), text);
        assertNotNull(text, view);
        // Climbs to the nearest clickable ancestor, or stops at a direct child of an AdapterView,
        // since list rows take item clicks rather than plain clicks.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.isClickable()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // The row's position comes from the list itself; the id passed is 0.
            list.performItemClick(view, list.getPositionForView(view), 0);
        }
        // 100 ms let the click's effects reach the screen.
        run(100);
    }

    /** The system's picker, asked by the launcher, answers with this file or folder. */
    private static void pick(Activity activity, File chosen) {
        // The launcher's latest started activity must be a request Documents recognises;
        // Documents.answer builds the result naming the chosen file or folder.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertTrue(Documents.asks(request));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Documents.answer(request, chosen));
        run(100);
    }

    @Test
    public void texturesConvertToEtc2OrAstcStopAndAreDeleted() throws IOException {
        File game = game("game1");
        dds(game, "data/textures/wall.dds");
        dds(game, "data/models/rock.dds");
        // A large sparse texture keeps the first conversion going until it is stopped.
        File big = dds(game, "data/big.dds");
        // Setting the length to 1L << 36, 64 GiB, extends the file without writing its bytes, so
        // its conversion runs long enough to be stopped.
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(1L << 36);
        }
        Launcher launcher = open();
        // With the shadowed GPU the launcher is expected to recommend converting the DXT1 files.
        await(() -> shown(launcher, "Conversion recommended"));
        tap(launcher, "▸ TEXTURES");
        // Each button asks first; its question's answer has the button's text.
        tap(launcher, "Convert to ETC2 (faster)");
        tap(launcher, "Convert to ETC2 (faster)");
        // The progress panel and its Stop show while the job runs.
        await(() -> shown(launcher, "Stop"));
        // Stop also asks first, so it is tapped twice.
        tap(launcher, "Stop");
        tap(launcher, "Stop");
        await(() -> shown(launcher, "Conversion stopped; nothing of it is left"));
        // A stopped conversion leaves no cache folder behind.
        assertFalse(new File(game, "cache/textures").exists());
        // Removing the large file lets the next conversion finish.
        assertTrue(big.delete());

        tap(launcher, "Convert to ASTC (better quality)");
        tap(launcher, "Convert to ASTC (better quality)");
        await(() -> shown(launcher, "Converted to ASTC"));
        // Converted files keep their path within the game under cache/textures/astc, with .dds
        // replaced by .ktx.
        assertTrue(new File(game, "cache/textures/astc/data/textures/wall.ktx").isFile());
        tap(launcher, "Convert to ETC2 (faster)");
        tap(launcher, "Convert to ETC2 (faster)");
        await(() -> shown(launcher, "Converted to ETC2"));
        // The ETC2 button is hidden once ETC2 is the current format, and find skips hidden views.
        assertFalse(shown(launcher, "Convert to ETC2 (faster)"));

        tap(launcher, "Delete the converted textures");
        tap(launcher, "Delete");
        await(() -> shown(launcher, "Original textures"));
        assertTrue(shown(launcher, "The converted textures are deleted"));
        // Deleting removes the whole cache/textures folder.
        assertFalse(new File(game, "cache/textures").exists());
    }

    @Test
    public void playOpensTheGameOnlyWithItsLibraryImagesAndFolder() throws IOException {
        File game = game("game1");
        // Release supplies the label named in the library error and the images folder, relative to
        // the base folder.
        GameActivity.Release release = new GameActivity.Release(game);
        Launcher launcher = open();
        tap(launcher, "Play");
        // The first Play stops because the engine library is not in the app's native library
        // folder; the error names the release.
        assertTrue(shown(launcher, Launcher.fmt(Launcher.E_LIBRARY, release.label())));

        // The package manager's place for the engine, as installed.
        app.getApplicationInfo().nativeLibraryDir = new File(
                System.getProperty("java.library.path").split(File.pathSeparator)[0]).getAbsolutePath();
        tap(launcher, "Play");
        // The images folder, still without Game.exe, stops the second Play.
        assertTrue(shown(launcher, Launcher.fmt(Launcher.E_IMAGES, release.images)));

        // A Game.exe in that folder lets the third Play start GameActivity with the game's
        // absolute path and finish the launcher.
        write(new File(base, release.images + "/Game.exe"), "MZ");
        tap(launcher, "Play");
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(game.getAbsolutePath(), next.getStringExtra(Launcher.EXTRA_GAME));
        assertTrue(launcher.isFinishing());

        // A folder that lost the game since it was chosen is dropped.
        Launcher again = open();
        // Game.exe is deleted after the launcher opens, so the folder is checked again when Play
        // is tapped.
        assertTrue(new File(game, "bin/win32/Game.exe").delete());
        tap(again, "Play");
        assertTrue(shown(again, Launcher.text(Launcher.E_FOLDER)));
        assertFalse(shown(again, "Play"));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aCopyIsChosenFromTheList() throws IOException {
        game("game1");
        File second = game("game2");
        Launcher launcher = open();
        // Opening the GAME section shows the list of copies under the heading checked here, each
        // listed by its path.
        tap(launcher, "▸ GAME");
        assertTrue(shown(launcher, "On this phone"));

        tap(launcher, second.getPath());

        // The choice is stored as the full path under "game" in the launcher's preferences, and
        // chosenGame reads it back.
        assertEquals(second.getPath(), launcher.getSharedPreferences(Launcher.PREFS,
                Context.MODE_PRIVATE).getString("game", null));
        assertEquals(second, Launcher.chosenGame(launcher, null));
    }

    @Test
    public void skipIntroIsPinnedInTheGameSettings() throws IOException {
        // A CRLF settings file pinning PortSkipIntro to 1.
        File settings = write(new File(game("game1"), "userdata/overrides/settings.xml"),
                "<Settings>\r\n  <prop name=\"PortSkipIntro\" value=\"1\" />\r\n</Settings>\r\n");
        Launcher launcher = open();

        // The game's pinned value wins over the launcher's own: the toggle starts on.
        tap(launcher, Settings.text(2));
        // The first tap on the skip-intro toggle turns it off, writing 0 to the game's file and to
        // the launcher's settings.
        assertEquals("0", Profile.prop(GameActivity.Release.read(settings), "PortSkipIntro"));
        assertFalse(new Settings(launcher).skipIntro);
        // A second tap puts 1 back in both.
        tap(launcher, Settings.text(2));
        assertEquals("1", Profile.prop(GameActivity.Release.read(settings), "PortSkipIntro"));
        assertTrue(new Settings(launcher).skipIntro);
    }

    @Test
    public void memoryLimitAndFrameRateLimitAreKeptForTheGame() throws IOException {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 6L << 30 is 6 GiB of total memory.
        memory.totalMem = 6L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        Display.Mode current = app.getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY).getMode();
        int id = 10;
        Display.Mode[] modes = new Display.Mode[4];
        // Four modes at the current resolution: ids 10 to 13 at 120, 90, 30 and 24 Hz, with id++
        // numbering them as the array fills.
        for (float rate : new float[] { 120, 90, 30, 24 }) {
            modes[id - 10] = new Display.Mode(id++, current.getPhysicalWidth(),
                    current.getPhysicalHeight(), rate);
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        game("game1");
        Launcher launcher = open();

        // On by default with 6 GiB of memory.
        assertTrue(Launcher.largeAddressAware(launcher));
        // Tapping the toggle by its label turns the larger limit off.
        tap(launcher, "Game memory limit up to 4 GB");
        assertFalse(Launcher.largeAddressAware(launcher));

        // The display's own rates below its highest, none under 30.
        tap(launcher, "Frame rate limit");
        // The frame rate choices open as an AlertDialog's list.
        ListView rates = (ListView) ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, rates.getCount());
        // The first entry means no limit and shows the display's highest rate, 120 Hz. The 24 Hz
        // mode gives no entry, so "30 FPS" is the last of four.
        assertEquals("None (120 Hz)", rates.getItemAtPosition(0).toString());
        assertEquals("30 FPS", rates.getItemAtPosition(3).toString());
        // The chosen limit is kept as 60 in the launcher's settings and shown as the setting's
        // value.
        tap(launcher, "60 FPS");
        assertEquals(60, new Settings(launcher).fpsLimit);
        assertTrue(shown(launcher, "60 FPS"));
    }

    @Test
    public void extraFilesArePreviewedAndDeleted() throws IOException {
        File game = game("game1");
        File manual = write(new File(game, "Manual/guide.pdf"), "%PDF");
        File readme = write(new File(game, "readme.txt"), "The Void");
        Launcher launcher = open();
        // The label joins T_CLEAN and the extras' size: "%PDF" is 4 bytes and "The Void" is 8, so
        // 12.
        String button = Launcher.text(Launcher.T_CLEAN) + "  ·  " + Launcher.size(12);
        await(() -> shown(launcher, button));

        tap(launcher, button);
        await(() -> find(screen(launcher), "Delete") != null);
        tap(launcher, "Delete");

        await(() -> shown(launcher, Launcher.fmt(Launcher.T_CLEAN_DONE, Launcher.size(12))));
        assertFalse(manual.exists());
        assertFalse(readme.exists());
        // The game's own files stay, so Unpacker still sees the folder as a game root.
        assertTrue(Unpacker.isRoot(game) && Unpacker.isVoid(game));
        // With nothing left to clean, the button is hidden.
        assertFalse(shown(launcher, button));
    }

    @Test
    public void aZipIsUnpackedThroughThePickersAndTheArchiveDeleted() throws IOException {
        // game.zip is a test resource, copied into the Download folder of the test's external
        // storage.
        File zip = new File(Environment.getExternalStorageDirectory(), "Download/game.zip");
        zip.getParentFile().mkdirs();
        try (InputStream in = LauncherTest.class.getResourceAsStream("game.zip")) {
            Files.copy(in, zip.toPath());
        }
        File target = new File(Environment.getExternalStorageDirectory(), "Games");
        target.mkdirs();
        Launcher launcher = open();
        tap(launcher, "▸ GAME");

        tap(launcher, "ZIP archive…");
        pick(launcher, zip);
        // Once the archive is picked, the launcher asks for a target folder.
        await(() -> shown(launcher, "Choose a folder"));
        tap(launcher, "Choose a folder");
        pick(launcher, target);
        tap(launcher, "Unpack");
        // The deletion question names the target's path, the archive's name and its size;
        // zip.length() is read while the archive still exists.
        await(() -> shown(launcher, Launcher.fmt(Launcher.T_DELETE_ASK, target.getPath(),
                "game.zip", Launcher.size(zip.length()))));
        tap(launcher, "Delete");

        assertFalse(zip.exists());
        assertTrue(shown(launcher, "The archive is deleted"));
        assertTrue(new File(target, "bin/win32/Game.exe").isFile());
        // The unpacked folder becomes the chosen game.
        assertEquals(target, Launcher.chosenGame(launcher, null));
    }

    @Test
    public void anInterruptedUnpackingIsRemovedWithTheFolderItMade() throws IOException {
        SharedPreferences prefs = app.getSharedPreferences(Launcher.PREFS, Context.MODE_PRIVATE);
        File made = new File(base, "TheVoid-2");
        write(new File(made, ".unpacking/data/info.xml"), "<Info />");
        // The preferences record an unpacking into made and that the launcher created made itself;
        // apply makes the values readable at once.
        prefs.edit().putString("unpacking", made.getPath()).putBoolean("unpackingCreated", true).apply();
        Launcher launcher = open();
        // Opening the launcher removes the folder it created, together with its .unpacking
        // content, shows T_INTERRUPTED and clears the record.
        assertFalse(made.exists());
        assertTrue(shown(launcher, Launcher.text(Launcher.T_INTERRUPTED)));
        assertNull(prefs.getString("unpacking", null));

        // An empty folder the user chose stays.
        File chosen = new File(base, "mine");
        write(new File(chosen, ".unpacking/data/info.xml"), "<Info />");
        // With unpackingCreated false the folder is the user's, so only its .unpacking folder is
        // removed.
        prefs.edit().putString("unpacking", chosen.getPath()).putBoolean("unpackingCreated", false).apply();
        open();
        assertTrue(chosen.isDirectory());
        assertFalse(new File(chosen, ".unpacking").exists());
    }
}
