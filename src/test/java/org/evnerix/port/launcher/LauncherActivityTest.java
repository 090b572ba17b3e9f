/*
 * Drives the launcher screen in Robolectric the way a user would. Each test lays out both
 * editions' folders on a temporary external storage and starts LauncherActivity. It then finds
 * views by text or tag, taps them and waits, and checks the choices stored in State, the intents
 * started and the files written. The helpers share one pattern: run moves the main looper's clock
 * forward while real time passes for the launcher's own threads, and waitFor, tap and gone poll
 * the dialog in front, or else the activity. Static state touched by the tests (Work.current, the
 * Gpu cache, Texts) is cleared after each test.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.evnerix.port.RestartActivity;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** The launcher's jobs as a user does them on its screen, with both editions' files in place. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so files written
     * by one test never reach the next.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File sdcard;
    /**
     * Set by launcher(). Tests use it to take the activity through later lifecycle steps (pause,
     * stop, resume) or to read the current activity.
     */
    private ActivityController<LauncherActivity> controller;

    @Before
    public void phone() throws IOException {
        sdcard = folder.newFolder("sdcard");
        // Both the storage root and the list of external dirs point at the test folder, so paths
        // built from either land under sdcard.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.addExternalDir(sdcard.getPath());
        // Each edition gets an executable and an info.xml whose EngTitle is the name it shows.
        // "MZ" is the two-byte signature that opens a Windows executable.
        write("TheVoid/bin/win32/Game.exe", "MZ");
        write("TheVoid/data/info.xml", "<Info EngTitle=\"The Void\" />");
        write("Tension/bin/win32/Game.exe", "MZ");
        write("Tension/data/info.xml", "<Info EngTitle=\"Tension\" />");
        // No automatic update check; the check itself is UpdatesTest's.
        State.put(app, "choices", "updates.auto", "0");
    }

    @After
    public void statics() throws ReflectiveOperationException {
        // Statics outlive a test, so the running job, the cached GPU and the text tables are reset
        // and the next test starts without them.
        Work.current = null;
        gpu(null);
        Texts.reset();
    }

    private void write(String path, String text) throws IOException {
        File file = new File(sdcard, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The GPU the launcher's probe finds, put in its cache: Robolectric has none. */
    private static void gpu(Gpu gpu) throws ReflectiveOperationException {
        // The cache is a private static field, so reflection writes it. Passing null empties it.
        Field cache = Gpu.class.getDeclaredField("gpu");
        cache.setAccessible(true);
        cache.set(null, gpu);
    }

    /** An Adreno with Vulkan 1.1 that reads ETC2 and ASTC, not DXT. */
    private void adreno() throws ReflectiveOperationException {
        Gpu adreno = new Gpu();
        // The chained assignment sets both probed and astc to true.
        adreno.probed = adreno.astc = true;
        adreno.renderer = "Adreno (TM) 640";
        adreno.vendor = "Qualcomm";
        gpu(adreno);
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        // Vulkan packs its version with the major shifted left 22 bits and the minor 12 bits:
        // 1<<22 | 1<<12 = 0x400000 + 0x1000 = 0x401000, which is 1.1.
        vulkan.version = 0x401000;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(vulkan);
    }

    /** An 8x8 DXT1 texture of The Void. */
    private void texture() throws IOException {
        // 136 bytes: the 4-byte magic, the 124-byte header it declares and 8 more bytes left zero.
        // Little-endian, as DDS stores its integers. After the size and flags come height 8, width
        // 8, pitch 0, depth 0 and mipmap count 1.
        ByteBuffer dds = ByteBuffer.allocate(136).order(ByteOrder.LITTLE_ENDIAN);
        dds.put("DDS ".getBytes(StandardCharsets.US_ASCII)).putInt(124).putInt(0x21007)
                .putInt(8).putInt(8).putInt(0).putInt(0).putInt(1);
        // Byte 76 is the 4-byte magic plus 72 bytes into the header, where the pixel format
        // begins: its size 32, its flags, then the four-character code DXT1 naming the
        // compression.
        dds.position(76);
        dds.putInt(32).putInt(4).put("DXT1".getBytes(StandardCharsets.US_ASCII));
        File file = new File(sdcard, "TheVoid/data/textures/wall.dds");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), dds.array());
    }

    private LauncherActivity launcher(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when this returns.
        controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        return controller.get();
    }

    private static View root(Activity activity) {
        // A dialog draws in its own window, so while the latest one is showing its views are
        // searched instead of the activity's. A dismissed dialog falls back to the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** The first view showing the text, or with it in its text when part is true. */
    private static View find(View view, String text, boolean part) {
        // Returning here skips the whole subtree, so nothing inside a hidden view is ever found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        // With part true, "Tension has its own card" matches the text "Tension"; with part false
        // only the exact string matches.
        if (shown != null && (part ? shown.contains(text) : shown.equals(text))) {
            return view;
        }
        // Depth-first: for a view that is not a group the loop condition fails at once, and the
        // first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, part);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the main looper and the launcher's threads run a while. */
    private static void run(long millis) throws InterruptedException {
        // Each pass moves the looper's clock 50 ms, so delayed posts come due, and sleeps 20 ms of
        // real time. Example: run(100) makes 5 passes, which is 250 ms of looper time and about
        // 100 ms real.
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Waits until a view shows the text (in the dialog in front, if any) or a part of it. */
    private static View waitFor(Activity activity, String text) throws InterruptedException {
        // 250 tries, each a single 20 ms pass, give the launcher about 5 s of real time before the
        // assertion fails.
        for (int i = 0; i < 250; i++) {
            View found = find(root(activity), text, true);
            if (found != null) {
                return found;
            }
            run(20);
        }
        throw new AssertionError("not on the screen: " + text);
    }

    private static void gone(Activity activity, String text) throws InterruptedException {
        // Absence cannot be polled for, so the screen gets 300 ms (15 passes) to drop the text
        // before the check.
        run(300);
        assertNull(text, find(root(activity), text, true));
    }

    /**
     * Taps the text where a finger would: on the nearest clickable view, once it is enabled. The
     * launcher's buttons, rows and headings also carry their text as their tag.
     */
    private static void tap(Activity activity, String text) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            // A tagged view wins. The exact visible text is searched only when no tag matches.
            View view = root(activity).findViewWithTag(text);
            if (view == null) {
                view = find(root(activity), text, false);
            }
            // Text often sits in a label inside a clickable row, so the search climbs to the
            // nearest clickable ancestor. Past the root the parent is not a View, which gives
            // null.
            while (view != null && !view.isClickable()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            // A view that is missing or disabled is retried, up to the same 250 passes as waitFor.
            // After a click, 100 ms are run so that its effects show.
            if (view != null && view.isEnabled()) {
                view.performClick();
                run(100);
                return;
            }
            run(20);
        }
        throw new AssertionError("cannot tap: " + text);
    }

    /** Taps an item of the list in the dialog in front. */
    private static void item(String text) throws InterruptedException {
        // Only the latest alert dialog is read. String.valueOf turns each adapter item into the
        // string compared, so an item matches only if it prints as its label.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                run(100);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    @Test
    public void aCardChoosesTheEditionWhoseIntroIsToggled() throws Exception {
        // Tapping the Tension card makes it the current edition. The intro toggle then stores
        // under intro.tension and leaves intro.void unset, read back as the default "".
        LauncherActivity launcher = launcher(new Intent());
        // Waiting for text 2 lets the screen finish loading before the first tap.
        waitFor(launcher, Texts.t(app, 2));
        tap(launcher, "Tension");
        tap(launcher, Texts.t(app, 73));
        assertEquals("1", State.get(app, "choices", "intro.tension", ""));
        assertEquals("", State.get(app, "choices", "intro.void", ""));
    }

    @Test
    public void aLongChoiceIsMadeInItsDialog() throws Exception {
        LauncherActivity launcher = launcher(new Intent());
        tap(launcher, "Frame rate limit");
        item("60 FPS");
        assertEquals("60", State.get(app, "choices", "option.fps_limit", ""));
        // The row then shows the chosen label instead of the old one.
        waitFor(launcher, "60 FPS");
    }

    /** The extras under the names GameActivity reads; the launcher closes once the game shows. */
    @Test
    public void playStartsTheGameWithTheChoices() throws Exception {
        // Choices stored before the launcher starts. Traced to the extras: intro.void "1" gives
        // SKIP_INTRO true, and option.fps_limit "60" gives the extra OPTION + "fps_limit".
        State.put(app, "choices", "intro.void", "1");
        State.put(app, "choices", "option.fps_limit", "60");
        LauncherActivity launcher = launcher(new Intent());
        waitFor(launcher, Texts.t(app, 2));
        tap(launcher, Texts.t(app, 0));

        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals("org.evnerix.port.GameActivity", game.getComponent().getClassName());
        assertEquals("void", game.getStringExtra("launcher.distribution"));
        assertEquals(new File(sdcard, "TheVoid").getPath(), game.getStringExtra("game"));
        assertTrue(game.getBooleanExtra(Launch.SKIP_INTRO, false));
        assertEquals("60", game.getStringExtra(Launch.OPTION + "fps_limit"));
        // This test puts no GPU in the cache, and the renderer is expected to be gles.
        assertEquals("gles", game.getStringExtra(Launch.RENDERER));
        assertEquals("void", State.get(app, "choices", "last", ""));
        // Leaving the screen after the game starts must finish the launcher.
        controller.pause().stop();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void resumeBringsTheRunningGameBack() throws Exception {
        // A running task whose base activity is GameActivity, and the only task the activity
        // manager reports.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(app, "org.evnerix.port.GameActivity");
        info.isRunning = true;
        ((ShadowAppTask) Shadow.extract(task)).setTaskInfo(info);
        shadowOf(app.getSystemService(ActivityManager.class))
                .setAppTasks(Collections.singletonList(task));

        LauncherActivity launcher = launcher(new Intent());
        tap(launcher, Texts.t(app, 1));
        assertTrue(((ShadowAppTask) Shadow.extract(task)).hasMovedToFront());
        // No activity was started: the existing task was brought forward instead of a new game
        // being launched.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void theTurnipRendererRunsTheDriverChosenFromAZip() throws Exception {
        adreno();
        File zip = folder.newFile("turnip.zip");
        // The zip holds meta.json, whose name is the label checked later, and the driver library.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            out.write("{\"name\": \"Turnip 25\"}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("libvulkan_freedreno.so"));
            out.write("driver".getBytes(StandardCharsets.UTF_8));
        }
        LauncherActivity launcher = launcher(new Intent());
        tap(launcher, "Vulkan (Turnip)");
        // The renderer choice is stored per edition, here under renderer.void.
        assertEquals("turnip", State.get(app, "choices", "renderer.void", ""));

        tap(launcher, Texts.t(app, 157));
        // The picker is started for a result, and the test answers as a picker would, with the
        // zip's path in the extra "path".
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("path", zip.getPath()));
        // The label shown takes its name from the zip's meta.json.
        waitFor(launcher, Texts.fmt(app, 155, "Turnip 25"));
        tap(launcher, Texts.t(app, 0));
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals("turnip", game.getStringExtra(Launch.RENDERER));
        // The game receives the path of the driver file that TurnipDriver.chosen reports.
        assertEquals(TurnipDriver.chosen(app).getPath(), game.getStringExtra(Launch.TURNIP));

        // A new launcher reads the saved choice. Tapping text 158 clears it: the label then
        // carries text 156 and chosen returns null.
        LauncherActivity again = launcher(new Intent());
        tap(again, Texts.t(app, 158));
        waitFor(again, Texts.fmt(app, 155, Texts.t(app, 156)));
        assertNull(TurnipDriver.chosen(app));
    }

    @Test
    public void texturesAreConvertedAndTheConversionUndone() throws Exception {
        // The adreno GPU and the DXT1 texture are the case the ETC2 conversion row is offered for.
        adreno();
        texture();
        File copies = new File(sdcard, "TheVoid/cache/textures/etc2");
        LauncherActivity launcher = launcher(new Intent());
        tap(launcher, Texts.t(app, 98));
        tap(launcher, Texts.fmt(app, 100, "ETC2"));
        waitFor(launcher, Texts.t(app, 101));
        // The converted copies land in TheVoid/cache/textures/etc2 together with an index.txt.
        assertTrue(new File(copies, "index.txt").isFile());

        tap(launcher, Texts.t(app, 101));
        waitFor(launcher, Texts.fmt(app, 100, "ETC2"));
        // Undoing the conversion removes the whole etc2 folder, not only its index.
        assertFalse(copies.exists());
    }

    /** The first job explains and asks once; it starts whatever the answer. */
    @Test
    public void theFirstJobAsksForNotifications() throws Exception {
        PermissionInfo notifications = new PermissionInfo();
        notifications.name = Manifest.permission.POST_NOTIFICATIONS;
        // The permission is added to the package manager's known permissions before the launcher
        // starts.
        shadowOf(app.getPackageManager()).addPermissionInfo(notifications);
        adreno();
        texture();
        LauncherActivity launcher = launcher(new Intent());
        tap(launcher, Texts.t(app, 98));
        tap(launcher, Texts.fmt(app, 100, "ETC2"));
        // Text 125 appears before the job starts, and its positive button leads to the system
        // request.
        waitFor(launcher, Texts.t(app, 125));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        run(100);
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // While the answer is pending, no job is running.
        assertNull(Work.current);

        // The result is delivered by hand, since Robolectric shows no system prompt. Even a denial
        // starts the job, and asked.notifications records that the question was asked.
        launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertNotNull(Work.current);
        waitFor(launcher, Texts.t(app, 101));
        assertEquals("1", State.get(app, "choices", "asked.notifications", ""));
    }

    @Test
    public void theUpdateCardOffersTheReleaseUntilSkipped() throws Exception {
        // Writes a release straight into the updates store, so the card appears without a check
        // being run here.
        State.update(app, "updates", p -> {
            p.setProperty("versionName", "1.1");
            p.setProperty("versionCode", "2");
            p.setProperty("apkUrl", "http://localhost/TheVoid-1.1.apk");
            p.setProperty("size", "3000000");
            p.setProperty("notes", "## New\n**Tension** has its own card");
        });
        LauncherActivity launcher = launcher(new Intent());
        waitFor(launcher, Texts.fmt(app, 90, "1.1", Updates.installedName(app)));
        tap(launcher, Texts.t(app, 92));
        // The notes are Markdown. The search text has no ** markers, so it matches only if the
        // bold is shown as formatting rather than as raw marks.
        waitFor(launcher, "Tension has its own card");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The download button's label joins text 91 and the size formatted from 3000000 bytes with
        // " · ". Tapping it opens apkUrl.
        tap(launcher, Texts.t(app, 91) + " · " + Texts.size(app, 3000000));
        assertEquals("http://localhost/TheVoid-1.1.apk",
                shadowOf(launcher).getNextStartedActivity().getDataString());

        tap(launcher, Texts.t(app, 93));
        // After the skip the card is gone, and Updates.available returns null.
        gone(launcher, Texts.fmt(app, 90, "1.1", Updates.installedName(app)));
        assertNull(Updates.available(app));
    }

    @Test
    public void aboutOpensTheSourceShowsLicencesAndCopiesTheReport() throws Exception {
        LauncherActivity launcher = launcher(new Intent());
        tap(launcher, Texts.t(app, 82));
        // The source button opens Spec's githubUrl with an empty argument.
        assertEquals(Spec.get(app).githubUrl(""),
                shadowOf(launcher).getNextStartedActivity().getDataString());

        tap(launcher, Texts.t(app, 168));
        waitFor(launcher, Texts.t(app, 169));
        // The report is copied to the clipboard. Its game line uses the EngTitle from TheVoid's
        // info.xml.
        String report = String.valueOf(app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText());
        assertTrue(report, report.contains("Game: The Void"));

        tap(launcher, Texts.t(app, 84));
        item("XZ for Java");
        waitFor(launcher, "Permission to use, copy, modify");
        // The licence text is dismissed before the list is opened again for the second entry.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tap(launcher, Texts.t(app, 84));
        item("Apache Commons");
        waitFor(launcher, "Apache License");
    }

    @Test
    public void aLanguageChoiceBuildsTheScreenAgainInIt() throws Exception {
        LauncherActivity launcher = launcher(new Intent());
        // The language row's label is text 85, ": " and text 86 joined.
        tap(launcher, Texts.t(app, 85) + ": " + Texts.t(app, 86));
        item("Deutsch");
        assertEquals("de", State.get(app, "choices", "language", ""));
        // The activity is read again from the controller. "Spielen" and "Sprache: DE" show that
        // the screen is now in German.
        waitFor(controller.get(), "Spielen");
        waitFor(controller.get(), "Sprache: DE");
    }

    /** RestartActivity ends its own process (":restart"), here the test's: the exit is refused. */
    @Test
    public void aRestartComesBackToTheLauncherOnItsEdition() throws Exception {
        // Kept so the finally block can put it back.
        SecurityManager none = System.getSecurityManager();
        // This manager lets every permission check pass but throws on exit, so System.exit raises
        // SecurityException instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Afterwards the test checks that pid 4321 was killed and that LauncherActivity was
            // started.
            Robolectric.buildActivity(RestartActivity.class, new Intent().putExtra("pid", 4321)
                    .putExtra("launcher", true).putExtra("launcher.distribution", "tension"))
                    .create();
            fail("RestartActivity went on in its process");
        } catch (SecurityException exit) {
            // The process would end here.
        } finally {
            System.setSecurityManager(none);
        }
        assertTrue(ShadowProcess.wasKilled(4321));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        // The mask keeps only the two task flags, so any other flags on the intent do not fail the
        // check.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, back.getFlags() & task);

        // Starting the launcher with that intent makes Tension current, so the intro toggle stores
        // under intro.tension.
        LauncherActivity launcher = launcher(back);
        tap(launcher, Texts.t(app, 73));
        assertEquals("1", State.get(app, "choices", "intro.tension", ""));
    }

    @Test
    public void withoutAllFilesAccessACardAsksForIt() throws Exception {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes all-files access not granted, and the launcher shows the card with
        // text 40 instead of the editions.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        LauncherActivity launcher = launcher(new Intent());
        waitFor(launcher, Texts.t(app, 40));
        tap(launcher, Texts.t(app, 41));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(launcher).getNextStartedActivity().getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Pause and resume make the launcher look at the access again: the card leaves and text 2
        // appears.
        controller.pause().resume();
        gone(launcher, Texts.t(app, 40));
        waitFor(launcher, Texts.t(app, 2));
    }
}
