/*
 * Drives the game's launcher screen. It picks or unpacks the game's files, lists the copies in the
 * base folder, holds the options, converts or removes textures, removes extra files, copies a
 * diagnostic report and starts GameActivity. onCreate builds the views once. refresh re-reads the
 * storage permission and the chosen folder, and enable recomputes every view's visibility and
 * enabled state from the idle state (Unpacker.current, busy, Textures.current). Slow work runs on
 * plain threads that post results to the main-looper handler, and generation counters drop scan
 * results that a newer scan has replaced. Unpacking and texture jobs live in static current fields
 * polled by watcher runnables, so they outlive a recreated activity, and `visible` decides whether
 * the launcher or the services report their outcome.
 */
package org.evnerix.port;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.evnerix.port.launcher.Diagnostics;
import org.evnerix.port.launcher.Gpu;
import org.evnerix.port.launcher.PlayButton;
import org.evnerix.port.launcher.Storage;
import org.evnerix.port.launcher.Zip;

/** The launcher: the game's files, the options, and play. Unpacking runs with a foreground service. */
public final class Launcher extends Activity {
    /**
     * Name of the shared preferences file. The static helpers chosenGame and largeAddressAware
     * read it with only a Context. The keys used here are "game", "unpacking", "unpackingCreated",
     * "large_address_aware" and "last_error".
     */
    static final String PREFS = "launcher";

    /** The chosen game's folder, as an absolute path. */
    static final String EXTRA_GAME = "game";

    /**
     * Request codes. onActivityResult dispatches the three picker answers by them, and ASK_STORAGE
     * comes back through onRequestPermissionsResult instead. A cancelled or failed ASK_TARGET also
     * drops the archive that is waiting for a target.
     */
    private static final int ASK_ARCHIVE = 1;
    private static final int ASK_TARGET = 2;
    private static final int ASK_FOLDER = 3;
    private static final int ASK_STORAGE = 4;

    /**
     * Set in onCreate; stays null when onCreate returns early for a running game, which is why
     * onResume checks it before refresh.
     */
    private SharedPreferences prefs;
    /**
     * The archive's document, its file when one could be found, and the plan read from it. These
     * are held together between reading the archive and choosing a target, and are not saved
     * across recreation. The plan keeps the archive's Zip open until dropArchive closes it or
     * unpack hands it to a job.
     */
    private Uri archive;
    private File archiveFile;
    private Unpacker.Plan plan;

    /**
     * The selected game folder, or null. Its presence shows the options card and the play button,
     * and it decides which folder the texture and cleanup scans look at.
     */
    private File game;
    private Settings settings;
    /**
     * The base folder from baseDir(): the start of the folder picker, the place copies are listed
     * from, and the fallback place for the settings file.
     */
    private File base;
    private boolean gameAccessible;

    /**
     * View references filled once by build() and then read and changed only on the main thread, by
     * refresh, enable, showTextures and the note helpers.
     */
    private LinearLayout copies;
    private LinearLayout fileDetails;
    private TextView gameTitle;
    private TextView gamePath;
    private View archiveButton;
    private View folderButton;
    private View play;
    private LinearLayout optionsBox;
    private FrameLayout skipBox;
    private FrameLayout memoryBox;
    private FrameLayout fpsBox;
    private TextView cleanupButton;
    private View texBox;
    private LinearLayout texDetails;
    private View texAstc;
    private View texEtc2;
    private View texRemove;
    private TextView texNote;
    private TextView texState;
    private TextView filesHeading;
    private TextView texHeading;
    private TextView texSupport;
    private TextView texInfo;
    private LinearLayout texProgressBox;
    private ProgressBar texProgress;
    private TextView texProgressText;
    private View texStop;
    private View permissionBox;
    private View progressBox;
    private TextView note;
    private TextView diagnosticButton;
    private TextView diagnosticNote;
    private TextView cleanupNote;
    private TextView playNote;
    private TextView progressTarget;
    private ProgressBar progress;
    private TextView progressText;
    private View stopButton;
    /**
     * Whether the game card's and the texture card's details are open. They are restored in
     * onCreate and saved in onSaveInstanceState, so a rotation keeps them.
     */
    private boolean filesExpanded;
    private boolean texturesExpanded;

    /** The message of a short operation in progress (reading an archive, looking for the game, counting or
     * removing extra files), so buttons cannot start two at once; null when there is none. */
    private String busy;
    /**
     * The note that shows the busy message, so that setBusy(null) clears that same note rather
     * than the main one.
     */
    private TextView busyNote;
    /**
     * Guards copyDiagnostics against a second report while one is still being prepared; the button
     * is dimmed meanwhile.
     */
    private boolean copyingDiagnostics;
    /**
     * The last texture scan's result and GPU info, shown by showTextures; texStatus is null before
     * a scan and after a conversion starts.
     */
    private Textures.Status texStatus;
    private Gpu texGpu;
    /**
     * The folder whose texture scan is in flight, so refreshTextures does not start a second scan
     * of it. texGeneration rises with each scan, and a posted result whose generation is older is
     * dropped.
     */
    private File texScanning;
    private int texGeneration;
    /**
     * The same pattern for the extra-files preview: the last plan, the folder being scanned, and a
     * generation that deleteExtras also raises so older previews are ignored.
     */
    private GameCleanup.Plan cleanupPlan;
    private File cleanupScanning;
    private int cleanupGeneration;
    /**
     * storageSeen makes refresh run the first-access work once per activity instance.
     * storageRefused records a refusal so the next askStorage can go to the app settings.
     */
    private boolean storageSeen;
    private boolean storageRefused;

    /**
     * Runs on the main looper. Background threads post their results to it and the two watchers
     * repost themselves on it, so every view change happens on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Recovery actions belong to the message they answer and disappear with it. */
    private final Map<TextView, LinearLayout> recoveryActions = new HashMap<>();

    /** True while the launcher is in front; otherwise the services report the results. */
    static volatile boolean visible;

    /**
     * Rows of TEXTS for error messages, used through text and fmt like the T_ keys. No number is
     * shared between an E_ and a T_ key, and E_NO_PICKER's 93 sits among the T_ rows. Each key
     * reaches its row by position, so a new row must sit at exactly the index its key names.
     */
    static final int E_NO_GAME = 41, E_SPLIT = 40, E_NOT_ZIP = 39, E_NOT_VOID = 42, E_UNSAFE = 43,
            E_METHOD = 44, E_ENCRYPTED = 45, E_CORRUPT = 46, E_FULL = 47, E_READ_ONLY = 48,
            E_IO = 49, E_SPACE = 50, E_NO_PATH = 51, E_FOLDER = 52, E_FOLDER_NOT_VOID = 53,
            E_IMAGES = 54, E_LIBRARY = 55, E_NO_ARCHIVE = 56, E_NO_PICKER = 93;

    /** The keys of TEXTS. */
    static final int T_GAME = 0, T_NONE = 1, T_ARCHIVE = 2, T_FOLDER = 3, T_HINT = 4, T_FOUND = 5,
            T_PLAY = 6, T_READING = 7, T_SEARCHING = 8, T_TARGET_TITLE = 9, T_TARGET_BODY = 10,
            T_CHOOSE = 11, T_CANCEL = 12, T_CONFIRM_TITLE = 13, T_CONFIRM_BODY = 14, T_TAKEN = 15,
            T_UNPACK = 16, T_OTHER = 17, T_USE = 18, T_UNPACKING_TITLE = 19, T_PROGRESS = 20,
            T_STOP = 21, T_STOP_ASK = 22, T_CONTINUE = 23, T_UNPACKED_TITLE = 24, T_DELETE_ASK = 25,
            T_DELETE = 26, T_KEEP = 27, T_DELETED = 28, T_NOT_DELETED = 29, T_FAILED_TITLE = 30,
            T_STOPPED = 31, T_INTERRUPTED = 32, T_PERMISSION = 33, T_ALLOW = 34, T_GB = 35,
            T_MB = 36, T_NOT_HERE = 37, T_OK = 38, T_HAS_GAME = 57,
            T_CLEAN = 58, T_CLEAN_SCAN = 59, T_CLEAN_EMPTY = 60, T_CLEAN_PREVIEW = 61,
            T_CLEAN_BUSY = 62, T_CLEAN_DONE = 63,
            T_TEX_TITLE = 64, T_TEX_GPU = 65, T_TEX_NATIVE = 66, T_TEX_NO_DXT = 67,
            T_TEX_COUNT = 68, T_TEX_CONVERTED = 69, T_TEX_STALE = 70,
            T_TEX_ASTC = 71, T_TEX_ETC2 = 72, T_TEX_REMOVE = 73, T_TEX_CONVERTING = 74,
            T_TEX_PROGRESS = 75, T_TEX_DONE = 76, T_TEX_FAILED = 77, T_TEX_STOPPED = 78,
            T_TEX_SPACE = 79, T_TEX_ASK = 80, T_TEX_SCANNING = 81, T_TEX_UNAVAILABLE = 82,
            T_TEX_REMOVE_ASK = 83, T_TEX_NOT_NEEDED = 84, T_TEX_STOP_ASK = 85,
            T_TEX_FINISHING = 86, T_TEX_DONE_TIME = 87, T_TEX_UNREADABLE = 88,
            T_FPS = 89, T_FPS_WHY = 90, T_FPS_NONE = 91, T_FPS_VALUE = 92, T_TEX_FULL = 94,
            T_TEX_RECOMMEND = 95, T_TEX_UNKNOWN = 96, T_ABOUT = 97, T_COPY_DIAG = 98,
            T_DIAG_COPIED = 99, T_CLIP_FAILED = 100, T_RETRY = 101, T_TEX_ORIGINALS = 102,
            T_TEX_STATUS = 103, T_TEX_CHECK_FAILED = 104, T_TEX_OUTDATED = 105, T_DIAG_PREPARING = 106,
            T_LARGE_ADDRESS = 107, T_LARGE_ADDRESS_WHY = 108, T_TEX_DELETED = 109;

    /** Whether the game may use memory up to 4 GB: only on 64-bit, on by default with at least 5 GiB of RAM. */
    static boolean largeAddressAware(Context context) {
        // The game may use up to 4 GB only when the process is 64-bit. A stored user choice wins
        // over the default. The default compares total RAM with 5 GiB (5 × 1024³ = 5,368,709,120
        // bytes): a phone reporting 5,000,000,000 bytes gets false, and one reporting
        // 7,800,000,000 bytes gets true. Without an ActivityManager, info stays zeroed and the
        // default is false.
        if (!android.os.Process.is64Bit()) return false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        if (manager != null) manager.getMemoryInfo(info);
        return context.getSharedPreferences(PREFS, MODE_PRIVATE)
                .getBoolean("large_address_aware", info.totalMem >= 5L * 1024 * 1024 * 1024);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (GameActivity.running) {                  // a running game is brought back instead
            startActivity(new Intent(this, GameActivity.class));
            finish();
            return;
        }

        // The order matters. prefs, settings and base must exist before build and refresh:
        // refresh's fpsRow reads settings and select writes prefs. build must come before refresh,
        // which fills the views it creates.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        settings = new Settings(this);
        base = baseDir();
        getWindow().setStatusBarColor(Color.rgb(16, 26, 37));
        getWindow().setNavigationBarColor(Color.rgb(3, 5, 8));
        // The expanded states are restored before build, so the first enable already draws the
        // headings' arrows and the details the right way.
        if (saved != null) {
            filesExpanded = saved.getBoolean("filesExpanded");
            texturesExpanded = saved.getBoolean("texturesExpanded");
        }

        build();
        // Without storage access, the system prompt is requested; refresh still runs and shows the
        // permission card in the meantime.
        if (!storage()) askStorage();
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // visible is set before the watchers are reposted, so a job that finished while the
        // launcher was hidden is reported here. Cancelling the services' result notifications
        // avoids a second report of the same outcome.
        visible = true;
        UnpackService.cancelResult(this);
        TextureService.cancelResult(this);
        if (Unpacker.current != null) {              // an unpacking started earlier is followed again
            handler.removeCallbacks(watcher);
            handler.post(watcher);
        }
        if (Textures.current != null) {
            handler.removeCallbacks(texWatcher);
            handler.post(texWatcher);
        }
        if (prefs != null) refresh();
    }

    /**
     * From here on the watchers stop reporting and leave the finished job in its current field, so
     * onResume or the service handles the result.
     */
    @Override protected void onPause() { visible = false; super.onPause(); }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("filesExpanded", filesExpanded);
        // Only the two expanded states are saved; the archive, plan and scan state start fresh
        // after recreation.
        out.putBoolean("texturesExpanded", texturesExpanded);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(watcher);            // the callbacks outlive the window
        handler.removeCallbacks(texWatcher);
        // Closes an archive still waiting for its target, so its file descriptor does not outlive
        // the activity.
        dropArchive();
        super.onDestroy();
    }

    // --- the games in the base folder -----------------------------------------------------

    /** The game that has been chosen, or the first copy found. */
    static File chosenGame(Context context, Intent intent) {
        // The choice is made in order: the folder passed in the intent, the last saved "game", the
        // release GameActivity last ran (a name relative to the base folder), and then the first
        // copy found. Each candidate must pass Unpacker.isVoid. Example: a saved folder that has
        // since been deleted fails the check, so the release under the base folder is tried next.
        // The result is null when nothing passes.
        if (intent != null) {
            String given = intent.getStringExtra(EXTRA_GAME);
            if (given != null && Unpacker.isVoid(new File(given))) return new File(given);
        }
        String last = context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("game", null);
        if (last != null && Unpacker.isVoid(new File(last))) return new File(last);

        File base = baseDir();
        // the release the game last ran, in the base folder
        String running = context.getSharedPreferences("GameActivity", MODE_PRIVATE).getString("release", null);
        if (running != null && Unpacker.isVoid(new File(base, running))) return new File(base, running);

        List<File> all = copies(base);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * The folder "TheVoid" at the external storage root. It holds the copies and the fallback
     * settings file.
     */
    static File baseDir() { return new File(Environment.getExternalStorageDirectory(), "TheVoid"); }

    /** Every copy in the base folder whose name starts with "game", sorted. */
    static List<File> copies(File base) {
        // Returns an empty list when the base folder cannot be listed, because listFiles gives
        // null. File sorting compares path names, so "game" comes before "game2" and "gameA"
        // before "gameB", and chosenGame's fallback takes the first.
        List<File> all = new ArrayList<File>();
        File[] children = base.listFiles();
        if (children == null) return all;
        Arrays.sort(children);
        for (File child : children)
            if (child.isDirectory() && child.getName().startsWith("game") && Unpacker.isVoid(child))
                all.add(child);
        return all;
    }

    private void select(File folder) {
        // Selecting saves the folder and clears the three notes tied to the old game (the main,
        // texture and cleanup notes). refresh then redraws the card and starts new cleanup and
        // texture scans for this folder.
        game = folder;
        prefs.edit().putString("game", folder.getAbsolutePath()).apply();
        note(null, false);
        note(texNote, null, false);
        note(cleanupNote, null, false);
        refresh();
    }

    // --- reading an archive (seconds) and unpacking it (minutes) --------------------------

    private void pickArchive() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed", "application/x-zip", "application/octet-stream",
        });
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try { startActivityForResult(intent, ASK_ARCHIVE); }
        catch (ActivityNotFoundException ignored) { error(text(E_NO_PICKER)); }
    }

    /**
     * Opens the folder picker. It starts at near when Storage.documentOf maps it to a document
     * URI, and otherwise at the picker's default.
     */
    private void pickFolder(int request, File near) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        Uri start = near != null ? Storage.documentOf(near) : null;
        if (start != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, start);
        try { startActivityForResult(intent, request); }
        catch (ActivityNotFoundException e) {
            if (request == ASK_TARGET) dropArchive();        // nothing will answer this choice
            error(text(E_NO_PICKER));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent answer) {
        // An answer counts only with RESULT_OK and a data URI; anything else is treated as a
        // cancel.
        Uri chosen = result == RESULT_OK && answer != null ? answer.getData() : null;
        if (chosen == null) {                        // the picker cancelled: a waiting archive goes
            if (request == ASK_TARGET) dropArchive();
            return;
        }
        // Request codes other than the three pickers' are ignored here.
        if (request == ASK_ARCHIVE) readArchive(chosen);
        else if (request == ASK_TARGET) chooseTarget(chosen);
        else if (request == ASK_FOLDER) chooseFolder(chosen);
    }

    private void readArchive(Uri chosen) {
        dropArchive();               // an archive read before is closed
        ParcelFileDescriptor opened;
        try {
            // The descriptor is opened on the main thread, which fails fast on an unreadable URI.
            // A null descriptor is turned into an IOException so that both failures reach the same
            // E_IO message.
            opened = getContentResolver().openFileDescriptor(chosen, "r");
            if (opened == null) throw new IOException(chosen.toString());
        } catch (Exception e) {
            error(fmt(E_IO, e.getMessage()));
            return;
        }
        // the file behind the document, if it can be found
        File file = Storage.fileOf(chosen, opened);
        // The busy message blocks the other buttons until the posted result clears it.
        setBusy(text(T_READING));

        // Failures are turned into text on this thread. An Unpacker.Failure goes through describe;
        // the launcher package's Failure is first mapped by Unpacker.classic; IO and runtime
        // errors become E_IO with their message, where String.valueOf turns a null message into
        // "null".
        new Thread(() -> {
            // the stream owns the descriptor from here on
            FileInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(opened);
            Unpacker.Plan found = null;
            String failed = null;
            try {
                found = Unpacker.plan(new Zip(input.getChannel()));
            } catch (Unpacker.Failure failure) {
                failed = describe(failure);
            } catch (org.evnerix.port.launcher.Failure failure) {
                failed = describe(Unpacker.classic(failure));
            } catch (IOException | RuntimeException e) {
                failed = fmt(E_IO, String.valueOf(e.getMessage()));
            }
            if (found == null) close(input);                 // no plan keeps it open

            // Effectively final copies, so the posted lambda can capture the outcome.
            Unpacker.Plan wasFound = found;
            String wasFailed = failed;
            handler.post(() -> {
                setBusy(null);
                // The activity is gone: the plan's Zip is closed here because no field will hold
                // it and no dialog will ask for a target.
                if (isFinishing() || isDestroyed()) {
                    if (wasFound != null) close(wasFound.zip);
                    return;
                }
                if (wasFailed != null) { error(wasFailed); return; }

                // Only a successful read stores the archive, its file and its plan, and then asks
                // where to unpack.
                archive = chosen;
                archiveFile = file;
                plan = wasFound;
                askTarget();
            });
        }, "archive").start();
    }

    private String archiveLabel() {
        // The label's folder name is the archive's top folder when the plan has one, otherwise the
        // archive's display or file name. Calling this with a null plan would throw, so callers
        // use it only while a plan is held.
        String folder = plan.root.isEmpty() ? archiveName(archive, archiveFile) : plan.root;
        return new GameActivity.Release(new File(folder), plan.info, plan.languages).label();
    }

    private void askTarget() {
        // Only the Choose button keeps the archive; Cancel and dismissing the dialog both drop it.
        // The picker starts at the archive's own folder when its file is known.
        dialog()
                .setTitle(text(T_TARGET_TITLE))
                .setMessage(fmt(T_TARGET_BODY, archiveLabel(), plan.files.size(), size(plan.size)))
                .setPositiveButton(text(T_CHOOSE),
                        (d, w) -> pickFolder(ASK_TARGET, archiveFile != null ? archiveFile.getParentFile() : null))
                .setNegativeButton(text(T_CANCEL), (d, w) -> dropArchive())
                .setOnCancelListener(d -> dropArchive())
                .show();
    }

    private void chooseTarget(Uri tree) {
        // The plan is not kept across recreation, so a folder chosen after a rotation may find
        // none and asks for the archive again.
        if (plan == null) { error(text(E_NO_ARCHIVE)); return; }
        File folder = Storage.treePath(tree);
        // A tree URI that maps to no real directory (a cloud provider, for instance) ends the
        // unpacking, and the archive is dropped.
        if (folder == null || !folder.isDirectory()) { error(text(E_NO_PATH)); dropArchive(); return; }

        File target;
        // Unpacker.target may name a folder other than the chosen one; the body then adds T_TAKEN
        // with that folder's name.
        try { target = Unpacker.target(folder); }
        catch (Unpacker.Failure failure) { error(describe(failure)); dropArchive(); return; }

        long free = folder.getUsableSpace();
        // already is true when the chosen folder is itself a game's root that passes isVoid; it
        // offers "Use this folder" in place of "Another folder".
        boolean already = Unpacker.isRoot(folder) && Unpacker.isVoid(folder);
        StringBuilder body = new StringBuilder(fmt(T_CONFIRM_BODY,
                archiveLabel(), size(plan.size), target.getPath(), size(free)));
        if (!target.equals(folder)) body.append("\n\n").append(fmt(T_TAKEN, target.getName()));
        if (already) body.append("\n\n").append(text(T_HAS_GAME));
        // Unpacking needs the archive's size plus 64 MiB (67,108,864 bytes) free. Example: a plan
        // of 3,000,000,000 bytes with 3,050,000,000 free needs 3,067,108,864, so fits is false,
        // the E_SPACE line is added and there is no Unpack button.
        boolean fits = free >= plan.size + 64 * 1024 * 1024;
        if (!fits) body.append("\n\n").append(fmt(E_SPACE, size(plan.size), size(free)));

        AlertDialog.Builder dialog = dialog()
                .setTitle(text(T_CONFIRM_TITLE))
                .setMessage(body)
                .setNegativeButton(text(T_CANCEL), (d, w) -> dropArchive())
                .setOnCancelListener(d -> dropArchive());
        // Without enough space, only Cancel and the neutral button remain.
        if (fits) dialog.setPositiveButton(text(T_UNPACK), (d, w) -> unpack(target));
        if (already) {
            // Using the existing game drops the archive without unpacking and selects the folder.
            dialog.setNeutralButton(text(T_USE), (d, w) -> { dropArchive(); select(folder); });
        } else {
            // another folder, the picker starting at this one
            dialog.setNeutralButton(text(T_OTHER), (d, w) -> pickFolder(ASK_TARGET, folder));
        }
        dialog.show();
    }

    /** A folder chosen for the game: the game is looked for from it. */
    private void chooseFolder(Uri tree) {
        // A tree that maps to no directory is refused at once; otherwise the root search runs on a
        // thread under a busy message.
        File folder = Storage.treePath(tree);
        if (folder == null || !folder.isDirectory()) { error(text(E_NO_PATH)); return; }

        setBusy(text(T_SEARCHING));
        new Thread(() -> {
            File found = Unpacker.findRoot(folder);
            // Two failures are told apart: no root at all gives E_FOLDER, and a root that fails
            // isVoid gives E_FOLDER_NOT_VOID with its path.
            boolean valid = found != null && Unpacker.isVoid(found);
            handler.post(() -> {
                setBusy(null);
                if (found == null) error(text(E_FOLDER));
                else if (!valid) error(fmt(E_FOLDER_NOT_VOID, found.getPath()));
                else select(found);
            });
        }, "folder").start();
    }

    private void dropArchive() {
        // Safe to call again and again: with no plan nothing is closed, and the fields are simply
        // cleared. Every cancel path of the unpacking dialogs ends here.
        if (plan != null) close(plan.zip);
        plan = null;
        archive = null;
        archiveFile = null;
    }

    /** Unpacking runs on its own thread; a foreground service holds the process meanwhile. */
    private void unpack(File target) {
        // Returns without effect when the plan is gone or another job is running, so a second
        // Unpack tap starts nothing.
        if (plan == null || Unpacker.current != null) return;

        // The job keeps the source as a URI string and a possible file, so askDelete can later
        // delete the archive without this activity's fields.
        Unpacker.Job job = new Unpacker.Job(plan, target, archive.toString(), archiveFile);
        plan = null;                  // the job owns the archive from here on
        archive = null;
        archiveFile = null;

        // recorded first, so that an unpacking the process does not live to finish is cleaned up later
        prefs.edit().putString("unpacking", target.getAbsolutePath())
                .putBoolean("unpackingCreated", job.created).apply();

        // current is set before the thread starts, so enable, the watcher and the service all see
        // the job from its first step.
        Unpacker.current = job;
        new Thread(job, "unpack").start();
        // The foreground service keeps the process alive while the job runs, even with the
        // launcher in the background.
        startForegroundService(new Intent(this, UnpackService.class));

        note(null, false);
        // Clears any old message and starts polling for progress.
        handler.post(watcher);
    }

    private final Runnable watcher = new Runnable() {
        // Polls every 250 ms and redraws the progress each time. Once the job has finished, it
        // reports only while the launcher is visible; otherwise it stops posting, leaves
        // Unpacker.current set, and onResume posts it again.
        @Override
        public void run() {
            Unpacker.Job job = Unpacker.current;
            showProgress(job);
            if (job == null) return;
            if (!job.finished) { handler.postDelayed(this, 250); return; }
            if (visible) finished(job);                  // otherwise onResume picks it up
        }
    };

    private void showProgress(Unpacker.Job job) {
        // The box hides with no job and once the job has finished, which also makes the file
        // details visible again through enable.
        progressBox.setVisibility(job == null || job.finished ? GONE : VISIBLE);
        if (job != null) {
            progressTarget.setText(job.target.getPath());
            // The bar runs from 0 to 1000. Example: 1,500,000,000 of 3,000,000,000 bytes gives
            // 500. Math.max(1, …) keeps an empty plan from dividing by zero.
            progress.setProgress((int) (job.done * 1000L / Math.max(1, job.plan.size)));
            progressText.setText(job.meter.describe(Locale.getDefault().getLanguage(), false,
                    job.done, job.plan.size, job.itemsDone, job.plan.files.size())
                    + (job.file.isEmpty() ? "" : "\n" + job.file));
            // Stop is dimmed once a stop has been asked, so the job is not cancelled twice.
            stopButton.setEnabled(!job.cancelled);
        }
        enable();
    }

    private void finished(Unpacker.Job job) {
        // Clears the job and the recovery record, so neither cleanStale nor a later watcher
        // handles this job again.
        Unpacker.current = null;
        prefs.edit().remove("unpacking").remove("unpackingCreated").apply();
        UnpackService.cancelResult(this);
        showProgress(null);

        // On success the target becomes the selected game and the archive can be deleted. A cancel
        // gives a plain note, and any other failure gives a warning through describe.
        if (job.failure == null) {
            select(job.target);
            note(text(T_UNPACKED_TITLE), false);
            askDelete(job);
        } else if (job.failure.code == Unpacker.CANCELLED) {
            note(text(T_STOPPED), false);
        } else {
            error(describe(job.failure));
        }
    }

    private void askStop() {
        // Only sets the job's cancelled flag. The watcher keeps polling until the job reports
        // finished, and finished then shows T_STOPPED.
        Unpacker.Job job = Unpacker.current;
        if (job == null || job.finished) return;
        dialog()
                .setMessage(text(T_STOP_ASK))
                .setPositiveButton(text(T_STOP), (d, w) -> job.cancelled = true)
                .setNegativeButton(text(T_CONTINUE), null)
                .show();
    }

    private void askDelete(Unpacker.Job job) {
        // The document deletion is tried first. If it fails and the file is known, that file is
        // deleted, and a file that no longer exists also counts as deleted. The size shows "?"
        // when neither the provider nor the file gives one (archiveSize returns -1).
        Uri uri = Uri.parse(job.source);
        String name = archiveName(uri, job.sourceFile);
        long size = archiveSize(uri, job.sourceFile);
        dialog()
                .setTitle(text(T_UNPACKED_TITLE))
                .setMessage(fmt(T_DELETE_ASK, job.target.getPath(), name,
                        size >= 0 ? size(size) : "?"))
                .setPositiveButton(text(T_DELETE), (d, w) -> {
                    boolean deleted = false;
                    try { deleted = DocumentsContract.deleteDocument(getContentResolver(), uri); }
                    catch (Exception e) { Log.i("TheVoid", "launcher: the archive's document: " + e); }
                    if (!deleted && job.sourceFile != null) deleted = job.sourceFile.delete() || !job.sourceFile.exists();
                    Log.i("TheVoid", "launcher: archive " + name + (deleted ? " deleted" : " not deleted"));
                    note(text(deleted ? T_DELETED : T_NOT_DELETED), !deleted);
                })
                .setNegativeButton(text(T_KEEP), null)
                .show();
    }

    /** An unpacking that the process did not live to finish is removed; its folder too if the unpacking made it. */
    private void cleanStale() {
        // A record left by a process that died during unpacking names the target. It is skipped
        // while a job runs in this process, because the record then belongs to that live job. The
        // TEMP folder inside is removed, and the target itself too when the job had created it.
        String target = prefs.getString("unpacking", null);
        if (target == null || Unpacker.current != null) return;
        File folder = new File(target);
        Unpacker.clean(new File(folder, Unpacker.TEMP), prefs.getBoolean("unpackingCreated", false) ? folder : null);
        prefs.edit().remove("unpacking").remove("unpackingCreated").apply();
        Log.i("TheVoid", "launcher: an interrupted unpacking into " + target + " removed");
        note(text(T_INTERRUPTED), false);
    }

    // --- playing --------------------------------------------------------------------------

    private void play() {
        // Nothing starts while unpacking, while a short operation is busy, or with no game.
        if (game == null || Unpacker.current != null || busy != null) return;
        // The folder is checked again, since it may have changed after selection. A failure clears
        // the game so the card goes back to "No game chosen".
        if (!Unpacker.isRoot(game) || !Unpacker.isVoid(game)) {
            note(playNote, text(E_FOLDER), true);
            game = null;
            refresh();
            return;
        }
        GameActivity.Release release = new GameActivity.Release(game);
        // The APK must carry the release's native library and its module images (from the APK or
        // the base folder), or a note names what is absent.
        if (!NativeLibrary.available(this, release.library)) {
            note(playNote, fmt(E_LIBRARY, release.label()), true);
            return;
        }
        if (!Images.available(this, base, release.images)) {
            note(playNote, fmt(E_IMAGES, release.images), true);
            return;
        }
        // The folder is saved first, so chosenGame picks it next time, then passed in the intent;
        // the launcher finishes so back does not return to it.
        prefs.edit().putString("game", game.getAbsolutePath()).apply();
        Log.i("TheVoid", "launcher: playing " + game + ", opening videos " + (skipIntro() ? "skipped" : "shown"));
        startActivity(new Intent(this, GameActivity.class).putExtra(EXTRA_GAME, game.getAbsolutePath()));
        finish();
    }

    /** The copy's own settings file, else the one in the base folder. */
    private File gameSettings() {
        // With no game, both paths lead to the base folder's settings file.
        File local = new File(game != null ? game : base, "userdata/overrides/settings.xml");
        return local.isFile() ? local : new File(base, "userdata/overrides/settings.xml");
    }

    /** The game's setting wins over the launcher's when it has one. */
    private boolean skipIntro() {
        // An empty value means the game file does not set the option, so the launcher's setting
        // applies. "0" turns the intro on; any other value skips it, so "1" and "yes" both give
        // true.
        String pinned = Profile.prop(GameActivity.Release.read(gameSettings()), "PortSkipIntro");
        return pinned.isEmpty() ? settings.skipIntro : !pinned.equals("0");
    }

    private void setSkipIntro(boolean on) {
        // The launcher's setting is always saved. The game's file is updated only when it exists,
        // so its pinned value follows the switch instead of overriding it in skipIntro.
        settings.skipIntro = on;
        settings.save();
        if (gameSettings().isFile()) {
            Map<String, String> fixed = new HashMap<>();
            fixed.put("PortSkipIntro", on ? "1" : "0");
            Profile.setProps(gameSettings(), fixed);
        }
    }

    private void refreshTextures() {
        // With no access or no game, the status is cleared and the card hides.
        File selected = storage() && gameAccessible ? game : null;
        if (selected == null) {
            texStatus = null;
            enable();
            return;
        }
        // No new scan while one runs for this folder or while a conversion runs; the watcher
        // rescans when the conversion ends.
        if (selected.equals(texScanning) || Textures.current != null && !Textures.current.finished) return;

        int generation = ++texGeneration;
        texScanning = selected;
        new Thread(() -> {
            Gpu found = Textures.gpu();
            Textures.Status status = Textures.scan(selected);
            handler.post(() -> {
                // A result is dropped when the activity is gone or a newer scan has started.
                // Otherwise it clears texScanning, and a failure named "libtexconv.so" is told
                // apart from other read failures.
                if (isFinishing() || isDestroyed() || generation != texGeneration) return;
                texScanning = null;
                texGpu = found;
                texStatus = status;
                if (status.failure != null)
                    note(texNote, text(status.failure.equals("libtexconv.so") ? T_TEX_UNAVAILABLE : T_TEX_UNREADABLE), true);
                enable();
            });
        }, "textures-scan").start();
    }

    private final Runnable texWatcher = new Runnable() {
        // Polls every 300 ms, refreshing the card through enable. It reports only while visible;
        // otherwise it leaves Textures.current set for onResume or the service. After reporting it
        // clears texScanning so refreshTextures scans the folder again.
        @Override
        public void run() {
            Textures.Job job = Textures.current;
            enable();
            if (job == null) return;
            if (!job.finished) { handler.postDelayed(this, 300); return; }
            if (!visible) return;       // onResume picks it up

            Textures.current = null;
            TextureService.cancelResult(Launcher.this);
            if (job.cancelled) note(texNote, text(T_TEX_STOPPED), false);
            else if (job.failure != null) note(texNote, text(T_TEX_FAILED) + ": " + job.failure, true);
            else {
                // Adding 500 rounds to the nearest second: 12,499 ms gives 12 s, and 12,500 ms
                // gives 13 s.
                long seconds = (System.currentTimeMillis() - job.started + 500) / 1000;
                // format 0 removed the converted textures
                note(texNote, job.format == 0 ? text(T_TEX_DELETED) : fmt(T_TEX_DONE_TIME, seconds), false);
            }
            texScanning = null;
            refreshTextures();
        }
    };

    /** Converted formats: 0 none, 1 ETC2, 2 ASTC. */
    private void showTextures(boolean idle) {
        // Called only from enable. The card shows for an accessible game while a job runs, while
        // its note is shown, or once a scan and GPU info exist. Its details hide while a job runs,
        // so the progress takes their place.
        Textures.Job job = Textures.current;
        boolean running = job != null && !job.finished;
        Textures.Status status = texStatus;
        texBox.setVisibility(game != null && gameAccessible
                && (running || texNote.getVisibility() == VISIBLE || status != null && texGpu != null)
                ? VISIBLE : GONE);
        texProgressBox.setVisibility(running ? VISIBLE : GONE);

        // A status read for an earlier selection is not readable, so the state line shows "Reading
        // the textures…" until this game's scan arrives.
        boolean readable = status != null && game != null && game.equals(status.game);
        boolean nativeDxt = texGpu != null && texGpu.s3tc;
        texDetails.setVisibility(texturesExpanded && !running ? VISIBLE : GONE);
        texHeading.setText((texturesExpanded ? "▾ " : "▸ ")
                + text(T_TEX_TITLE).toUpperCase(Locale.getDefault()));
        // Unknown when the GPU was not probed; full support when it reads DXT natively (s3tc);
        // otherwise conversion is recommended.
        texSupport.setText(text(texGpu == null || !texGpu.probed ? T_TEX_UNKNOWN
                : nativeDxt ? T_TEX_FULL : T_TEX_RECOMMEND));
        texSupport.setTextColor(texGpu == null || !texGpu.probed ? GREY : nativeDxt ? 0xFF9FD59A : GOLD);
        // Order of the state line: scanning, a failed check, converted (with "outdated copy" when
        // status.current is false), else original textures.
        texState.setText(!readable || texScanning != null ? text(T_TEX_SCANNING)
                : status.failure != null ? text(T_TEX_CHECK_FAILED)
                : status.converted != 0
                ? fmt(T_TEX_STATUS, status.converted == Textures.ASTC ? "ASTC" : "ETC2")
                + (status.current ? "" : " · " + text(T_TEX_OUTDATED))
                : text(T_TEX_ORIGINALS));

        StringBuilder info = new StringBuilder();
        if (texGpu != null) {
            info.append(fmt(T_TEX_GPU, texGpu.renderer.isEmpty() ? "?" : texGpu.renderer)).append(' ')
                    .append(text(nativeDxt ? T_TEX_NATIVE : T_TEX_NO_DXT));
        }
        // A failed read explains itself. A converted copy states its format, count and size, and
        // notes when it is stale or not needed. Counts and estimates are shown only when the GPU
        // lacks DXT and there are textures to convert; ASTC's estimate appears only when the GPU
        // supports ASTC.
        if (readable && status.failure != null) {
            info.append("\n\n").append(text(status.failure.equals("libtexconv.so") ? T_TEX_UNAVAILABLE : T_TEX_UNREADABLE));
        } else if (readable) {
            if (status.converted != 0) {
                info.append("\n\n").append(fmt(T_TEX_CONVERTED,
                        status.converted == Textures.ASTC ? "ASTC 4x4" : "ETC2",
                        status.convertedTextures, size(status.convertedBytes)));
                if (!status.current) info.append(' ').append(text(T_TEX_STALE));
                else if (nativeDxt) info.append(' ').append(text(T_TEX_NOT_NEEDED));
            } else if (texGpu != null && !nativeDxt && status.textures > 0) {
                info.append("\n\n").append(fmt(T_TEX_COUNT, status.textures, size(status.bytes),
                        (texGpu.astc ? "ASTC " + size(status.estimateAstc) + ", " : "")
                                + "ETC2 " + size(status.estimateEtc2), size(status.free)));
            }
        }
        texInfo.setText(info);

        // Buttons need idle access, a readable status and no failure. A format's button hides when
        // a current copy in that format exists: with a current ETC2 copy, the ETC2 button hides
        // while ASTC still shows on an ASTC-capable GPU. Remove shows for any converted copy,
        // current or not.
        boolean canConvert = idle && !running && readable && status.failure == null;
        boolean convertible = canConvert && texGpu != null && !nativeDxt && status.textures > 0;
        texAstc.setVisibility(convertible && texGpu.astc
                && (status.converted != Textures.ASTC || !status.current) ? VISIBLE : GONE);
        texEtc2.setVisibility(convertible
                && (status.converted != Textures.ETC2 || !status.current) ? VISIBLE : GONE);
        texRemove.setVisibility(canConvert && status.converted != 0 ? VISIBLE : GONE);

        if (running) {
            // progress: phase (1 scanning, 3 finishing), items done, items, bytes done, bytes
            long[] p = job.progress();
            // The bar is indeterminate during the scanning phase. Otherwise it shows bytes done
            // out of 1000, e.g. 250 MB of 1000 MB gives 250; the finishing phase shows its own
            // text.
            texProgress.setIndeterminate(p[0] == Textures.SCANNING);
            texProgress.setProgress((int) (p[3] * 1000 / Math.max(1, p[4])));
            texProgressText.setText(p[0] == Textures.SCANNING ? text(T_TEX_SCANNING)
                    : p[0] == Textures.FINISHING ? text(T_TEX_FINISHING)
                    : job.meter.describe(Locale.getDefault().getLanguage(), true, p[3], p[4], p[1], p[2]));
            setEnabled(texStop, !job.cancelled);
        }
    }

    private void askConvert(int target) {
        Textures.Status status = texStatus;
        // Does nothing without a status or a game, during unpacking, or during a running
        // conversion.
        if (status == null || game == null || Unpacker.current != null
                || Textures.current != null && !Textures.current.finished) return;
        long needed = target == Textures.ASTC ? status.estimateAstc : status.estimateEtc2;
        // A negative free size skips the check. Otherwise the estimate plus 64 MiB must fit: a
        // need of 800,000,000 bytes with 850,000,000 free fails, because 850,000,000 <
        // 867,108,864, and the space note is shown instead of the dialog.
        if (status.free >= 0 && status.free < needed + 64 * 1024 * 1024) {
            note(texNote, fmt(T_TEX_SPACE, size(needed), size(status.free)), true);
            return;
        }
        // Captured now, so the dialog converts the folder it was asked about even if the selection
        // changes before the tap.
        File selected = game;
        dialog().setTitle(text(T_TEX_TITLE))
                .setMessage(fmt(T_TEX_ASK, status.textures,
                        target == Textures.ASTC ? "ASTC 4x4" : "ETC2", size(needed)))
                .setPositiveButton(text(target == Textures.ASTC ? T_TEX_ASTC : T_TEX_ETC2),
                        (d, w) -> startTextures(selected, target))
                .setNegativeButton(text(T_CANCEL), null)
                .show();
    }

    private void askRemoveTextures() {
        Textures.Status status = texStatus;
        // Only a game with a converted copy offers removal; format 0 in startTextures means
        // remove.
        if (status == null || game == null || status.converted == 0) return;
        File selected = game;
        dialog().setMessage(fmt(T_TEX_REMOVE_ASK, size(status.convertedBytes)))
                .setPositiveButton(text(T_DELETE), (d, w) -> startTextures(selected, 0))
                .setNegativeButton(text(T_CANCEL), null)
                .show();
    }

    private void startTextures(File selected, int target) {
        // A null from Textures.start means no job began, and nothing here changes. Otherwise
        // texStatus is cleared so the card reads "scanning" until the post-job rescan, and the
        // watcher is restarted alone.
        if (Textures.start(this, selected, target) == null) return;
        note(texNote, null, false);
        Log.i("TheVoid", "launcher: textures "
                + (target == 0 ? "removed" : target == Textures.ASTC ? "to ASTC" : "to ETC2")
                + " in " + selected);
        texStatus = null;
        handler.removeCallbacks(texWatcher);
        handler.post(texWatcher);
        enable();
    }

    private void askStopTextures() {
        Textures.Job job = Textures.current;
        // A job that is absent or finished asks nothing. The watcher then reports the stop after
        // the job finishes.
        if (job == null || job.finished) return;
        dialog().setMessage(text(T_TEX_STOP_ASK))
                .setPositiveButton(text(T_STOP), (d, w) -> job.cancel())
                .setNegativeButton(text(T_CONTINUE), null)
                .show();
    }

    private void refreshCleanup() {
        // The preview behind the cleanup button. A scan already running for this folder is left
        // alone. Otherwise the generation rises, the old plan and button go, and a thread scans.
        // The result is dropped if another scan or a deletion raised the generation, or if the
        // game changed. A failed preview is only logged, so the button stays hidden.
        File selected = storage() ? game : null;
        if (selected != null && selected.equals(cleanupScanning)) return;
        int generation = ++cleanupGeneration;
        cleanupPlan = null;
        cleanupScanning = selected;
        cleanupButton.setVisibility(GONE);
        if (selected == null) return;

        new Thread(() -> {
            GameCleanup.Plan found;
            try { found = GameCleanup.scan(selected); }
            catch (IOException | RuntimeException e) {
                Log.w("TheVoid", "cleanup preview: " + selected, e);
                found = null;
            }
            GameCleanup.Plan result = found;
            handler.post(() -> {
                if (isFinishing() || isDestroyed() || generation != cleanupGeneration
                        || !selected.equals(game)) return;
                cleanupScanning = null;
                cleanupPlan = result;
                enable();
            });
        }, "cleanup-preview").start();
    }

    private void scanCleanup() {
        // An explicit scan shows its busy text in the cleanup card and blocks the other buttons
        // until the result is posted.
        if (game == null || busy != null || Unpacker.current != null) return;
        File selected = game;
        setBusy(cleanupNote, text(T_CLEAN_SCAN));
        new Thread(() -> {
            GameCleanup.Plan found = null;
            String failed = null;
            try { found = GameCleanup.scan(selected); }
            catch (IOException | RuntimeException e) { failed = fmt(E_IO, String.valueOf(e.getMessage())); }

            GameCleanup.Plan result = found;
            String problem = failed;
            handler.post(() -> {
                setBusy(null);
                if (isFinishing() || isDestroyed()) return;
                // A failure warns in the cleanup card; no files gives a plain "No extra files
                // found" note.
                if (problem != null) { note(cleanupNote, problem, true); return; }
                cleanupPlan = result;
                enable();
                if (result.files.isEmpty()) { note(cleanupNote, text(T_CLEAN_EMPTY), false); return; }

                StringBuilder list = new StringBuilder(fmt(T_CLEAN_PREVIEW,
                        result.root, result.files.size(), size(result.bytes)));
                // Paths are shown relative to the plan's root by cutting the root and one
                // separator: root /sdcard/TheVoid/game and file /sdcard/TheVoid/game/bin/a.log
                // give "bin/a.log".
                for (GameCleanup.Entry item : result.files)
                    list.append('\n').append(item.file.getAbsolutePath()
                            .substring(result.root.getAbsolutePath().length() + 1))
                            .append(" — ").append(size(item.size));
                ScrollView scroll = new ScrollView(this);
                TextView body = label(list.toString(), 14, Color.WHITE);
                body.setPadding(dp(18), dp(8), dp(18), dp(8));
                scroll.addView(body);
                dialog().setTitle(text(T_CLEAN)).setView(scroll)
                        .setPositiveButton(text(T_DELETE), (d, w) -> deleteExtras(result))
                        .setNegativeButton(text(T_CANCEL), null)
                        .show();
            });
        }, "cleanup-scan").start();
    }

    private void deleteExtras(GameCleanup.Plan selected) {
        cleanupGeneration++;   // previews still running cannot bring the button back while files change
        cleanupScanning = null;
        cleanupPlan = null;
        // Deletion runs on a thread under a busy message; the note then shows the bytes freed, or
        // the error as a warning.
        setBusy(cleanupNote, text(T_CLEAN_BUSY));
        new Thread(() -> {
            long freed = 0;
            String failed = null;
            try { freed = GameCleanup.delete(selected); }
            catch (IOException | RuntimeException e) { failed = fmt(E_IO, String.valueOf(e.getMessage())); }

            long done = freed;
            String problem = failed;
            handler.post(() -> {
                setBusy(null);
                if (isFinishing() || isDestroyed()) return;
                note(cleanupNote, problem != null ? problem : fmt(T_CLEAN_DONE, size(done)),
                        problem != null);
                // A new preview decides whether any files are left to offer.
                refreshCleanup();
            });
        }, "cleanup").start();
    }

    // --- storage access -------------------------------------------------------------------

    private boolean storage() {
        // Both read and write access must be granted; with either missing, the launcher shows the
        // permission card and disables its file actions.
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void askStorage() {
        if (storageRefused && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // denied permanently: the prompt will not show again, settings is the only way
            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
            return;
        }
        // The answer comes back through onRequestPermissionsResult with ASK_STORAGE.
        requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE }, ASK_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] asked, int[] answers) {
        if (request != ASK_STORAGE) return;
        if (!storage()) storageRefused = true;   // a permanent refusal sends the next ask to the settings
        // refresh redraws for the new state; the first grant also runs cleanStale and picks a game
        // there.
        refresh();
    }

    private String archiveName(Uri uri, File file) {
        // Falls back from the provider's display name to the file's name, then to "?".
        String name = query(uri, OpenableColumns.DISPLAY_NAME);
        return name != null ? name : file != null ? file.getName() : "?";
    }

    private long archiveSize(Uri uri, File file) {
        // A size the provider reports wins; a non-numeric one falls back to the file's length, and
        // -1 means unknown.
        String declared = query(uri, OpenableColumns.SIZE);
        if (declared != null) {
            try { return Long.parseLong(declared); } catch (NumberFormatException ignored) {}
        }
        return file != null && file.isFile() ? file.length() : -1;
    }

    private String query(Uri uri, String column) {
        if (uri == null) return null;
        // Any failure of the query, including a revoked URI, gives null. try-with-resources closes
        // the cursor on every path.
        try (Cursor result = getContentResolver().query(uri, new String[] { column }, null, null, null)) {
            if (result != null && result.moveToFirst() && !result.isNull(0)) return result.getString(0);
        } catch (Exception ignored) {
        }
        return null;
    }

    private static void close(Closeable closeable) {
        // A failed close is ignored; callers use this only to release descriptors and archives.
        try { closeable.close(); } catch (IOException ignored) {}
    }

    // --- views ----------------------------------------------------------------------------

    private int dp(float value) {
        // Rounds dp to pixels with the display density: at density 2.75, dp(16) gives 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void build() {
        // Builds the whole tree once. Cards go into the column in this order: title, game files
        // with the unpacking progress and main note, options, textures, permission, play, and
        // about. The views that later code changes are kept in fields.
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { Color.rgb(16, 26, 37), Color.rgb(11, 18, 28), Color.rgb(3, 5, 8) }));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout column = new LinearLayout(this) {
            @Override
            protected void onMeasure(int width, int height) {
                // Caps the column at 560 dp on wide screens: on a 1200 dp wide tablet the column
                // gets an exact 560 dp, and narrower screens keep their own measure spec.
                int maxWidth = dp(560);
                if (MeasureSpec.getSize(width) > maxWidth)
                    width = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
                super.onMeasure(width, height);
            }
        };
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(20), dp(16), dp(24));

        LinearLayout title = new LinearLayout(this);
        title.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        logo.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        title.addView(logo, new LinearLayout.LayoutParams(dp(64), dp(64)));
        TextView name = new TextView(this);
        name.setText("The Void");
        name.setTextColor(Color.WHITE);
        name.setTextSize(30);
        name.setTypeface(Typeface.SERIF);
        name.setPadding(dp(12), 0, 0, 0);
        title.addView(name);
        column.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The game card's heading toggles its details; enable redraws the arrow and the
        // visibility.
        LinearLayout gameCard = card(column);
        filesHeading = heading("");
        filesHeading.setMinHeight(dp(48));
        filesHeading.setFocusable(true);
        filesHeading.setOnClickListener(v -> { filesExpanded = !filesExpanded; enable(); });
        gameCard.addView(filesHeading);
        LinearLayout files = new LinearLayout(this);
        files.setOrientation(LinearLayout.VERTICAL);
        fileDetails = files;
        gameCard.addView(files);

        gameTitle = label("", 18, Color.WHITE);
        gameTitle.setTypeface(Typeface.DEFAULT_BOLD);
        files.addView(gameTitle);
        gamePath = label("", 13, GREY);
        files.addView(gamePath);

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(0, dp(10), 0, dp(4));
        // The archive and folder buttons share the row equally, each at weight 1.
        archiveButton = button(text(T_ARCHIVE), false, this::pickArchive);
        folderButton = button(text(T_FOLDER), false,
                () -> pickFolder(ASK_FOLDER, base.isDirectory() ? base : null));
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, dp(48), 1);
        left.setMargins(0, 0, dp(6), 0);
        actions.addView(archiveButton, left);
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, dp(48), 1);
        right.setMargins(dp(6), 0, 0, 0);
        actions.addView(folderButton, right);
        files.addView(actions);
        files.addView(label(text(T_HINT), 13, GREY));

        copies = new LinearLayout(this);
        copies.setOrientation(LinearLayout.VERTICAL);
        files.addView(copies);

        // The unpacking progress lives in the game card and stays hidden until showProgress sees a
        // running job.
        LinearLayout progressPanel = new LinearLayout(this);
        progressPanel.setOrientation(LinearLayout.VERTICAL);
        gameCard.addView(progressPanel);
        progressBox = progressPanel;
        progressPanel.addView(heading(text(T_UNPACKING_TITLE)));
        progressTarget = label("", 13, GREY);
        progressPanel.addView(progressTarget);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(GOLD));
        progressPanel.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(18)));
        progressText = label("", 14, Color.WHITE);
        progressPanel.addView(progressText);
        stopButton = button(text(T_STOP), false, this::askStop);
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(44));
        stopParams.setMargins(0, dp(10), 0, 0);
        progressPanel.addView(stopButton, stopParams);
        progressBox.setVisibility(GONE);

        // status() also adds the recovery-actions row under the note.
        note = status(gameCard);

        LinearLayout options = card(column);
        optionsBox = options;
        // These frames are refilled on each refresh, because the toggles and the frame-rate row
        // are built with the current values.
        skipBox = new FrameLayout(this);
        options.addView(skipBox);
        memoryBox = new FrameLayout(this);
        options.addView(memoryBox);
        fpsBox = new FrameLayout(this);
        options.addView(fpsBox);
        // Hidden until a preview finds files to remove; enable decides.
        cleanupButton = button(text(T_CLEAN), false, this::scanCleanup);
        cleanupButton.setVisibility(GONE);
        options.addView(cleanupButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        cleanupNote = status(options);

        LinearLayout textureCard = card(column);
        texBox = textureCard;
        // Collapsed by default; the heading opens it.
        LinearLayout texTitle = new LinearLayout(this);
        texTitle.setGravity(Gravity.CENTER_VERTICAL);
        texTitle.setMinimumHeight(dp(48));
        texHeading = heading("");
        texTitle.addView(texHeading);
        texSupport = label("", 13, GREY);
        texSupport.setGravity(Gravity.END);
        texSupport.setPadding(dp(8), 0, 0, 0);
        texTitle.addView(texSupport, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        texTitle.setFocusable(true);
        texTitle.setOnClickListener(v -> { texturesExpanded = !texturesExpanded; enable(); });
        textureCard.addView(texTitle);
        texState = label("", 13, GREY);
        textureCard.addView(texState);
        LinearLayout textureDetails = new LinearLayout(this);
        textureDetails.setOrientation(LinearLayout.VERTICAL);
        texDetails = textureDetails;
        textureCard.addView(textureDetails);
        texInfo = label("", 14, Color.WHITE);
        textureDetails.addView(texInfo);
        texAstc = button(text(T_TEX_ASTC), false, () -> askConvert(Textures.ASTC));
        texEtc2 = button(text(T_TEX_ETC2), false, () -> askConvert(Textures.ETC2));
        texRemove = button(text(T_TEX_REMOVE), false, this::askRemoveTextures);
        // The three texture buttons share the same row height and margin.
        for (View button : new View[] { texAstc, texEtc2, texRemove }) {
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(MATCH_PARENT, dp(46));
            row.setMargins(0, dp(8), 0, 0);
            textureDetails.addView(button, row);
        }
        // Shown instead of the details while a conversion runs.
        LinearLayout textureProgress = new LinearLayout(this);
        textureProgress.setOrientation(LinearLayout.VERTICAL);
        texProgressBox = textureProgress;
        texProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        texProgress.setMax(1000);
        texProgress.setProgressTintList(ColorStateList.valueOf(GOLD));
        textureProgress.addView(texProgress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(18)));
        texProgressText = label("", 14, Color.WHITE);
        textureProgress.addView(texProgressText);
        texStop = button(text(T_STOP), false, this::askStopTextures);
        LinearLayout.LayoutParams textureStopParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(44));
        textureStopParams.setMargins(0, dp(8), 0, 0);
        textureProgress.addView(texStop, textureStopParams);
        textureProgress.setVisibility(GONE);
        textureCard.addView(textureProgress);
        texNote = status(textureCard);

        LinearLayout access = card(column);
        // enable does not touch this card; refresh hides it once storage access is granted.
        permissionBox = access;
        access.addView(label(text(T_PERMISSION), 15, Color.WHITE));
        LinearLayout.LayoutParams allow = new LinearLayout.LayoutParams(MATCH_PARENT, dp(44));
        allow.setMargins(0, dp(10), 0, 0);
        access.addView(button(text(T_ALLOW), false, this::askStorage), allow);

        LinearLayout launch = card(column);
        // playNote sits above the Play button, so a launch error stays in view even when the
        // button hides.
        playNote = status(launch);
        // The primary button is a PlayButton, which refresh casts to restyle for the release's
        // library.
        play = button(text(T_PLAY), true, this::play);
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(60));
        playParams.setMargins(0, dp(18), 0, 0);
        launch.addView(play, playParams);

        LinearLayout diagnostics = card(column);
        diagnostics.addView(heading(text(T_ABOUT)));
        diagnosticButton = button(text(T_COPY_DIAG), false, this::copyDiagnostics);
        diagnostics.addView(diagnosticButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        diagnosticNote = status(diagnostics);

        scroll.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
    }

    private void refresh() {
        // The first time storage is readable, an interrupted unpacking is cleaned up and, if none
        // is selected yet, a game is chosen.
        boolean access = storage();
        if (access && !storageSeen) {     // the first time storage is allowed
            storageSeen = true;
            cleanStale();
            if (game == null) game = chosenGame(this, null);
        }
        permissionBox.setVisibility(access ? GONE : VISIBLE);

        if (game != null) {
            if (access) {
                // With access, the release's label and the Play button's style come from the game
                // folder; without it, only the folder name is shown.
                GameActivity.Release release = new GameActivity.Release(game);
                gameTitle.setText(release.label());
                ((PlayButton) play).style(release.library);
            } else {
                gameTitle.setText(game.getName());
            }
            gameTitle.setTextColor(Color.WHITE);
            gamePath.setText(game.getPath());
            gamePath.setVisibility(VISIBLE);
        } else {
            gameTitle.setText(text(T_NONE));
            gameTitle.setTextColor(GREY);
            gamePath.setVisibility(GONE);
        }

        copies.removeAllViews();
        List<File> found = access ? copies(base) : new ArrayList<File>();
        // The list of copies hides when the only copy is the selected game: [game] with game
        // selected is hidden, [game, game2] is shown with the selected one outlined.
        if (!found.isEmpty() && (found.size() != 1 || !found.get(0).equals(game))) {
            copies.addView(heading(text(T_FOUND)));
            for (File copy : found) copies.addView(copyRow(copy));
        }

        skipBox.removeAllViews();
        // Without access the switch is disabled and shows off, since the game's settings file
        // cannot be read.
        skipBox.addView(toggle(Settings.text(Settings.T_SKIP_INTRO),
                access && skipIntro(), access, null, this::setSkipIntro));

        memoryBox.removeAllViews();
        // Shown only on 64-bit, where largeAddressAware can be true; a change is saved under the
        // key that method reads.
        if (android.os.Process.is64Bit()) memoryBox.addView(toggle(text(T_LARGE_ADDRESS),
                largeAddressAware(this), true, text(T_LARGE_ADDRESS_WHY), value ->
                        prefs.edit().putBoolean("large_address_aware", value).apply()));
        // gameAccessible gates the texture scan in refreshTextures and the texture card in
        // showTextures.
        gameAccessible = access && game != null;
        fpsBox.removeAllViews();
        fpsBox.addView(fpsRow());
        fpsBox.setVisibility(access && game != null ? VISIBLE : GONE);

        // enable runs before the scans start, so the views already match the new state when they
        // begin.
        enable();
        refreshCleanup();
        refreshTextures();
    }

    private void enable() {
        // Idle means no unpacking, no short operation and no running conversion; idle() checks the
        // same.
        boolean idle = Unpacker.current == null && busy == null
                && (Textures.current == null || Textures.current.finished), access = storage();
        filesHeading.setText((filesExpanded ? "▾ " : "▸ ")
                + text(T_GAME).toUpperCase(Locale.getDefault()));
        // The file details hide while unpacking, and while a busy message sits in the main note,
        // so the progress or message stands in their place.
        fileDetails.setVisibility(filesExpanded && Unpacker.current == null
                && (busy == null || busyNote != note) ? VISIBLE : GONE);
        setEnabled(archiveButton, idle && access);
        setEnabled(folderButton, idle && access);
        play.setVisibility(game != null ? VISIBLE : GONE);
        ((View) play.getParent()).setVisibility(
                game != null || playNote.getVisibility() == VISIBLE ? VISIBLE : GONE);
        optionsBox.setVisibility(game != null ? VISIBLE : GONE);
        setEnabled(play, idle && access && game != null);
        // the cleanup button shows only for a preview of this game with files to remove
        boolean cleanupReady = access && game != null && cleanupPlan != null
                && game.equals(cleanupPlan.root) && !cleanupPlan.files.isEmpty();
        cleanupButton.setVisibility(cleanupReady ? VISIBLE : GONE);
        if (cleanupReady)
            cleanupButton.setText(text(T_CLEAN) + "  ·  " + size(cleanupPlan.bytes));
        setEnabled(cleanupButton, idle && cleanupReady);
        // Copy rows cannot be selected while any operation runs.
        for (int i = 0; i < copies.getChildCount(); i++)
            copies.getChildAt(i).setEnabled(idle);
        showTextures(idle && access);
    }

    private static void setEnabled(View view, boolean on) {
        view.setEnabled(on);
        // Disabled controls are also dimmed to 40% opacity.
        view.setAlpha(on ? 1f : 0.4f);
    }

    /** Marks a short operation as running, its message shown; null ends it. */
    private void setBusy(String message) {
        // A null message clears the note that showed the busy text. Example: scanCleanup puts its
        // text in cleanupNote, and setBusy(null) later clears cleanupNote, not the main note.
        setBusy(message == null && busyNote != null ? busyNote : note, message);
    }

    private void setBusy(TextView location, String message) {
        busy = message;
        busyNote = location;
        note(location, message, false);
        enable();
    }

    private void note(String message, boolean warning) {
        note(note, message, warning);
    }

    private void note(TextView location, String message, boolean warning) {
        // Whether anything changes is worked out before the note is updated: an empty note that
        // stays empty, or the same text in the same colour, is no change. Only a change rebuilds
        // the recovery actions, and only a warning records "last_error" for the diagnostic report
        // and adds buttons.
        boolean changed = (message == null ? location.getVisibility() != GONE
                : !message.contentEquals(location.getText()))
                || location.getCurrentTextColor() != (warning ? RED : GOLD);
        location.setVisibility(message != null ? VISIBLE : GONE);
        location.setText(message);
        location.setTextColor(warning ? RED : GOLD);
        if (!changed) return;

        LinearLayout actions = recoveryActions.get(location);
        if (actions == null) return;
        actions.removeAllViews();
        if (!warning || message == null) return;
        prefs.edit().putString("last_error", message).apply();

        // The game-card and play notes offer Folder and Archive, the texture note a rescan, the
        // cleanup note a new scan, and the diagnostic note another copy. Each action except the
        // copy checks idle() again when tapped.
        if (location == note || location == playNote) {
            actions.addView(button(text(T_FOLDER), false, () -> {
                if (idle()) pickFolder(ASK_FOLDER, base);
            }));
            actions.addView(button(text(T_ARCHIVE), false, () -> {
                if (idle()) pickArchive();
            }));
        } else if (location == texNote) {
            actions.addView(button(text(T_RETRY), false, () -> {
                if (idle() && texScanning == null) {
                    note(texNote, null, false);
                    texStatus = null;
                    refreshTextures();
                }
            }));
        } else if (location == cleanupNote) {
            actions.addView(button(text(T_RETRY), false, () -> {
                if (idle()) scanCleanup();
            }));
        } else if (location == diagnosticNote) {
            actions.addView(button(text(T_COPY_DIAG), false, this::copyDiagnostics));
        }
    }

    private TextView status(LinearLayout card) {
        // Hidden until note() gives it text. The polite live region lets screen readers announce
        // new messages. The actions row below is registered so note() can fill it.
        TextView note = label("", 14, GOLD);
        note.setVisibility(GONE);
        note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        card.addView(note);
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        card.addView(actions);
        recoveryActions.put(note, actions);
        return note;
    }

    private boolean idle() {
        return Unpacker.current == null && busy == null
                && (Textures.current == null || Textures.current.finished);
    }

    private void copyDiagnostics() {
        // The texture state line and the last error are read on the main thread; the GPU query and
        // the report run on a thread.
        if (copyingDiagnostics) return;
        copyingDiagnostics = true;
        setEnabled(diagnosticButton, false);
        note(diagnosticNote, text(T_DIAG_PREPARING), false);
        File selectedGame = game;
        String conversion = texState.getText().toString();
        String failure = prefs.getString("last_error", "");
        new Thread(() -> {
            String release = selectedGame == null ? "not selected"
                    : new GameActivity.Release(selectedGame).label();
            String gpu;
            // A GPU query that throws, including a native library that fails to link, becomes text
            // in the report rather than crashing the thread.
            try {
                Gpu information = Textures.gpu();
                gpu = information.renderer + "; GLES DXT="
                        + (information.probed ? information.s3tc : "unknown");
            } catch (RuntimeException | LinkageError unavailable) {
                gpu = "unavailable: " + unavailable;
            }
            String report = Diagnostics.report(this, release, gpu, "OpenGL ES", conversion, failure);
            handler.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                copyingDiagnostics = false;
                setEnabled(diagnosticButton, true);
                // Copying to the clipboard happens on the main thread; a failure shows as a
                // warning with a retry button.
                boolean copied = Diagnostics.copy(this, report);
                note(diagnosticNote, text(copied ? T_DIAG_COPIED : T_CLIP_FAILED), !copied);
            });
        }, "launcher-diagnostics").start();
    }

    private void error(String message) {
        note(message, true);
    }

    private AlertDialog.Builder dialog() {
        // All dialogs use the Material alert theme over the dark launcher.
        return new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
    }

    private LinearLayout card(LinearLayout column) {
        // A rounded, bordered, nearly opaque panel, added to the column 14 dp below the previous
        // one.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(10), dp(16), dp(14));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.argb(235, 18, 18, 26));
        shape.setCornerRadius(dp(14));
        shape.setStroke(dp(1), Color.argb(120, 255, 255, 255));
        card.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(14), 0, 0);
        column.addView(card, params);
        return card;
    }

    private TextView label(String text, float size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(4), 0, dp(2));
        return view;
    }

    private TextView heading(String text) {
        TextView view = label(text, 13, GOLD);
        view.setPadding(0, dp(8), 0, dp(2));
        return view;
    }

    private TextView button(String text, boolean primary, Runnable action) {
        // The primary variant is a PlayButton and keeps its own background; the others get a
        // rounded cell.
        TextView view = primary ? new PlayButton(this) : new TextView(this);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(primary ? 20 : 15);
        view.setTextColor(Color.WHITE);
        if (primary) view.setTypeface(Typeface.DEFAULT_BOLD);
        if (!primary) {
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(10));
            shape.setColor(CELL);
            view.setBackground(shape);
        }
        view.setOnClickListener(v -> action.run());
        return view;
    }

    private View copyRow(File folder) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(10));
        shape.setColor(CELL);
        // The selected copy gets a gold outline; tapping a row selects that folder.
        if (folder.equals(game)) shape.setStroke(dp(2), GOLD);
        row.setBackground(shape);

        row.addView(label(new GameActivity.Release(folder).label(), 15, Color.WHITE));
        row.addView(label(folder.getPath(), 12, GREY));
        row.setOnClickListener(v -> select(folder));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(6), 0, 0);
        row.setLayoutParams(params);
        return row;
    }

    private View fpsRow() {
        // The first refresh rate is taken as the display's rate, or 60 when the list is empty. The
        // choices are 0 (no limit) plus each rate below it and at least 30. Example: rates {120,
        // 90, 60, 30, 24} give display 120 and choices 0, 90, 60, 30.
        int[] rates = Settings.refreshRates(getWindowManager().getDefaultDisplay());
        int display = rates.length > 0 ? rates[0] : 60;
        List<Integer> shown = new ArrayList<>();
        shown.add(0);
        for (int rate : rates)
            if (rate < display && rate >= 30) shown.add(rate);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(label(text(T_FPS), 15, Color.WHITE));
        texts.addView(label(text(T_FPS_WHY), 12, GREY));
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView value = label(fpsName(settings.fpsLimit, display), 15, GOLD);
        value.setPadding(dp(10), 0, 0, 0);
        row.addView(value);

        row.setOnClickListener(v -> {
            String[] names = new String[shown.size()];
            // A saved limit that is not among the choices leaves the list with no item checked.
            int current = -1;
            for (int i = 0; i < names.length; i++) {
                names[i] = fpsName(shown.get(i), display);
                if (shown.get(i) == settings.fpsLimit) current = i;
            }
            dialog().setTitle(text(T_FPS))
                    .setSingleChoiceItems(names, current, (d, which) -> {
                        settings.fpsLimit = shown.get(which);
                        settings.save();
                        value.setText(fpsName(settings.fpsLimit, display));
                        Log.i("TheVoid", "launcher: frame limit " + settings.fpsLimit);
                        d.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
        return row;
    }

    private static String fpsName(int limit, int display) {
        // 0, negative values and anything at or above the display rate read as no limit: with
        // display 120, both 0 and 144 give "None (120 Hz)", while 90 gives "90 FPS".
        return limit <= 0 || limit >= display ? fmt(T_FPS_NONE, display) : fmt(T_FPS_VALUE, limit);
    }

    /**
     * Receives a toggle's new state.
     */
    private interface BoolSink { void set(boolean value); }

    private View toggle(String title, boolean checked, boolean enabled, String why, BoolSink changed) {
        // A drawn switch row: title and optional reason on the left, a knob on the right. The
        // one-element array holds the state shared by the drawing code, the accessibility delegate
        // and the click listener.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        texts.addView(label(title, 15, Color.WHITE));
        if (why != null) texts.addView(label(why, 12, GREY));
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        boolean[] state = { checked };
        View knob = new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                // The track is a pill of the view's size. The knob's radius is 0.8 × half the
                // height, placed at the right end when on and at the left end when off.
                float w = getWidth(), h = getHeight(), r = h / 2f;
                paint.setColor(state[0] ? GOLD_DARK : Color.rgb(85, 85, 95));
                canvas.drawRoundRect(0, 0, w, h, r, r, paint);
                paint.setColor(state[0] ? GOLD : Color.rgb(215, 215, 222));
                canvas.drawCircle(state[0] ? w - r : r, r, 0.8f * r, paint);
            }
        };
        // the row speaks for the switch, as one
        knob.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(52), dp(30));
        params.setMargins(dp(10), 0, 0, 0);
        row.addView(knob, params);
        row.setAlpha(enabled ? 1f : 0.45f);
        row.setFocusable(true);
        row.setEnabled(enabled);
        row.setContentDescription(why == null || why.isEmpty() ? title : title + "\n" + why);
        // Accessibility services are told this row is a checkable Switch with the current state.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Switch.class.getName());
                info.setCheckable(true);
                info.setChecked(state[0]);
            }

            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                event.setClassName(Switch.class.getName());
                event.setChecked(state[0]);
            }
        });
        // Disabled rows get no click listener. A tap flips the state, reports it, redraws the knob
        // and announces the change.
        if (enabled) row.setOnClickListener(v -> {
            state[0] = !state[0];
            changed.set(state[0]);
            knob.invalidate();
            row.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        });
        return row;
    }

    static String size(long bytes) {
        // Decimal units: 1,500,000,000 gives "1.5 GB", 25,300,000 gives "25 MB", and 4,560,000
        // gives "4.6 MB". Negative sizes show as 0.0 MB, and the decimal mark follows the default
        // locale.
        if (bytes >= 1000000000) return String.format(Locale.getDefault(), "%.1f %s", bytes / 1e9, text(T_GB));
        return String.format(Locale.getDefault(), bytes >= 10_000_000 ? "%.0f %s" : "%.1f %s",
                Math.max(0, bytes) / 1e6, text(T_MB));
    }

    static String progressText(long done, long total) {
        // "done of total", each formatted by size().
        return fmt(T_PROGRESS, size(done), size(total));
    }

    private String describe(Unpacker.Failure failure) {
        // Codes without their own case, including a cancel, fall through to E_IO with the
        // failure's detail.
        switch (failure.code) {
            case Unpacker.NOT_ZIP: return text(E_NOT_ZIP);
            case Unpacker.SPLIT: return text(E_SPLIT);
            case Unpacker.NO_GAME: return text(E_NO_GAME);
            case Unpacker.NOT_VOID: return fmt(E_NOT_VOID, failure.detail);
            case Unpacker.UNSAFE: return fmt(E_UNSAFE, failure.detail);
            case Unpacker.METHOD: return fmt(E_METHOD, failure.detail);
            case Unpacker.ENCRYPTED: return text(E_ENCRYPTED);
            case Unpacker.CORRUPT: return fmt(E_CORRUPT, failure.detail);
            case Unpacker.FULL: return text(E_FULL);
            case Unpacker.READ_ONLY: return fmt(E_READ_ONLY, failure.detail);
            default: return fmt(E_IO, failure.detail);
        }
    }

    static String text(int key) {
        // Picks a column: Russian, Ukrainian and Belarusian read column 1, German 2, Polish 3, and
        // every other language 0 (English).
        String language = Locale.getDefault().getLanguage();
        int column = "ru".equals(language) || "uk".equals(language) || "be".equals(language) ? 1
                : "de".equals(language) ? 2 : "pl".equals(language) ? 3 : 0;
        return TEXTS[key][column];
    }

    static String fmt(int key, Object... args) {
        // Formats with the default locale, so numbers in messages match the language of the text.
        return String.format(Locale.getDefault(), text(key), args);
    }

    /**
     * Opaque ARGB colours shared by notes, headings, buttons and the toggle: gold for normal notes
     * and headings, red for warnings.
     */
    private static final int GOLD = 0xFFFFCD32;
    private static final int GOLD_DARK = 0xFFAA7D14;
    private static final int CELL = 0xFF32323C;
    private static final int GREY = 0xFFA5A5B2;
    private static final int RED = 0xFFFF7D6E;

    /**
     * Four columns to a key: English, Russian (also for Ukrainian and Belarusian), German, Polish;
     * other languages get English.
     */
    private static final String[][] TEXTS = new String[][] {
            {"Game", "Игра", "Spiel", "Gra"},
            {"No game chosen yet", "Игра ещё не выбрана", "Noch kein Spiel gewählt", "Nie wybrano jeszcze gry"},
            {"ZIP archive…", "ZIP-архив…", "ZIP-Archiv…", "Archiwum ZIP…"},
            {"Folder…", "Папка…", "Ordner…", "Folder…"},
            {"The game's files: a ZIP archive of the game (it is unpacked) or a folder that holds them — the one with bin\\win32\\Game.exe.",
                    "Файлы игры: ZIP-архив с игрой (он будет распакован) или папка с ними — та, где лежит bin\\win32\\Game.exe.",
                    "Die Dateien des Spiels: ein ZIP-Archiv des Spiels (es wird entpackt) oder ein Ordner mit ihnen — der mit bin\\win32\\Game.exe.",
                    "Pliki gry: archiwum ZIP z grą (zostanie rozpakowane) albo folder z nimi — ten, w którym jest bin\\win32\\Game.exe."},
            {"On this phone", "На телефоне", "Auf diesem Telefon", "Na tym telefonie"},
            {"Play", "Играть", "Spielen", "Graj"},
            {"Reading the archive…", "Читаю архив…", "Das Archiv wird gelesen…", "Czytam archiwum…"},
            {"Looking for the game…", "Ищу игру…", "Das Spiel wird gesucht…", "Szukam gry…"},
            {"Where to unpack", "Куда распаковать", "Wohin entpacken", "Gdzie rozpakować"},
            {"%1$s\nFiles: %2$d, %3$s.\n\nChoose the folder for the game: an empty folder becomes the game's folder; in a folder that holds anything, a new folder TheVoid is made.",
                    "%1$s\nФайлов: %2$d, %3$s.\n\nВыберите папку для игры: пустая папка станет папкой игры, а в непустой будет создана новая папка TheVoid.",
                    "%1$s\nDateien: %2$d, %3$s.\n\nWählen Sie den Ordner für das Spiel: ein leerer Ordner wird der Ordner des Spiels, in einem nicht leeren entsteht ein neuer Ordner TheVoid.",
                    "%1$s\nPlików: %2$d, %3$s.\n\nWybierz folder na grę: pusty folder stanie się folderem gry, a w niepustym powstanie nowy folder TheVoid."},
            {"Choose a folder", "Выбрать папку", "Ordner wählen", "Wybierz folder"},
            {"Cancel", "Отмена", "Abbrechen", "Anuluj"},
            {"Unpack the game?", "Распаковать игру?", "Spiel entpacken?", "Rozpakować grę?"},
            {"%1$s\n%2$s → %3$s\nFree there: %4$s", "%1$s\n%2$s → %3$s\nСвободно там: %4$s",
                    "%1$s\n%2$s → %3$s\nDort frei: %4$s", "%1$s\n%2$s → %3$s\nWolne miejsce tam: %4$s"},
            {"The chosen folder is not empty: the game goes into a new folder %s in it.",
                    "В выбранной папке уже что-то есть — игра ляжет в новую папку %s внутри неё.",
                    "Der gewählte Ordner ist nicht leer: das Spiel kommt in einen neuen Ordner %s darin.",
                    "Wybrany folder nie jest pusty: gra trafi do nowego folderu %s w nim."},
            {"Unpack", "Распаковать", "Entpacken", "Rozpakuj"},
            {"Another folder", "Другая папка", "Anderer Ordner", "Inny folder"},
            {"Use this folder", "Взять эту папку", "Diesen Ordner nehmen", "Użyj tego folderu"},
            {"Unpacking The Void", "Распаковка The Void", "The Void wird entpackt", "Rozpakowywanie The Void"},
            {"%1$s of %2$s", "%1$s из %2$s", "%1$s von %2$s", "%1$s z %2$s"},
            {"Stop", "Прервать", "Stoppen", "Przerwij"},
            {"Stop unpacking? What is unpacked so far is removed.",
                    "Прервать распаковку? Уже распакованное будет удалено.",
                    "Entpacken stoppen? Bereits Entpacktes wird gelöscht.",
                    "Przerwać rozpakowywanie? To, co już rozpakowano, zostanie usunięte."},
            {"Continue", "Продолжить", "Weiter", "Kontynuuj"},
            {"The game is unpacked", "Игра распакована", "Das Spiel ist entpackt", "Gra jest rozpakowana"},
            {"The game is in %1$s.\n\nDelete the archive %2$s (%3$s)?",
                    "Игра в папке %1$s.\n\nУдалить архив %2$s (%3$s)?",
                    "Das Spiel liegt in %1$s.\n\nDas Archiv %2$s (%3$s) löschen?",
                    "Gra jest w %1$s.\n\nUsunąć archiwum %2$s (%3$s)?"},
            {"Delete", "Удалить", "Löschen", "Usuń"},
            {"Keep", "Оставить", "Behalten", "Zostaw"},
            {"The archive is deleted", "Архив удалён", "Das Archiv ist gelöscht", "Archiwum usunięte"},
            {"The archive could not be deleted", "Не удалось удалить архив", "Das Archiv konnte nicht gelöscht werden", "Nie udało się usunąć archiwum"},
            {"Unpacking failed", "Распаковка не удалась", "Entpacken fehlgeschlagen", "Rozpakowywanie nie powiodło się"},
            {"Unpacking stopped; nothing is left of it", "Распаковка прервана, от неё ничего не осталось",
                    "Entpacken gestoppt; davon ist nichts übrig", "Rozpakowywanie przerwane; nic po nim nie zostało"},
            {"The last unpacking was interrupted; what it had unpacked is removed",
                    "Прошлая распаковка прервалась — распакованное ею удалено",
                    "Das letzte Entpacken wurde unterbrochen; was es entpackt hatte, ist gelöscht",
                    "Poprzednie rozpakowywanie zostało przerwane; to, co rozpakowało, usunięto"},
            {"The game reads its files and keeps its saves in the phone's storage: allow access to files.",
                    "Игра читает свои файлы и хранит сохранения в памяти телефона: разрешите доступ к файлам.",
                    "Das Spiel liest seine Dateien und speichert seine Spielstände im Speicher des Telefons: erlauben Sie den Zugriff auf Dateien.",
                    "Gra czyta swoje pliki i trzyma zapisy w pamięci telefonu: zezwól na dostęp do plików."},
            {"Allow", "Разрешить", "Erlauben", "Zezwól"},
            {"GB", "ГБ", "GB", "GB"},
            {"MB", "МБ", "MB", "MB"},
            {"not in this release", "нет в этой версии игры", "nicht in dieser Version", "nie w tej wersji gry"},
            {"OK", "OK", "OK", "OK"},
            {"This is not a ZIP archive, or it is damaged.",
                    "Это не ZIP-архив, или он повреждён.",
                    "Das ist kein ZIP-Archiv, oder es ist beschädigt.",
                    "To nie jest archiwum ZIP albo jest uszkodzone."},
            {"The archive is split into parts: join them into one ZIP.",
                    "Архив разбит на части: соберите его в один ZIP.",
                    "Das Archiv ist in Teile geteilt: fügen Sie es zu einem ZIP zusammen.",
                    "Archiwum jest podzielone na części: połącz je w jeden ZIP."},
            {"There is no bin\\win32\\Game.exe in the archive.",
                    "В архиве нет bin\\win32\\Game.exe.",
                    "Im Archiv ist kein bin\\win32\\Game.exe.",
                    "W archiwum nie ma bin\\win32\\Game.exe."},
            {"The game in the archive (%s) has no data\\info.xml: it is not The Void.",
                    "У игры в архиве (%s) нет data\\info.xml — это не The Void.",
                    "Das Spiel im Archiv (%s) hat kein data\\info.xml: es ist nicht The Void.",
                    "Gra w archiwum (%s) nie ma data\\info.xml: to nie The Void."},
            {"The archive has a path that leads out of its folder: %s",
                    "В архиве есть путь, ведущий за пределы его папки: %s",
                    "Das Archiv enthält einen Pfad, der aus seinem Ordner führt: %s",
                    "Archiwum zawiera ścieżkę prowadzącą poza jego folder: %s"},
            {"The archive is packed with %s; a ZIP packed with Deflate, Deflate64 or not packed is needed.",
                    "Архив сжат методом %s; нужен ZIP со сжатием Deflate, Deflate64 или без сжатия.",
                    "Das Archiv ist mit %s gepackt; nötig ist ein ZIP mit Deflate, Deflate64 oder ohne Packen.",
                    "Archiwum jest spakowane metodą %s; potrzebny jest ZIP z Deflate, Deflate64 lub bez kompresji."},
            {"The archive is encrypted.", "Архив зашифрован.", "Das Archiv ist verschlüsselt.", "Archiwum jest zaszyfrowane."},
            {"%s came out of the archive damaged (CRC): the archive is damaged.",
                    "%s распаковался с ошибкой (CRC): архив повреждён.",
                    "%s kam beschädigt aus dem Archiv (CRC): das Archiv ist beschädigt.",
                    "%s rozpakował się z błędem (CRC): archiwum jest uszkodzone."},
            {"The storage ran out of space.", "В хранилище кончилось место.", "Der Speicher ist voll.", "Zabrakło miejsca w pamięci."},
            {"The app cannot write into %s: choose a folder in the phone's internal storage.",
                    "Приложение не может писать в %s: выберите папку во внутренней памяти телефона.",
                    "Die App kann nicht in %s schreiben: wählen Sie einen Ordner im internen Speicher des Telefons.",
                    "Aplikacja nie może zapisywać w %s: wybierz folder w pamięci wewnętrznej telefonu."},
            {"Error: %s", "Ошибка: %s", "Fehler: %s", "Błąd: %s"},
            {"Not enough space: %1$s needed, %2$s free.",
                    "Не хватает места: нужно %1$s, свободно %2$s.",
                    "Nicht genug Platz: %1$s nötig, %2$s frei.",
                    "Za mało miejsca: potrzeba %1$s, wolne %2$s."},
            {"This is not on the phone's storage (a cloud?): choose a file or a folder on the phone.",
                    "Это не в памяти телефона (облако?): выберите файл или папку на телефоне.",
                    "Das liegt nicht im Speicher des Telefons (eine Cloud?): wählen Sie eine Datei oder einen Ordner auf dem Telefon.",
                    "To nie jest w pamięci telefonu (chmura?): wybierz plik lub folder na telefonie."},
            {"There is no bin\\win32\\Game.exe in this folder, above it or below it.",
                    "Ни в этой папке, ни выше, ни ниже нет bin\\win32\\Game.exe.",
                    "Weder in diesem Ordner noch darüber oder darunter ist bin\\win32\\Game.exe.",
                    "Ani w tym folderze, ani wyżej, ani niżej nie ma bin\\win32\\Game.exe."},
            {"%s has no data\\info.xml: it is not The Void.",
                    "В %s нет data\\info.xml — это не The Void.",
                    "%s hat kein data\\info.xml: es ist nicht The Void.",
                    "%s nie ma data\\info.xml: to nie The Void."},
            {"This APK does not carry the game's module images (%s), and they are not in /sdcard/TheVoid either.",
                    "В этом APK нет образов модулей игры (%s), и в /sdcard/TheVoid их тоже нет.",
                    "Diese APK enthält die Modulabbilder des Spiels nicht (%s), und in /sdcard/TheVoid sind sie auch nicht.",
                    "Ten APK nie zawiera obrazów modułów gry (%s), a w /sdcard/TheVoid też ich nie ma."},
            {"This APK has no library for this release (%s).",
                    "В этом APK нет библиотеки для этой версии игры (%s).",
                    "Diese APK hat keine Bibliothek für diese Version (%s).",
                    "Ten APK nie ma biblioteki dla tej wersji gry (%s)."},
            {"Choose the archive again.", "Выберите архив ещё раз.", "Wählen Sie das Archiv noch einmal.", "Wybierz archiwum jeszcze raz."},
            {"This folder already holds the game.", "В этой папке уже есть игра.",
                    "In diesem Ordner ist das Spiel schon.", "W tym folderze już jest gra."},
            {"Remove extra game files…", "Удалить лишние файлы игры…",
                    "Überflüssige Spieldateien entfernen…", "Usuń zbędne pliki gry…"},
            {"Counting extra files…", "Подсчёт лишних файлов…",
                    "Überflüssige Dateien werden gezählt…", "Liczenie zbędnych plików…"},
            {"No extra files found", "Лишних файлов не найдено",
                    "Keine überflüssigen Dateien gefunden", "Nie znaleziono zbędnych plików"},
            {"%1$s\nFiles: %2$d. Reclaimable: %3$s.\nGame data, saves, settings and caches are kept.\n\nRemove these files?\n",
                    "%1$s\nФайлов: %2$d. Освободится: %3$s.\nДанные игры, сохранения, настройки и кэши сохраняются.\n\nУдалить эти файлы?\n",
                    "%1$s\nDateien: %2$d. Frei werdend: %3$s.\nSpieldaten, Spielstände, Einstellungen und Caches bleiben.\n\nDiese Dateien löschen?\n",
                    "%1$s\nPlików: %2$d. Do odzyskania: %3$s.\nDane gry, zapisy, ustawienia i pamięci podręczne pozostają.\n\nUsunąć te pliki?\n"},
            {"Removing extra files…", "Удаление лишних файлов…",
                    "Überflüssige Dateien werden entfernt…", "Usuwanie zbędnych plików…"},
            {"Freed: %s", "Освобождено: %s", "Freigegeben: %s", "Odzyskano: %s"},
            {"Textures", "Текстуры", "Texturen", "Tekstury"},
            {"Graphics: %s.", "Видеокарта: %s.", "Grafik: %s.", "Grafika: %s."},
            {"It reads the game's DXT textures itself: they go to it as they are, nothing to convert.",
                    "Она сама читает текстуры игры в формате DXT — они идут в неё как есть, конвертировать ничего не нужно.",
                    "Sie liest die DXT-Texturen des Spiels selbst: sie gehen unverändert hinein, nichts zu konvertieren.",
                    "Sama czyta tekstury gry w formacie DXT — trafiają do niej bez zmian, nic nie trzeba konwertować."},
            {"It does not read the game's DXT textures: they are unpacked while loading, taking 4–8 times the memory and slowing the picture. Convert them once into a format it reads itself.",
                    "Она не читает текстуры игры в формате DXT: при загрузке их приходится распаковывать — в 4–8 раз больше памяти и медленнее картинка. Сконвертируйте их один раз в формат, который видеокарта читает сама.",
                    "Sie liest die DXT-Texturen des Spiels nicht: sie werden beim Laden entpackt, brauchen 4–8-mal so viel Speicher und bremsen das Bild. Konvertieren Sie sie einmal in ein Format, das sie selbst liest.",
                    "Nie czyta tekstur gry w formacie DXT: przy wczytywaniu trzeba je rozpakowywać — 4–8 razy więcej pamięci i wolniejszy obraz. Przekonwertuj je raz do formatu, który karta czyta sama."},
            {"Textures: %1$d (%2$s). The converted copy takes %3$s; free: %4$s. The originals stay.",
                    "Текстур: %1$d (%2$s). Сконвертированная копия займёт %3$s; свободно: %4$s. Оригиналы остаются.",
                    "Texturen: %1$d (%2$s). Die konvertierte Kopie braucht %3$s; frei: %4$s. Die Originale bleiben.",
                    "Tekstur: %1$d (%2$s). Przekonwertowana kopia zajmie %3$s; wolne: %4$s. Oryginały zostają."},
            {"Converted to %1$s: %2$d textures, %3$s.",
                    "Сконвертированы в %1$s. Текстур: %2$d, %3$s.",
                    "In %1$s konvertiert: %2$d Texturen, %3$s.",
                    "Przekonwertowane do %1$s. Tekstur: %2$d, %3$s."},
            {"It was made from other game files: convert again.",
                    "Копия сделана из других файлов игры — сконвертируйте заново.",
                    "Sie stammt aus anderen Spieldateien: erneut konvertieren.",
                    "Kopia powstała z innych plików gry — przekonwertuj ponownie."},
            {"Convert to ASTC (better quality)", "Конвертировать в ASTC (качество выше)",
                    "In ASTC konvertieren (bessere Qualität)", "Konwertuj do ASTC (lepsza jakość)"},
            {"Convert to ETC2 (faster)", "Конвертировать в ETC2 (быстрее)",
                    "In ETC2 konvertieren (schneller)", "Konwertuj do ETC2 (szybciej)"},
            {"Delete the converted textures", "Удалить сконвертированные текстуры",
                    "Konvertierte Texturen löschen", "Usuń przekonwertowane tekstury"},
            {"Converting the textures", "Конвертация текстур",
                    "Texturen werden konvertiert", "Konwersja tekstur"},
            {"Texture %1$d of %2$d", "Текстура %1$d из %2$d",
                    "Textur %1$d von %2$d", "Tekstura %1$d z %2$d"},
            {"The textures are converted", "Текстуры сконвертированы",
                    "Die Texturen sind konvertiert", "Tekstury przekonwertowane"},
            {"Texture conversion failed", "Конвертация текстур не удалась",
                    "Texturkonvertierung fehlgeschlagen", "Konwersja tekstur nie powiodła się"},
            {"Conversion stopped; nothing of it is left", "Конвертация прервана, от неё ничего не осталось",
                    "Konvertierung gestoppt; davon ist nichts übrig", "Konwersja przerwana; nic po niej nie zostało"},
            {"Not enough space: %1$s needed, %2$s free.",
                    "Не хватает места: нужно %1$s, свободно %2$s.",
                    "Nicht genug Platz: %1$s nötig, %2$s frei.",
                    "Za mało miejsca: potrzeba %1$s, wolne %2$s."},
            {"Convert %1$d textures to %2$s? It takes some minutes and %3$s on the storage; the game's own files stay as they are.",
                    "Сконвертировать текстуры в %2$s? Текстур: %1$d. Это займёт несколько минут и %3$s памяти; файлы игры не меняются.",
                    "%1$d Texturen in %2$s konvertieren? Das dauert einige Minuten und braucht %3$s Speicher; die Spieldateien bleiben.",
                    "Przekonwertować tekstury do %2$s? Tekstur: %1$d. To potrwa kilka minut i zajmie %3$s pamięci; pliki gry się nie zmieniają."},
            {"Reading the textures…", "Читаю текстуры…",
                    "Texturen werden gelesen…", "Czytam tekstury…"},
            {"The converter is missing from this APK.", "В этом APK нет конвертера текстур.",
                    "Dieser APK fehlt der Texturkonverter.", "W tym APK brakuje konwertera tekstur."},
            {"Delete the converted textures (%s)? The game then unpacks the DXT textures again while loading.",
                    "Удалить сконвертированные текстуры (%s)? Игра снова будет распаковывать DXT при загрузке.",
                    "Die konvertierten Texturen (%s) löschen? Das Spiel entpackt die DXT-Texturen dann wieder beim Laden.",
                    "Usunąć przekonwertowane tekstury (%s)? Gra znów będzie rozpakowywać DXT przy wczytywaniu."},
            {"(Not needed on this phone.)", "(На этом телефоне не нужна.)",
                    "(Auf diesem Telefon nicht nötig.)", "(Na tym telefonie niepotrzebna.)"},
            {"Stop converting? What is converted so far is removed.",
                    "Прервать конвертацию? Уже сконвертированное будет удалено.",
                    "Konvertierung stoppen? Bereits Konvertiertes wird gelöscht.",
                    "Przerwać konwersję? To, co już przekonwertowano, zostanie usunięte."},
            {"Writing the index…", "Записываю индекс…", "Der Index wird geschrieben…", "Zapisuję indeks…"},
            {"The textures are converted in %d s", "Текстуры сконвертированы за %d с",
                    "Die Texturen sind in %d s konvertiert", "Tekstury przekonwertowano w %d s"},
            {"The game's textures could not be read.", "Не удалось прочитать текстуры игры.",
                    "Die Texturen des Spiels sind nicht lesbar.", "Nie udało się odczytać tekstur gry."},
            {"Frame rate limit", "Ограничение FPS",
                    "Bildratenbegrenzung", "Limit klatek na sekundę"},
            {"The display's own refresh rates. A lower limit keeps the phone cooler and the battery longer.",
                    "Частоты обновления этого дисплея. Чем ниже предел, тем меньше греется телефон и дольше живёт батарея.",
                    "Die Bildwiederholraten dieses Displays. Eine niedrigere Grenze hält das Telefon kühler und den Akku länger.",
                    "Częstotliwości odświeżania tego ekranu. Niższy limit to chłodniejszy telefon i dłuższa praca baterii."},
            {"None (%d Hz)", "Нет (%d Гц)", "Keine (%d Hz)", "Brak (%d Hz)"},
            {"%d FPS", "%d FPS", "%d FPS", "%d FPS"},
            {"The system file picker is unavailable. Enable the Files app in Android settings and try again.",
                    "Системный выбор файлов недоступен. Включите приложение «Файлы» в настройках Android и попробуйте снова.",
                    "Die System-Dateiauswahl ist nicht verfügbar. Aktivieren Sie die App „Dateien“ in den Android-Einstellungen und versuchen Sie es erneut.",
                    "Systemowy wybór plików jest niedostępny. Włącz aplikację „Pliki” w ustawieniach Androida i spróbuj ponownie."},
            {"Full support", "Полная поддержка",
                    "Volle Unterstützung", "Pełna obsługa"},
            {"Conversion recommended", "Рекомендуется конвертация",
                    "Konvertierung empfohlen", "Zalecana konwersja"},
            {"DXT support could not be checked.", "Не удалось проверить поддержку DXT.",
                    "Die DXT-Unterstützung konnte nicht geprüft werden.",
                    "Nie udało się sprawdzić obsługi DXT."},
            {"About", "О приложении",
                    "Über die App", "O aplikacji"},
            {"Copy diagnostic report", "Скопировать отчёт диагностики",
                    "Diagnosebericht kopieren", "Kopiuj raport diagnostyczny"},
            {"Diagnostic report copied", "Отчёт диагностики скопирован",
                    "Diagnosebericht kopiert", "Raport diagnostyczny skopiowany"},
            {"Could not copy the report", "Не удалось скопировать отчёт",
                    "Bericht konnte nicht kopiert werden", "Nie udało się skopiować raportu"},
            {"Check again", "Проверить снова",
                    "Erneut prüfen", "Sprawdź ponownie"},
            {"Original textures", "Оригинальные текстуры",
                    "Originaltexturen", "Oryginalne tekstury"},
            {"Converted to %s", "Конвертировано в %s",
                    "In %s konvertiert", "Przekonwertowano do %s"},
            {"Texture check failed", "Не удалось проверить текстуры",
                    "Texturprüfung fehlgeschlagen", "Nie udało się sprawdzić tekstur"},
            {"outdated copy", "устаревшая копия",
                    "veraltete Kopie", "nieaktualna kopia"},
            {"Preparing report…", "Подготовка отчёта…",
                    "Bericht wird vorbereitet…", "Przygotowywanie raportu…"},
            {"Game memory limit up to 4 GB", "Лимит памяти игры до 4 ГБ",
                    "Speicherlimit des Spiels bis 4 GB", "Limit pamięci gry do 4 GB"},
            {"Enabled by default with at least 5 GiB RAM. Applies when the game starts again.",
                    "Включено по умолчанию при наличии минимум 5 ГиБ ОЗУ. Применяется при новом запуске игры.",
                    "Standardmäßig ab 5 GiB RAM aktiviert. Gilt beim nächsten Spielstart.",
                    "Domyślnie włączone przy co najmniej 5 GiB RAM. Zmiana działa po ponownym uruchomieniu gry."},
            {"The converted textures are deleted", "Сконвертированные текстуры удалены",
                    "Die konvertierten Texturen sind gelöscht", "Przekonwertowane tekstury usunięte"},
    };
}
