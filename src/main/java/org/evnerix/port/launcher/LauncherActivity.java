/*
 * Drives the launcher screen. It builds a scrolling layout of section cards once, then rebuilds
 * any section on demand through refresh, and it hands long operations to Work jobs whose progress
 * a polling runnable copies into one shared panel. At startup, migration, recovery of interrupted
 * imports and GPU detection run on background threads, and any automatic or requested launch waits
 * until both the initialization and GPU results have arrived. Game files come from a picked
 * folder, a zip archive or an installer. An opened archive and its plan are parked in pending
 * fields until the user confirms unpacking or mounting, and dropPending releases them otherwise.
 * Background tasks post their results to the main-looper handler, and the callbacks that change
 * views and fields run there.
 */
package org.evnerix.port.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public final class LauncherActivity extends Activity {
    /**
     * Request codes for pickers and permission prompts, dispatched in onActivityResult. pick also
     * takes ASK_FOLDER, ASK_ZIP and ASK_TARGET as the kind of picker, separately from the request
     * code, so a folder picker can answer ASK_TARGET or ASK_GOG_TARGET and a file picker can
     * answer ASK_DRIVER.
     */
    private static final int ASK_FOLDER = 1;
    private static final int ASK_ZIP = 2;
    private static final int ASK_TARGET = 3;
    /**
     * Every runtime permission and all-files request shares this one code.
     * onRequestPermissionsResult therefore tells them apart only by whether pendingJob or
     * pendingPlay was set before asking.
     */
    private static final int ASK_PERMISSION = 4;
    private static final int ASK_DRIVER = 5;
    private static final int ASK_GOG = 6;
    private static final int ASK_GOG_TARGET = 7;
    /**
     * Delay between checks while the renderer probe runs. The play retry loop and probeWatch both
     * use it.
     */
    private static final long PROBE_POLL_MS = 400L;
    /**
     * Target value for startTextures that asks the backend to remove originals. Being negative, it
     * differs from 0, which undoes a conversion, and from the format values 1 and 2.
     */
    private static final int TEX_REMOVE_ORIGINALS = -1;

    /**
     * Set in onResume and cleared in onPause. watcher calls finished only while this is true, so a
     * job that ends in the background is reported when onResume reposts watcher after the next
     * resume.
     */
    static volatile boolean visible;

    /**
     * Boolean intent extra; when true, autoLaunch declines, so the launcher screen stays shown
     * even if an automatic start would otherwise qualify.
     */
    static final String EXTRA_SHOW = "launcher.show";

    /**
     * Message views keyed by section number, created lazily by message() and kept across
     * refreshes, so a note outlives the removal and rebuild of its section's views.
     */
    private final Map<Integer, android.widget.TextView> notes = new HashMap<>();
    /**
     * Per-section columns holding the message view as child 0, followed by any recovery buttons
     * note adds. attach moves each one into the freshly built card.
     */
    private final Map<Integer, LinearLayout> notices = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Spec spec;
    private PortHooks hooks;
    private TextureBackend textures;

    private Ui ui;
    private Gpu gpu;

    /**
     * onCreate falls back to the first distribution, and most methods dereference this without a
     * null check.
     */
    private Spec.Distribution selected;
    /**
     * True only on a fresh start with no job running. launchWhenReady consumes it once, and any
     * user interaction clears it.
     */
    private boolean autoLaunchPending;
    /**
     * Set from the launcher.play extra on a fresh start, or by a play tap during initialization.
     * launchWhenReady replays it through playRequested.
     */
    private boolean playRequestedPending;
    private boolean filesExpanded;
    /**
     * Id of the distribution whose missing files last unfolded the files section, so refreshFiles
     * unfolds it only once per distribution.
     */
    private String promptedFiles;
    private boolean texturesExpanded;
    /**
     * Last error note text, persisted under choices/lastError, saved in the instance state and
     * included in the diagnostics report.
     */
    private volatile String lastError = "";
    /**
     * Non-null while a short background step runs. It makes idle() false and hides the body of
     * busySection's card.
     */
    private String busy;
    /**
     * Section whose note shows the busy text. setBusy(null) reuses it so that the right note is
     * cleared.
     */
    private int busySection = 5;

    private LinearLayout update;

    private LinearLayout work;
    private android.widget.TextView workTitle;
    private ProgressBar workBar;
    private android.widget.TextView workText;
    private android.widget.TextView workStop;

    private LinearLayout main;
    private LinearLayout side;
    private LinearLayout permissions;

    /**
     * Latest scan result, valid only while textureSource equals the current textureSourceKey().
     */
    private TextureBackend.Scan textureScan;
    private String textureSource;
    /**
     * True while a scan thread is running, so refreshTextures never starts a second one.
     */
    private boolean textureScanning;
    /**
     * Incremented by runJob; scan callbacks compare it with the value captured at scan start and
     * drop results from before a job.
     */
    private long textureEpoch;
    /**
     * True until initialize's background step reports back. While it is true, several sections
     * show only a waiting state and play taps are queued.
     */
    private boolean initializing = true;

    /**
     * Archive state held between readArchive and the user's choice in askImport. This activity
     * owns the open Zip until unpack or mount hands it to a job, or dropPending closes it.
     */
    private File pendingFile;
    private Uri pendingUri;
    private Zip pendingZip;
    private List<Install.ArchivePart> pendingPlan;
    /**
     * A play or job deferred behind a permission prompt; onRequestPermissionsResult takes and
     * clears whichever is set.
     */
    private Spec.Distribution pendingPlay;
    private Work.Job pendingJob;
    /**
     * Distribution id the folder picker was opened for. chooseFolder prefers it over selected and
     * then clears it.
     */
    private String folderDistribution;
    /**
     * True while a folder pick waits for all-files access; resumeFolderPicker reopens the picker
     * once access is granted.
     */
    private boolean folderPermissionPending;
    /**
     * Installer path and distribution id kept, and saved in the instance state, so an
     * ASK_GOG_TARGET result can find them after the picker returns.
     */
    private String gogSetup;
    private String gogDistribution;

    /**
     * A refresh requested while a finger was down, replayed when the gesture ends.
     */
    private boolean refreshPending;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; refresh defers while it is set.
     */
    private boolean touching;
    private boolean checking;
    /**
     * Set once the game has been started. idle() turns false, deferred refreshes are skipped, and
     * onStop finishes the activity.
     */
    private boolean finishAfterLaunch;
    /**
     * Held as Object and cast back in onDestroy; it is only assigned on API 33 and later.
     */
    private Object backCallback;

    /**
     * Polls Work.current every 250 ms while a job runs and mirrors title, bar, text and stop
     * button into the panel. Once the job has finished, it calls finished a single time while
     * visible and stops reposting; finished nulls Work.current, so the next run only hides the
     * panel.
     */
    private final Runnable watcher = new Runnable() {
        @Override
        public void run() {
            Work.Job job = Work.current;
            if (job == null) {
                work.setVisibility(View.GONE);
                return;
            }
            work.setVisibility(job.finished ? View.GONE : View.VISIBLE);
            if (!job.finished) {
                workTitle.setText(job.title.toUpperCase(java.util.Locale.getDefault()));
                // A total of zero or less means the size is not known yet, so the bar spins
                // instead of showing a fraction.
                workBar.setIndeterminate(job.total <= 0);
                workBar.setProgress(job.permille());
                String text = job.progressText(LauncherActivity.this);
                // The current file name is appended after a middle dot only when the job reports
                // one.
                workText.setText(job.file.isEmpty() ? text : text + " · " + job.file);
                // The stop button is disabled once cancellation has been requested, so askStop
                // cannot be triggered twice for the same job.
                Ui.enable(workStop, !job.cancelled);
                handler.postDelayed(this, 250);
                return;
            }
            // Not visible means no repost. onResume posts watcher again when Work.current is still
            // set, and the finished job is reported then.
            if (visible) {
                finished(job);
            }
        }
    };

    /**
     * Chooses the distribution, restores UI flags, builds the views, and then starts
     * initialization and GPU detection in parallel. Each callback calls launchWhenReady, which
     * succeeds only once the other has reported, so whichever finishes last performs the automatic
     * or requested launch.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        spec = Spec.get(this);
        hooks = PortHooks.of(this);

        String remembered = State.get(this, "choices", "last", "");
        lastError = State.get(this, "choices", "lastError", "");
        String requested = getIntent().getStringExtra(Launch.DISTRIBUTION);
        // A distribution named by the intent wins over the remembered one; an unknown id yields
        // null and falls through to the first distribution.
        selected = spec.distribution(requested != null ? requested : remembered);
        if (selected == null) {
            selected = spec.distributions.get(0);
        }
        // Automatic launch is considered only on a fresh start, not after recreation, and only
        // while no job runs. Coming back after rotation or during an import therefore never starts
        // the game by itself.
        autoLaunchPending = saved == null && Work.current == null;
        playRequestedPending = saved == null && getIntent().getBooleanExtra("launcher.play", false);

        ui = new Ui(this);
        if (saved != null) {
            filesExpanded = saved.getBoolean("filesExpanded");
            promptedFiles = saved.getString("promptedFiles");
            texturesExpanded = saved.getBoolean("texturesExpanded");
            lastError = saved.getString("lastError", lastError);
            folderDistribution = saved.getString("folderDistribution");
            folderPermissionPending = saved.getBoolean("folderPermissionPending");
            gogSetup = saved.getString("gogSetup");
            gogDistribution = saved.getString("gogDistribution");
        }

        // build must run before initialize and the GPU task, because their callbacks call note and
        // refresh, which use the holders created here.
        build();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            android.window.OnBackInvokedCallback cb = this::finish;
            backCallback = cb;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
        }
        Work.WorkService.channel(this);
        // The remembered choice is restored after initialization only when the intent did not name
        // a distribution.
        initialize(requested == null);

        // GPU detection has no failure callback. An exception is only logged and gpu stays null,
        // so renderer and texture sections stay hidden and GPU-dependent distributions keep
        // waiting. On success, sections 0, 59 and 98 are refreshed unless a launch took place.
        background(() -> Gpu.get(this), g -> {
            gpu = g;
            if (!launchWhenReady()) {
                refresh(0, 59, 98);
            }
        }, null);

        // A due background check is not explicit, so its result or failure adds no note to the
        // about section.
        if (Updates.due(this)) {
            checkUpdates(false);
        }
    }

    /**
     * Runs migration, import recovery and user-folder creation off the main thread while section 5
     * shows a waiting note. Recovery and folder creation are skipped when a job is already
     * running. Success records a recovery note and tries the pending launch. Failure clears both
     * pending launch flags, so a failed start never launches later.
     */
    private void initialize(boolean restoreRemembered) {
        initializing = true;
        note(5, Texts.t(this, 88), false);
        // Captured to detect whether the user or an intent changed the selection while the
        // background step ran.
        Spec.Distribution atStart = selected;

        background(() -> {
            Launch.migrate(this, hooks);

            // recover() also erases the importing record, so it runs only when no job could still
            // be using those targets.
            boolean recovered = !Work.busy() && recover();

            if (!Work.busy()) {
                Install.ensureUserFolders(this, spec);
            }
            return recovered;
        }, (Boolean recovered) -> {
            initializing = false;
            // Restore the remembered distribution unless the user or an intent chose another meanwhile.
            if (selected == atStart && restoreRemembered && !playRequestedPending) {
                Spec.Distribution last = spec.distribution(State.get(this, "choices", "last", ""));
                if (last != null) {
                    selected = last;
                }
            }
            note(5, recovered ? Texts.t(this, 33) : null, false);
            if (!launchWhenReady()) {
                refresh();
            }
        }, t -> {
            initializing = false;
            playRequestedPending = false;
            autoLaunchPending = false;
            note(5, Texts.failure(this, Failure.of(t)), true);
            refresh();
        });
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        playRequestedPending = false;
        autoLaunchPending = false;
    }

    /**
     * Tracks whether a finger is down so refresh can defer. A refresh deferred during the gesture
     * runs in finally, after super has delivered ACTION_UP or ACTION_CANCEL, and is dropped when
     * the activity is leaving or a launch is under way.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        }
        try {
            return super.dispatchTouchEvent(e);
        } finally {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touching = false;
                boolean pending = refreshPending;
                refreshPending = false;
                if (pending && !finishAfterLaunch && !isFinishing() && !isDestroyed()) {
                    refresh();
                }
            }
        }
    }

    /**
     * Called from both startup callbacks. It returns false until initialization is done and, for a
     * distribution that needs the GPU, until gpu is known. It then consumes autoLaunchPending
     * once, tries a requested play, and returns true when the activity is about to leave, telling
     * the caller to skip its refresh.
     */
    private boolean launchWhenReady() {
        if (initializing || gpu == null && needsGpu(selected)) {
            return false;
        }
        boolean automatic = autoLaunchPending;
        autoLaunchPending = false;
        if (automatic && autoLaunch()) {
            return true;
        }
        if (playRequestedPending) {
            playRequestedPending = false;
            playRequested();
        }
        // play or playRequested may have started, or resumed and finished; in either case no
        // refresh is needed.
        return finishAfterLaunch || isFinishing();
    }

    /**
     * Idle means no launch under way, initialization finished, no busy step and no running job.
     * Action buttons and recovery buttons use it.
     */
    private boolean idle() {
        return !finishAfterLaunch && !initializing && busy == null && !Work.busy();
    }

    /**
     * A distribution needs the GPU result when it offers several renderers, or when its only
     * renderer is of a Vulkan kind. For example, a single non-Vulkan renderer gives false and any
     * two renderers give true.
     */
    private boolean needsGpu(Spec.Distribution d) {
        return d.renderers.size() > 1
                || d.renderers.size() == 1 && spec.mode(d.renderers.get(0)).vulkanKind();
    }

    /**
     * Resumes a running game and finishes, or plays an installed and ready distribution. Otherwise
     * it does nothing and the screen stays shown.
     */
    private void playRequested() {
        if (isFinishing() || isDestroyed() || busy != null || Work.busy()) {
            return;
        }
        if (Launch.running(this, selected)) {
            Launch.resume(this, selected);
            finish();
        } else if (Launch.present(this, selected) && ready(selected)) {
            play(selected);
        }
    }

    /**
     * Starts the game without user input only when the spec allows it, the show extra is absent,
     * no job runs and no installation conflict exists. A running game is resumed instead. Returns
     * true exactly when the activity is going to finish.
     */
    private boolean autoLaunch() {
        if (!spec.autoLaunch || getIntent().getBooleanExtra(EXTRA_SHOW, false) || Work.busy()) {
            return false;
        }
        if (installationConflict() != null) {
            return false;
        }
        if (Launch.running(this, selected)) {
            Launch.resume(this, selected);
            finish();
            return true;
        }
        java.util.Properties launchState = State.read(this, State.launch(selected.id));
        // The launch-state file must record that the game was reached with the current build.
        // After an app update, or after a launch that never got that far, the screen is shown
        // first.
        if (!"1".equals(launchState.getProperty("reached"))
                || !Launch.build(this).equals(launchState.getProperty("build"))) {
            return false;
        }
        if (ready(selected) && (!needsAllFiles() || Storage.allFiles(this))) {
            try {
                Launch.start(this, selected, effectiveRenderer(selected), hooks);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            finishAfterLaunch = true;
            return true;
        }
        return false;
    }

    /**
     * Null means no renderer can be named yet: none are configured, or the choice depends on gpu
     * and gpu is unknown. With one non-Vulkan renderer that renderer is used as is. Otherwise
     * Renderers picks from the evaluated statuses, preferring an explicit user choice over
     * spec.defaultMode and telling it whether the choice was explicit.
     */
    private String effectiveRenderer(Spec.Distribution d) {
        if (d.renderers.isEmpty()) {
            return null;
        }
        if (!needsGpu(d)) {
            return d.renderers.get(0);
        }
        if (gpu == null) {
            return null;
        }
        List<Renderers.Status> statuses = Renderers.evaluate(this, spec, d, gpu, converted());
        String chosen = Renderers.explicitChoice(this, spec, d, hooks);
        return Renderers.effective(spec.defaultMode, statuses,
                chosen != null ? chosen : spec.defaultMode, chosen != null);
    }

    /**
     * Files the port hooks report missing beyond the spec's own list. A mounted part is not
     * checked, and both a null result and a hook exception count as nothing missing, so a failing
     * hook never blocks play.
     */
    private List<String> extraMissing(Spec.Distribution d, Spec.Part p) {
        if (!Install.mount(this, d, p).isEmpty()) {
            return new ArrayList<>();
        }
        try {
            List<String> missing = hooks.missing(this, d.id, p.id, Install.folder(this, spec, d, p));
            return missing != null ? missing : new ArrayList<>();
        } catch (RuntimeException e) {
            Log.w("Launcher", "hooks missing: " + e);
            return new ArrayList<>();
        }
    }

    /**
     * Ready means Install accepts the distribution and no part has hook-reported missing files.
     */
    private boolean ready(Spec.Distribution d) {
        if (!Install.ready(this, spec, d)) {
            return false;
        }
        for (Spec.Part p : d.parts) {
            if (!extraMissing(d, p).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Missing names for display. The spec-level list comes first, and when the folder is ambiguous
     * a line naming the legacy folders is put in front. Hook names are added only when that list
     * is empty, so hooks are consulted only for folders that are otherwise complete.
     */
    private List<String> missing(Spec.Distribution d, Spec.Part p) {
        List<String> files = new ArrayList<>(Install.missing(p, Install.folder(this, spec, d, p)));
        if (Install.ambiguous(this, spec, d, p)) {
            files.add(0, Texts.t(this, 184) + " " + Install.legacyFolders(this, spec, p));
        }
        if (files.isEmpty()) {
            files.addAll(extraMissing(d, p));
        }
        return files;
    }

    /**
     * Resets finishAfterLaunch so returning from the game makes the screen usable again. It reruns
     * initialization when a migration is pending and storage access is adequate, continues a
     * folder pick that was waiting for all-files access, and reposts watcher to pick up a job that
     * progressed or ended while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        finishAfterLaunch = false;
        if (ui == null) {
            return;
        }
        visible = true;
        if (!initializing && Launch.migrationPending()
                && (!spec.allFilesAccess || Storage.allFiles(this))) {
            initialize(true);
        } else {
            refresh();
        }
        resumeFolderPicker();
        if (Work.current != null) {
            handler.removeCallbacks(watcher);
            handler.post(watcher);
        }
    }

    /**
     * Regaining focus restarts the renderer check. checkRenderer starts the probe only while the
     * window has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused && ui != null) {
            checkRenderer();
        }
    }

    /**
     * Clears touching so that a gesture cut off by pausing cannot leave refreshes deferred
     * forever.
     */
    @Override
    protected void onPause() {
        refreshPending = false;
        touching = false;
        visible = false;
        super.onPause();
    }

    /**
     * After a launch the launcher finishes only once the game window has hidden it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (finishAfterLaunch) {
            finish();
        }
    }

    /**
     * These keys mirror those read back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("filesExpanded", filesExpanded);
        out.putString("promptedFiles", promptedFiles);
        out.putBoolean("texturesExpanded", texturesExpanded);
        out.putString("lastError", lastError);
        out.putString("folderDistribution", folderDistribution);
        out.putBoolean("folderPermissionPending", folderPermissionPending);
        out.putString("gogSetup", gogSetup);
        out.putString("gogDistribution", gogDistribution);
    }

    /**
     * Removes both polling runnables so neither runs against a destroyed activity, and closes any
     * archive the user never confirmed.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(watcher);
        handler.removeCallbacks(probeWatch);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (android.window.OnBackInvokedCallback) backCallback);
        }
        dropPending();
        super.onDestroy();
    }


    /**
     * Creates the fixed skeleton once: a width-capped column inside a scroll view, split into main
     * and side columns on wide screens, plus empty holders that refresh later fills. The order of
     * the holder calls sets the on-screen order of the sections.
     */
    private void build() {
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setBackground(ui.backdrop());
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.setFillViewport(true);

        LinearLayout column = new LinearLayout(this) {
            // Caps the content width on large screens.
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // For example, on a narrow layout with a 1000 px wide measure spec and a cap of
                // 640 dp, the width is forced to exactly the cap; the centre-horizontal gravity
                // below then centres the column.
                int cap = ui.dp(ui.wide() ? 1100 : 640);
                if (MeasureSpec.getSize(widthSpec) > cap) {
                    widthSpec = MeasureSpec.makeMeasureSpec(cap, MeasureSpec.EXACTLY);
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(24));
        column.addView(header());

        LinearLayout columns = new LinearLayout(this);
        columns.setOrientation(ui.wide() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // On narrow screens side is the same view as main, so every holder stacks in one column in
        // creation order.
        main = column();
        side = ui.wide() ? column() : main;
        if (ui.wide()) {
            LinearLayout.LayoutParams left =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            columns.addView(main, left);
            LinearLayout.LayoutParams right =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            right.leftMargin = ui.dp(16);
            columns.addView(side, right);
        } else {
            columns.addView(main, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        column.addView(columns);

        // Update and permission cards sit above the distributions in the main column.
        update = holder(main);
        permissions = holder(main);

        // The progress panel is built here but not attached. section() moves it into the card of
        // the section that owns the running job.
        work = column();
        workTitle = ui.heading("");
        work.addView(workTitle);
        workBar = ui.progress();
        work.addView(workBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(8)));
        workText = ui.label("", 13, ui.text);
        work.addView(workText);
        workStop = ui.button(Texts.t(this, 25), 1, this::askStop);
        work.addView(ui.buttons(workStop));
        work.setVisibility(View.GONE);
        distributions = holder(main);
        files = holder(main);
        renderer = holder(side);
        options = holder(side);
        texturesBox = holder(side);
        space = holder(side);
        about = holder(side);

        scroll.addView(column, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL));
        root.addView(scroll, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        ui.edgeToEdge(root);
    }

    /**
     * One holder per section; group() maps section numbers to these.
     */
    private LinearLayout distributions;
    private LinearLayout files;
    private LinearLayout renderer;
    private LinearLayout options;
    private LinearLayout texturesBox;
    private LinearLayout space;
    private LinearLayout about;

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout holder(LinearLayout parent) {
        LinearLayout layout = column();
        parent.addView(layout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * The polite live region makes screen readers announce note changes without interrupting.
     */
    private android.widget.TextView message(int section) {
        android.widget.TextView text = notes.get(section);
        if (text == null) {
            text = ui.label("", 14, ui.accent);
            text.setVisibility(View.GONE);
            text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            notes.put(section, text);
        }
        return text;
    }

    /**
     * A view can have only one parent. Notices and the work panel outlive the cards that are
     * rebuilt, so they are detached from the old card before being added to the new one.
     */
    private static void attach(LinearLayout parent, View child) {
        if (child.getParent() != null) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        parent.addView(child);
    }

    private LinearLayout notice(int section) {
        LinearLayout notice = notices.get(section);
        if (notice == null) {
            notice = column();
            notice.addView(message(section));
            notices.put(section, notice);
        }
        return notice;
    }

    /**
     * Status line used by the textures card and the diagnostics report. It reports waiting while
     * there is no scan, a scan is running, or the scan belongs to another source key; otherwise it
     * reports failure, not converted, or the converted format, where 2 means ASTC and any other
     * nonzero value ETC2.
     */
    private String textureState() {
        if (textureScan == null || textureScanning || !textureSourceKey().equals(textureSource)) {
            return Texts.t(this, 88);
        }
        if (textureScan.failure != null) {
            return Texts.t(this, 167);
        }
        if (textureScan.converted == 0) {
            return Texts.t(this, 165);
        }
        return Texts.fmt(this, 166, textureScan.converted == 2 ? "ASTC" : "ETC2");
    }

    /**
     * Only sections 5 and 98 can fold.
     */
    private LinearLayout section(LinearLayout parent, int title) {
        return section(parent, title, title == 5 || title == 98);
    }

    /**
     * Builds a card with a heading, a body and the section's notice. Foldable titles share state:
     * 5 uses filesExpanded and any other uses texturesExpanded, and toggling rebuilds only that
     * section. For 98 the heading carries a DXT badge coloured muted, good or error for unknown,
     * supported or unsupported. Callers add views to the returned body even when it is hidden.
     */
    private LinearLayout section(LinearLayout parent, int title, boolean foldable) {
        LinearLayout card = ui.card(parent);
        boolean expanded = title == 5 ? filesExpanded : texturesExpanded;
        if (foldable) {
            String badgeText = null;
            Boolean dxt = null;
            if (title == 98) {
                dxt = dxtSupport();
                badgeText = Texts.t(this, dxt == null ? 164 : dxt ? 162 : 163);
            }
            card.addView(ui.foldHeading(Texts.t(this, title), badgeText,
                    dxt == null ? ui.muted : dxt ? ui.good : ui.error, expanded, now -> {
                if (title == 5) {
                    filesExpanded = now;
                } else {
                    texturesExpanded = now;
                }
                refresh(title);
            }));
        } else {
            card.addView(ui.heading(Texts.t(this, title)));
        }
        if (title == 98) {
            card.addView(ui.label(textureState(), 13, ui.muted));
        }

        LinearLayout body = column();
        Work.Job current = Work.current;
        // The running job's progress panel takes the place of the body of its own section.
        boolean owns = current != null && !current.finished && current.section == title;
        body.setVisibility((foldable && !expanded) || owns || busy != null && busySection == title
                ? View.GONE : View.VISIBLE);
        card.addView(body);
        attach(card, notice(title));
        if (owns) {
            attach(card, work);
            work.setVisibility(View.VISIBLE);
        }
        return body;
    }

    /**
     * Tri-state answer where null means unknown. A Vulkan renderer is judged from the probe
     * report, and any other renderer from the GLES probe's s3tc flag once the GPU has been probed.
     */
    private Boolean dxtSupport() {
        if (gpu == null) {
            return null;
        }
        Spec.Mode mode = spec.mode(effectiveRenderer(selected));
        if (mode != null && mode.vulkanKind()) {
            Map<String, String> report = Probe.report(this);
            // The key is turnip.bc for a turnip-kind mode and stock.bc otherwise; only one exact
            // report value counts as supported, and any other present value counts as unsupported.
            String result = report == null ? null
                    : report.get(("turnip".equals(mode.kind) ? "turnip" : "stock") + ".bc");
            return result == null ? null : "111".equals(result);
        }
        if (!gpu.probed) {
            return null;
        }
        return gpu.s3tc;
    }


    /**
     * App icon at 60 dp beside the title, an optional subtitle and the version line.
     */
    private View header() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        row.addView(icon, new LinearLayout.LayoutParams(ui.dp(60), ui.dp(60)));

        LinearLayout text = column();
        text.setPadding(ui.dp(14), 0, 0, 0);
        android.widget.TextView title = ui.label(Texts.of(this, spec.title), 25, ui.text);
        title.setTypeface(ui.titleFont);
        text.addView(title);
        String subtitle = Texts.of(this, spec.subtitle);
        if (!subtitle.isEmpty()) {
            text.addView(ui.label(subtitle, 14, ui.muted));
        }
        text.addView(ui.label(versionLine(), 12, ui.accent));
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * The formatted version name, the version code in parentheses, and a commit entry after a
     * middle dot only when the build text has one.
     */
    private String versionLine() {
        StringBuilder line = new StringBuilder(Texts.fmt(this, 81, Updates.installedName(this)))
                .append(" (").append(Updates.installedCode(this)).append(')');
        String commit = spec.buildText("commit");
        if (!commit.isEmpty()) {
            line.append(" · ").append(Texts.fmt(this, 124, commit));
        }
        return line.toString();
    }


    /**
     * Rebuilds every section. Section 80 reaches the about holder through group's default branch.
     */
    private void refresh() {
        refresh(40, 0, 5, 59, 72, 98, 74, 90, 80);
    }

    /**
     * Section number to holder. Any number not listed, such as 80, maps to the about holder.
     */
    private LinearLayout group(int section) {
        return switch (section) {
            case 0 -> distributions;
            case 5 -> files;
            case 40 -> permissions;
            case 59 -> renderer;
            case 72 -> options;
            case 74 -> space;
            case 90 -> update;
            case 98 -> texturesBox;
            default -> about;
        };
    }

    /**
     * Rebuilds each listed section from scratch, computing idle once for the whole pass. Deferred
     * while a finger is down. The tag of the focused view is remembered and the rebuilt view with
     * the same tag is refocused, so keyboard or D-pad focus survives; untagged views lose focus.
     */
    private void refresh(int... sections) {
        if (ui == null) {
            return;
        }
        // Rebuilding views under a finger would cancel the touch; defer until it lifts.
        if (touching) {
            refreshPending = true;
            return;
        }
        boolean idle = idle();
        for (int section : sections) {
            Object kept = group(section).findFocus() == null ? null
                    : group(section).findFocus().getTag();
            switch (section) {
                case 0 -> refreshDistributions(idle);
                case 5 -> {
                    refreshFiles(idle);
                    // The installation conflict is checked only when idle and is shown as an error
                    // under section 5.
                    String conflict = idle ? installationConflict() : null;
                    if (conflict != null) {
                        note(conflict, true);
                    }
                }
                case 40 -> refreshPermissions();
                case 59 -> refreshRenderer();
                case 72 -> refreshOptions();
                case 74 -> refreshSpace(idle);
                case 80 -> refreshAbout();
                case 90 -> refreshUpdate();
                case 98 -> refreshTextures(idle);
            }
            if (kept != null) {
                View same = group(section).findViewWithTag(kept);
                if (same != null) {
                    same.requestFocus();
                }
            }
        }
    }

    /**
     * Returns the first problem the hooks report across every distribution and part whose folder
     * is an existing directory, or null when none does.
     */
    private String installationConflict() {
        for (Spec.Distribution distribution : spec.distributions) {
            for (Spec.Part part : distribution.parts) {
                File folder = Install.folder(this, spec, distribution, part);
                if (!folder.isDirectory()) {
                    continue;
                }
                String problem = hooks.installationProblem(this, distribution.id, part.id, folder);
                if (problem != null) {
                    return problem;
                }
            }
        }
        return null;
    }

    private void note(String text, boolean bad) {
        note(5, text, bad);
    }

    /**
     * Sets or clears (text null) a section's message. When text and colour are unchanged, the
     * existing recovery buttons stay. Otherwise the buttons after child 0 are removed, and for an
     * error the text is persisted and buttons matching the section are added.
     */
    private void note(int section, String text, boolean bad) {
        android.widget.TextView note = message(section);
        // Unchanged means an already hidden note for null text, or identical text, with the same
        // colour.
        boolean same = (text == null ? note.getVisibility() == View.GONE : text.contentEquals(note.getText()))
                && note.getCurrentTextColor() == (bad ? ui.error : ui.accent);
        note.setVisibility(text == null ? View.GONE : View.VISIBLE);
        note.setText(text);
        note.setTextColor(bad ? ui.error : ui.accent);
        LinearLayout notice = notice(section);
        if (same) {
            return;
        }
        while (notice.getChildCount() > 1) {
            notice.removeViewAt(1);
        }
        if (!bad || text == null) {
            return;
        }
        // Only a new error text is written, so repeated refreshes showing the same error cause no
        // further writes.
        if (!text.equals(lastError)) {
            lastError = text;
            background(() -> {
                State.update(this, "choices", properties -> properties.setProperty("lastError", lastError));
                return null;
            }, ignored -> {
            }, null);
        }

        List<android.widget.TextView> actions = new ArrayList<>();
        if (section == 5) {
            actions.add(recoveryButton(6, () -> pickFolder(selected)));
            actions.add(recoveryButton(172, () -> pick(ASK_ZIP, ASK_ZIP, null)));
        } else if (section == 98) {
            actions.add(recoveryButton(171, this::rescanTextures));
        } else if (section == 74) {
            actions.add(recoveryButton(171, this::scanCleanup));
        } else if (section == 80) {
            // When the about error is the one copyDiagnostics shows on failure, the button retries
            // the copy; other about errors offer an update check when updates are enabled.
            if (text.equals(Texts.t(this, 170))) {
                actions.add(ui.button(Texts.t(this, 168), 1, this::copyDiagnostics));
            } else if (spec.updates) {
                actions.add(ui.button(Texts.t(this, 171), 1, () -> checkUpdates(true)));
            }
        }
        if (!actions.isEmpty()) {
            notice.addView(ui.buttons(actions.toArray(new android.widget.TextView[0])));
        }
    }

    /**
     * The action runs only if the screen is idle at tap time, because an existing button is not
     * disabled when the state changes later.
     */
    private android.widget.TextView recoveryButton(int label, Runnable action) {
        return ui.button(Texts.t(this, label), 1, () -> {
            if (idle()) {
                action.run();
            }
        });
    }

    /**
     * Clearing the scan makes refreshTextures start a new one; section 59 is refreshed too because
     * converted() feeds the renderer statuses.
     */
    private void rescanTextures() {
        if (!idle() || textureScanning) {
            return;
        }
        textureScan = null;
        note(98, null, false);
        refresh(98, 59);
    }

    private void error(String text) {
        note(text, true);
    }


    /**
     * Main-thread callback for background().
     */
    private interface Done<T> {
        void accept(T value);
    }

    /**
     * Non-null text always targets section 5. Null clears busy but keeps busySection, so
     * setBusy(74, ...) followed by setBusy(null) clears the note of section 74.
     */
    private void setBusy(String text) {
        setBusy(text == null ? busySection : 5, text);
    }

    /**
     * Sections 0, 5, 98 and 74 have idle-dependent buttons. Section 59 is rebuilt only when it is
     * the busy section, because only then does its body visibility change.
     */
    private void setBusy(int section, String text) {
        busySection = section;
        busy = text;
        note(section, text, false);
        refresh(0, 5, 98, 74);
        if (section == 59) {
            refresh(59);
        }
    }

    /**
     * Runs task on a new launcher-ui thread and posts the outcome to the main looper. Nothing is
     * delivered once the activity is finishing or destroyed, so callbacks can use views directly.
     * Any Throwable goes to failed, or to the log when failed is null. Tasks cannot be cancelled,
     * so callers filter stale results themselves, as the texture scan does with textureEpoch.
     */
    private <T> void background(java.util.concurrent.Callable<T> task, Done<T> done, Done<Throwable> failed) {
        new Thread(() -> {
            T value;
            Throwable error;
            try {
                value = task.call();
                error = null;
            } catch (Throwable t) {
                value = null;
                error = t;
            }
            // Copies into effectively final locals so the posted lambda can capture them.
            T result = value;
            Throwable failure = error;
            handler.post(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (failure == null) {
                    done.accept(result);
                } else if (failed != null) {
                    failed.accept(failure);
                } else {
                    Log.w("Launcher", "background: " + failure, failure);
                }
            });
        }, "launcher-ui").start();
    }


    /**
     * True when the spec wants all-files access and at least one part folder is not one
     * Storage.own accepts.
     */
    private boolean needsAllFiles() {
        if (!spec.allFilesAccess) {
            return false;
        }
        for (Spec.Distribution d : spec.distributions) {
            for (Spec.Part p : d.parts) {
                if (!Storage.own(this, Install.folder(this, spec, d, p))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds a card only for each missing permission, so the holder stays empty once everything is
     * granted.
     */
    private void refreshPermissions() {
        permissions.removeAllViews();
        if (needsAllFiles() && !Storage.allFiles(this)) {
            LinearLayout notice = ui.card(permissions);
            notice.addView(ui.label(Texts.t(this, 40), 15, ui.text));
            notice.addView(ui.buttons(ui.button(Texts.t(this, 41), 1,
                    () -> Storage.requestAllFiles(this, ASK_PERMISSION))));
        }
        if (spec.localNetwork && !Storage.granted(this, "android.permission.ACCESS_LOCAL_NETWORK")) {
            LinearLayout notice = ui.card(permissions);
            notice.addView(ui.label(Texts.t(this, 42), 15, ui.text));
            notice.addView(ui.buttons(ui.button(Texts.t(this, 41), 1,
                    () -> requestPermissions(new String[] { "android.permission.ACCESS_LOCAL_NETWORK" },
                            ASK_PERMISSION))));
        }
    }

    /**
     * The grant results are not inspected. A deferred job runs, otherwise a deferred play is
     * retried, otherwise the screen refreshes and a waiting folder pick may continue. explainLan
     * records its choice before asking, so the retried play does not ask again.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        Spec.Distribution deferred = pendingPlay;
        Work.Job job = pendingJob;
        pendingPlay = null;
        pendingJob = null;
        if (job != null) {
            runJob(job);
        } else if (deferred != null) {
            play(deferred);
        } else {
            refresh();
            resumeFolderPicker();
        }
    }

    /**
     * A permission counts as unasked when the platform knows it, it is not granted, and its choice
     * key is not yet 1, so each choice key prompts at most once.
     */
    private boolean unasked(String permission, String choiceKey) {
        return Storage.known(this, permission) && !Storage.granted(this, permission)
                && !"1".equals(State.get(this, "choices", choiceKey, "0"));
    }

    /**
     * The choice is recorded before the request, so the prompt is never repeated whatever the
     * answer.
     */
    private void askOnce(String permission, String choiceKey) {
        if (!unasked(permission, choiceKey)) {
            return;
        }
        State.put(this, "choices", choiceKey, "1");
        requestPermissions(new String[] { permission }, ASK_PERMISSION);
    }

    /**
     * POST_NOTIFICATIONS exists only from API 33, so older devices never get this prompt.
     */
    private boolean notificationsUnasked() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && unasked(android.Manifest.permission.POST_NOTIFICATIONS, "asked.notifications");
    }

    /**
     * Appends the notification explanation to a confirm dialog when startJob is going to ask for
     * that permission after confirmation.
     */
    private String withNotificationNote(String text) {
        return notificationsUnasked() ? text + "\n\n" + Texts.t(this, 125) : text;
    }


    /**
     * One card per distribution. The status line takes the first case that applies: not present,
     * waiting (initializing or GPU unknown when needed), ready, no all-files access, or a summary
     * of missing files. Refusal or crash lines and the play or resume button follow.
     */
    private void refreshDistributions(boolean idle) {
        distributions.removeAllViews();
        for (Spec.Distribution d : spec.distributions) {
            LinearLayout card = ui.card(distributions);
            // Highlighting the selection only makes sense with more than one distribution.
            boolean current = d == selected && spec.distributions.size() > 1;
            android.widget.TextView title = ui.label(Texts.of(this, d.title)
                    + (d.version.isEmpty() ? "" : "  " + d.version), 18,
                    current ? ui.accent : ui.text);
            title.setTypeface(ui.bold);
            card.addView(title);
            if (d == selected) {
                // Section 0's notice follows the selected card.
                attach(card, notice(0));
            }

            boolean present = Launch.present(this, d);
            boolean allFiles = !needsAllFiles() || Storage.allFiles(this);
            boolean ready = !initializing && present && allFiles && ready(d);
            boolean running = Launch.running(this, d);

            String status = !present ? Texts.t(this, 127)
                    : initializing || gpu == null && needsGpu(d)
                    ? Texts.t(this, 88)
                    : ready ? Texts.t(this, 2)
                    : !allFiles ? Texts.t(this, 133)
                    : Texts.fmt(this, 3, missingSummary(d)) + "\n" + Texts.t(this, 185);
            card.addView(ui.label(status, 13, ready ? ui.good : ui.muted));

            // A running game shows neither a refusal nor a crash line.
            String refusal = running ? null : Launch.refusal(this, d);
            String crash = running ? null : Renderers.failed(this, d);
            if (refusal != null) {
                card.addView(ui.label(Texts.fmt(this, 134, refusal), 13, ui.error));
            } else if (crash != null) {
                String last = Launch.lastExit(this, d);
                String why = last != null ? Texts.fmt(this, 122, last) : "";
                Spec.Mode died = spec.mode(crash);
                Spec.Mode fallback = spec.mode(spec.defaultMode);
                // When the crashed renderer is empty or already the default, a generic line is
                // shown. Otherwise the line names the crashed mode and the default used instead,
                // falling back to raw ids when a mode is unknown.
                card.addView(ui.label(crash.isEmpty() || crash.equals(spec.defaultMode)
                        ? Texts.fmt(this, 135, why)
                        : Texts.fmt(this, 70, died != null ? died.title : crash, why,
                                fallback != null ? fallback.title : spec.defaultMode),
                        13, ui.error));
            }

            android.widget.TextView play = ui.button(
                    Texts.t(this, running ? 1 : 0), 0, d.theme, () -> {
                        if (running && !initializing) {
                            Launch.resume(this, d);
                        } else {
                            play(d);
                        }
                    });
            card.addView(ui.buttons(play));
            // While starting up, a tap is remembered and replayed once initialization is done.
            boolean queueable = initializing && present && allFiles && busy == null && !Work.busy();
            // Enabled when a tap can be queued, or when idle and the game is ready or running,
            // provided a game that is not running has the GPU result it needs.
            Ui.enable(play, queueable || idle && (ready || running)
                    && (running || gpu != null || !needsGpu(d)));
            if (ready || running) {
                ui.attention(play, true);
            }

            // Cards become selectable only while idle and only when there is something to choose
            // between.
            if (idle && spec.distributions.size() > 1) {
                card.setOnClickListener(v -> {
                    // Switching clears the old distribution's note and texture scan, which
                    // describe the other distribution.
                    if (selected != d) {
                        note(0, null, false);
                        textureScan = null;
                        note(98, null, false);
                    }
                    selected = d;
                    refresh(0, 5, 59, 72, 98, 74);
                });
            }
        }
    }

    /**
     * Summarises missing files for the status line, skipping mounted parts. A part missing a, b, c
     * and d gives "a, b, c…". With several parts each summary is prefixed by the part title in the
     * form "Title (…)", and parts are joined with "; ".
     */
    private String missingSummary(Spec.Distribution d) {
        List<String> parts = new ArrayList<>();
        for (Spec.Part p : d.parts) {
            if (!Install.mount(this, d, p).isEmpty()) {
                continue;
            }
            List<String> missing = missing(d, p);
            if (missing.isEmpty()) {
                continue;
            }
            String summary = missing.size() > 3
                    ? String.join(", ", missing.subList(0, 3)) + "…"
                    : String.join(", ", missing);
            parts.add(d.parts.size() > 1 ? Texts.of(this, p.title) + " (" + summary + ")" : summary);
        }
        return String.join("; ", parts);
    }

    /**
     * Checks run in this order: queue during initialization, require idle, require a known GPU
     * when needed, switch selection, request all-files access, explain LAN access once, wait for a
     * running probe, then launch.
     */
    private void play(Spec.Distribution d) {
        // While initializing, a tap is only remembered; launchWhenReady replays it through
        // playRequested.
        if (initializing && busy == null && !Work.busy()) {
            selected = d;
            autoLaunchPending = false;
            playRequestedPending = true;
            return;
        }
        if (!idle()) {
            return;
        }
        if (gpu == null && needsGpu(d)) {
            note(0, Texts.t(this, 141), false);
            return;
        }
        if (selected != d) {
            note(0, null, false);
            selected = d;
            textureScan = null;
            refresh(0, 5, 59, 72, 98, 74);
        }
        // The permission screen opens and play ends here; the user taps play again after granting.
        if (needsAllFiles() && !Storage.allFiles(this)) {
            Storage.requestAllFiles(this, ASK_PERMISSION);
            return;
        }
        if (spec.localNetwork && unasked("android.permission.ACCESS_LOCAL_NETWORK", "asked.lan")) {
            explainLan(d);
            return;
        }
        // Wait for the running renderer probe when its result picks the renderer.
        if (Probe.running(this) && probeDecides(d)) {
            // setBusy(0, …) blocks idle, so other actions wait too. The delayed retry clears busy
            // first so that play passes its idle check, and it repeats every PROBE_POLL_MS until
            // the probe stops.
            setBusy(0, Texts.t(this, 141));
            handler.postDelayed(() -> {
                if (!isFinishing()) {
                    setBusy(null);
                    play(d);
                }
            }, PROBE_POLL_MS);
            return;
        }
        try {
            Launch.start(this, d, effectiveRenderer(d), hooks);
            finishAfterLaunch = true;
        } catch (ActivityNotFoundException e) {
            note(0, Texts.t(this, 127), true);
        }
    }

    /**
     * The probe matters only when the chosen mode is a Vulkan kind and the distribution offers
     * that mode.
     */
    private boolean probeDecides(Spec.Distribution d) {
        Spec.Mode chosen = spec.mode(Renderers.chosen(this, spec, d, hooks));
        return chosen != null && chosen.vulkanKind() && d.renderers.contains(chosen.id);
    }

    /**
     * Both buttons record the choice, so the explanation appears once. Allow defers the play in
     * pendingPlay until the permission result; skip plays at once.
     */
    private void explainLan(Spec.Distribution d) {
        ui.show(ui.dialog().setTitle(Texts.t(this, 136)).setMessage(Texts.t(this, 137))
                .setPositiveButton(Texts.t(this, 26), (dialog, which) -> {
                    State.put(this, "choices", "asked.lan", "1");
                    pendingPlay = d;
                    requestPermissions(new String[] { "android.permission.ACCESS_LOCAL_NETWORK" },
                            ASK_PERMISSION);
                })
                .setNegativeButton(Texts.t(this, 138), (dialog, which) -> {
                    State.put(this, "choices", "asked.lan", "1");
                    play(d);
                }));
    }


    /**
     * True for every part marked fixed, and trivially for no parts. It selects button labels and
     * hides the other-folder choice in askImport.
     */
    private boolean allFixed() {
        for (Spec.Part p : selected.parts) {
            if (!p.fixed) {
                return false;
            }
        }
        return true;
    }

    /**
     * The single part's folder title when there is exactly one part that has one, otherwise the
     * distribution title.
     */
    private Object folderTitle(Spec.Distribution d) {
        return d.parts.size() == 1 && d.parts.get(0).folderTitle != null
                ? d.parts.get(0).folderTitle : d.title;
    }

    /**
     * Lists each distinct part folder once (parts sharing an Install.key appear once) with its
     * path or mount, up to four missing names, notes and user folders, then the action buttons.
     */
    private void refreshFiles(boolean idle) {
        files.removeAllViews();
        // Missing applies only to a present selected distribution that is not running and whose
        // files are incomplete.
        boolean missing = !initializing && Launch.present(this, selected) && !ready(selected)
                && !Launch.running(this, selected);
        if (!initializing) {
            // Unfold once per distribution when files go missing, fold again when they are complete.
            if (missing && !selected.id.equals(promptedFiles)) {
                filesExpanded = true;
            } else if (!missing && promptedFiles != null) {
                filesExpanded = false;
            }
            // For example, switching from distribution A with missing files to distribution B with
            // missing files unfolds again, while refreshing A again leaves the user's fold alone.
            promptedFiles = missing ? selected.id : null;
        }
        LinearLayout body = section(files, 5);
        // During initialization only the heading shows.
        if (!filesExpanded || initializing) {
            return;
        }

        // Tracks part keys already listed.
        Set<String> seen = new HashSet<>();
        for (Spec.Distribution d : spec.distributions) {
            for (Spec.Part p : d.parts) {
                if (!seen.add(Install.key(d, p))) {
                    continue;
                }
                File folder = Install.folder(this, spec, d, p);
                String mount = Install.mount(this, d, p);
                // A mounted part is listed without missing names.
                List<String> partMissing = mount.isEmpty() ? missing(d, p) : new ArrayList<>();

                if (spec.distributions.size() > 1 || d.parts.size() > 1) {
                    body.addView(ui.label(Texts.of(this, p.folderTitle)
                            + (d.parts.size() > 1 ? " — " + Texts.of(this, p.title) : ""), 15, ui.text));
                }
                body.addView(ui.label(mount.isEmpty() ? folder.getPath() : Uri.decode(mount),
                        12, ui.muted));
                if (!partMissing.isEmpty()) {
                    String names = partMissing.size() > 4
                            ? String.join(", ", partMissing.subList(0, 4)) + "…"
                            : String.join(", ", partMissing);
                    // A folder that is not a directory gets a different message than a list of
                    // names.
                    body.addView(ui.label(folder.isDirectory()
                            ? Texts.fmt(this, 3, names) : Texts.t(this, 4), 12, ui.error));
                }
                if (p.fixed && mount.isEmpty()) {
                    body.addView(ui.label(Texts.t(this, 10), 12, ui.muted));
                }
                if (mount.isEmpty()) {
                    for (Map.Entry<String, ?> user : p.userFolders.entrySet()) {
                        // Entries with a null title are not listed.
                        if (user.getValue() == null) {
                            continue;
                        }
                        // Install.child may return null; a plain child path is used then.
                        File child = Install.child(folder, user.getKey());
                        if (child == null) {
                            child = new File(folder, user.getKey());
                        }
                        body.addView(ui.label(Texts.of(this, user.getValue()) + "\n" + child.getPath(),
                                 12, ui.muted));
                    }
                }
            }
        }
        String hint = Texts.of(this, spec.gameFilesHint);
        if (!hint.isEmpty()) {
            body.addView(ui.label(hint, 13, ui.muted));
        }

        boolean fixed = allFixed();
        android.widget.TextView chooseFolder =
                ui.button(Texts.t(this, fixed ? 8 : 6), 1, () -> pickFolder(selected));
        android.widget.TextView chooseZip =
                ui.button(Texts.t(this, fixed ? 9 : 7), 1, () -> pick(ASK_ZIP, ASK_ZIP, null));
        body.addView(ui.buttons(chooseFolder, chooseZip));
        Ui.enable(chooseFolder, idle);
        Ui.enable(chooseZip, idle);
        if (missing) {
            ui.attention(chooseFolder, false);
            ui.attention(chooseZip, false);
        }

        // Retry rebuilds the sections whose checks depend on the files on disk.
        android.widget.TextView retry = recoveryButton(171,
                () -> refresh(40, 0, 5, 98, 74));
        body.addView(ui.buttons(retry));
        Ui.enable(retry, idle);

        // The installer picker opens in Downloads with kind ASK_TARGET, so it needs all-files
        // access and passes true as the last argument. The ASK_GOG result must carry a path.
        if (!spec.gogInstaller.isEmpty()) {
            android.widget.TextView setup =
                    ui.button(Texts.t(this, 175), 1, () -> pick(ASK_TARGET, ASK_GOG,
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
            body.addView(ui.buttons(setup));
            body.addView(ui.label(Texts.t(this, 176), 12, ui.muted));
            Ui.enable(setup, idle);
            if (missing) {
                ui.attention(setup, false);
            }
        }

        // A nonzero state adds a hint; state 1 with a disabled package also offers to open its
        // settings.
        int picker = Pickers.state(this);
        if (picker != 0) {
            body.addView(ui.label(Texts.t(this, picker == 1 ? 130 : 131),
                    12, ui.muted));
            String disabled = Pickers.disabledPackage();
            if (picker == 1 && disabled != null) {
                body.addView(ui.buttons(ui.button(Texts.t(this, 45), 2,
                        () -> Pickers.openSettings(this, disabled))));
            }
        }
    }

    /**
     * Remembers the distribution for chooseFolder. Without all-files access it requests access and
     * sets folderPermissionPending, so resumeFolderPicker reopens the picker on resume. The picker
     * starts at the first part's folder, or at the storage root when there are no parts.
     */
    private void pickFolder(Spec.Distribution d) {
        folderDistribution = d.id;
        selected = d;
        textureScan = null;
        refresh(0, 5, 59, 72, 98, 74);
        folderPermissionPending = spec.allFilesAccess && !Storage.allFiles(this);
        if (folderPermissionPending) {
            Storage.requestAllFiles(this, ASK_PERMISSION);
            return;
        }
        pick(ASK_FOLDER, ASK_FOLDER, d.parts.isEmpty() ? spec.storageRoot()
                : Install.folder(this, spec, d, d.parts.get(0)));
    }

    /**
     * Continues only once access has been granted. The flag is cleared first, and pickFolder
     * computes it again.
     */
    private void resumeFolderPicker() {
        if (!folderPermissionPending || !Storage.allFiles(this)) {
            return;
        }
        Spec.Distribution d = spec.distribution(folderDistribution);
        folderPermissionPending = false;
        if (d != null) {
            pickFolder(d);
        }
    }

    /**
     * Folder and target pickers, and any picker when the built-in one is preferred, need all-files
     * access. Without it, access is requested and this pick is dropped. A failure to open a picker
     * is reported under section 5, or 59 for drivers.
     */
    private void pick(int kind, int request, File path) {
        if (spec.allFilesAccess && !Storage.allFiles(this)
                && (kind == ASK_FOLDER || kind == ASK_TARGET
                || Pickers.preferBuiltIn(this))) {
            Storage.requestAllFiles(this, ASK_PERMISSION);
            return;
        }
        if (!Pickers.pick(this, kind, request, path, kind == ASK_TARGET)) {
            // ASK_DRIVER's errors belong to the renderer section.
            note(request == ASK_DRIVER ? 59 : 5, Texts.fmt(this, 119, "—"), true);
        }
    }

    /**
     * A result carries either a Uri or a path extra, and the path is used when present. Each
     * request code leads to one handler: folder scan, archive read, unpack target, driver import,
     * installer inspection or installer target.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        String path = result == RESULT_OK && data != null ? data.getStringExtra("path") : null;
        // Empty result: pickers that cancel at once are retried with the built-in one, as a folder
        // picker for folder requests and a file picker otherwise.
        if (uri == null && path == null) {
            // Some pickers cancel at once; fall back to the built-in one.
            if (Pickers.instantCancel() && (request == ASK_FOLDER || request == ASK_ZIP
                    || request == ASK_DRIVER)) {
                Pickers.pick(this, request == ASK_FOLDER ? ASK_FOLDER : ASK_ZIP, request, null, true);
            }
            // Cancelling the target choice abandons the pending archive.
            if (request == ASK_TARGET) {
                dropPending();
            }
            return;
        }
        // A real result resets the instant-cancel count.
        Pickers.resetInstantCancels();
        if (request == ASK_FOLDER) {
            chooseFolder(path != null ? new File(path) : Storage.treePath(uri));
        } else if (request == ASK_ZIP) {
            readArchive(uri, path != null ? new File(path) : null);
        } else if (request == ASK_TARGET) {
            unpackInto(path != null ? new File(path) : Storage.treePath(uri));
        } else if (request == ASK_DRIVER) {
            importDriver(uri, path != null ? new File(path) : null);
        } else if (request == ASK_GOG) {
            // The installer is read through a File, so a picker that returns only a Uri is
            // refused.
            if (path == null) {
                error(Texts.t(this, 176));
            } else {
                readGog(new File(path));
            }
        } else if (request == ASK_GOG_TARGET) {
            // The new folder is derived by Install.target from the chosen parent and the last name
            // of the first part's folder. The installer is inspected again before confirming with
            // this target.
            File parent = path != null ? new File(path) : Storage.treePath(uri);
            Spec.Distribution d = spec.distribution(gogDistribution);
            if (parent == null || !parent.isDirectory() || d == null || gogSetup == null) {
                error(Texts.t(this, 118));
                return;
            }
            File target = Install.target(parent, new File(d.parts.get(0).folder).getName());
            setBusy(Texts.t(this, 178));
            background(() -> Gog.inspect(this, new File(gogSetup)), info -> {
                setBusy(null);
                confirmGog(info, d, target);
            }, t -> {
                setBusy(null);
                error(Texts.failure(this, Failure.of(t)));
            });
        }
    }

    /**
     * Finds which parts the folder holds and verifies them on a worker thread. Then: nothing found
     * gives an error listing conflicts or missing files for each part of the wanted distribution;
     * a conflict gives an error; movable parts are recorded where they are; parts marked fixed
     * that lie elsewhere are offered for copy or move in one dialog.
     */
    private void chooseFolder(File folder) {
        if (folder == null || !folder.isDirectory()) {
            error(Texts.t(this, 118));
            return;
        }
        Spec.Distribution preferred = spec.distribution(folderDistribution);
        Spec.Distribution distribution = preferred != null ? preferred : selected;
        // Consumed here, so later picks default to selected.
        folderDistribution = null;
        setBusy(Texts.t(this, 11));
        background(() -> {
            // Verification runs on the worker thread together with discovery.
            List<Install.Found> found = Install.discover(spec.distributions, distribution, folder);
            for (Install.Found f : found) {
                hooks.verifyInstallation(this, f.distribution.id, f.part.id, f.folder);
            }
            return found;
        }, found -> {
            setBusy(null);
            // The distribution whose game the folder holds, the preferred one when it is found.
            selected = found.isEmpty() ? distribution : found.get(0).distribution;
            // The selection follows the first found distribution, or stays on the wanted one when
            // nothing matched.
            if (found.isEmpty()) {
                String message = Texts.fmt(this, 174, Texts.of(this, distribution.title), folder.getPath());
                for (Spec.Part p : distribution.parts) {
                    String conflict = hooks.installationProblem(this, distribution.id, p.id, folder);
                    if (conflict != null) {
                        message += "\n" + conflict;
                        continue;
                    }
                    List<String> missing = Install.missing(p, folder);
                    // Hook names are merged without duplicates.
                    for (String extra : hooks.missing(this, distribution.id, p.id, folder)) {
                        if (!missing.contains(extra)) {
                            missing.add(extra);
                        }
                    }
                    if (!missing.isEmpty()) {
                        message += "\n" + Texts.fmt(this, 3, String.join(", ", missing));
                    }
                }
                error(message);
                return;
            }
            // Any conflict aborts before anything is recorded.
            for (Install.Found f : found) {
                String conflict = hooks.installationProblem(this, f.distribution.id, f.part.id, f.folder);
                if (conflict != null) {
                    error(conflict);
                    return;
                }
            }
            List<File> from = new ArrayList<>();
            List<File> to = new ArrayList<>();
            List<List<String>> neededLists = new ArrayList<>();
            StringBuilder review = new StringBuilder();
            for (Install.Found f : found) {
                String conflict = hooks.installationProblem(this, f.distribution.id, f.part.id, f.folder);
                if (conflict != null) {
                    refresh();
                    error(conflict);
                    return;
                }
                // Movable parts are used where they are; fixed parts must be copied or moved into place.
                if (!f.part.fixed) {
                    // A movable part is recorded in place and needs no copy.
                    Install.choose(this, f.distribution, f.part, f.folder);
                    continue;
                }
                File destination = Install.folder(this, spec, f.distribution, f.part);
                // A part already at its destination is skipped.
                if (samePath(f.folder, destination)) {
                    continue;
                }
                from.add(f.folder);
                to.add(destination);
                neededLists.add(f.part.needed);
                review.append(Texts.of(this, f.part.title)).append(": ").append(f.folder.getPath())
                        .append(" → ").append(destination.getPath()).append('\n');
            }
            refresh();
            // Nothing to copy or move, so the files are ready.
            if (from.isEmpty()) {
                note(Texts.t(this, 2), false);
                return;
            }
            // One warning line is added if any destination already exists.
            for (File f : to) {
                if (f.exists()) {
                    review.append('\n').append(Texts.t(this, 16));
                    break;
                }
            }
            // Copy carries each part's needed list; move takes only the paths.
            ui.show(ui.dialog().setTitle(Texts.t(this, 14))
                    .setMessage(withNotificationNote(review.toString().trim()))
                    .setPositiveButton(Texts.t(this, 17), (dialog, which) ->
                            startJob(new Install.CopyJob(this, from, to, neededLists)))
                    .setNeutralButton(Texts.t(this, 18), (dialog, which) ->
                            startJob(new Install.MoveJob(this, from, to)))
                    .setNegativeButton(Texts.t(this, 23), null));
        }, t -> {
            setBusy(null);
            error(Texts.failure(this, Failure.of(t)));
        });
    }

    /**
     * Canonical paths resolve symbolic links and relative segments; on an I/O error the comparison
     * falls back to File.equals.
     */
    private static boolean samePath(File first, File second) {
        try {
            return first.getCanonicalPath().equals(second.getCanonicalPath());
        } catch (IOException e) {
            return first.equals(second);
        }
    }

    /**
     * No candidate gives an error, one candidate is confirmed directly, and several are offered as
     * a list of title and version.
     */
    private void readGog(File setup) {
        setBusy(Texts.t(this, 178));
        background(() -> Gog.inspect(this, setup), info -> {
            setBusy(null);
            List<Spec.Distribution> candidates = Gog.distributions(info, spec);
            if (candidates.isEmpty()) {
                error(Texts.t(this, 180));
            } else if (candidates.size() == 1) {
                confirmGog(info, candidates.get(0));
            } else {
                String[] labels = new String[candidates.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = Texts.of(this, candidates.get(i).title) + " "
                            + candidates.get(i).version;
                }
                ui.show(ui.dialog().setTitle(Texts.t(this, 181))
                        .setItems(labels, (dialog, which) ->
                                confirmGog(info, candidates.get(which)))
                        .setNegativeButton(Texts.t(this, 23), null));
            }
        }, t -> {
            setBusy(null);
            error(Texts.failure(this, Failure.of(t)));
        });
    }

    /**
     * Defaults the target to the first part's folder.
     */
    private void confirmGog(Gog.Info info, Spec.Distribution d) {
        Spec.Part part = d.parts.get(0);
        confirmGog(info, d, Install.folder(this, spec, d, part));
    }

    /**
     * Saves the installer path and distribution id for a later target pick. A conflict is shown in
     * the dialog and also refuses the install button. The neutral button picks another parent
     * folder, which comes back as ASK_GOG_TARGET and re-enters here with the new target.
     */
    private void confirmGog(Gog.Info info, Spec.Distribution d, File target) {
        Spec.Part part = d.parts.get(0);
        gogSetup = info.setup.getAbsolutePath();
        gogDistribution = d.id;
        String conflict = hooks.installationProblem(this, d.id, part.id, target);
        String what = Texts.of(this, folderTitle(d)) + "\n" + info.setup.getPath() + "\n→ "
                + target.getPath() + "\n" + Texts.size(this, info.bytes) + "\n\n"
                + Texts.t(this, 182)
                + (conflict == null ? "" : "\n\n" + conflict);
        // list() returns null when the target is missing or not a directory, so the merge warning
        // appears only for a non-empty existing folder.
        String[] existing = target.list();
        if (existing != null && existing.length > 0) {
            what += "\n\n" + Texts.t(this, 16);
        }
        ui.show(ui.dialog().setTitle(Texts.t(this, 175)).setMessage(withNotificationNote(what))
                .setPositiveButton(Texts.t(this, 19), (dialog, which) -> {
                    if (conflict != null) {
                        error(conflict);
                        return;
                    }
                    selected = d;
                    startJob(new Gog.Job(this, info, d, target));
                })
                .setNeutralButton(Texts.t(this, 128), (dialog, which) ->
                        pick(ASK_FOLDER, ASK_GOG_TARGET, target.getParentFile()))
                .setNegativeButton(Texts.t(this, 23), null));
    }


    /**
     * Opens the descriptor on the main thread and requires it to be seekable, since the Zip is
     * built on its channel. Parsing and planning run on a worker thread. On success the open Zip
     * waits in pendingZip for askImport's choice; on failure the descriptor is closed and an error
     * shown.
     */
    private void readArchive(Uri uri, File file) {
        // Closes any archive left over from an earlier pick.
        dropPending();
        ParcelFileDescriptor pfd;
        try {
            pfd = file != null ? ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                    : getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) {
                throw new IOException(String.valueOf(uri));
            }
        } catch (IOException | RuntimeException e) {
            error(Texts.fmt(this, 113, e.getMessage()));
            return;
        }
        // A non-seekable source is refused before any parsing.
        if (!Storage.seekable(pfd)) {
            try {
                pfd.close();
            } catch (IOException ignored) {
            }
            error(Texts.t(this, 115));
            return;
        }
        // A file path is kept when known, either from the picker or resolved from the Uri, so
        // mount can record a plain path.
        File mountFile = file != null ? file : Storage.fileOf(uri, pfd);
        setBusy(Texts.t(this, 12));
        background(() -> {
            Zip zip = new Zip(new ParcelFileDescriptor.AutoCloseInputStream(pfd).getChannel());
            try {
                List<Install.ArchivePart> plan = Install.plan(zip, spec);
                if (plan.isEmpty()) {
                    throw new Failure(3, null);
                }
                return new Object[] { zip, plan };
            } catch (IOException | RuntimeException e) {
                // Planning failed: the Zip is closed here, and the failure callback also closes
                // the descriptor.
                zip.close();
                throw e;
            }
        }, result -> {
            setBusy(null);
            // The worker returns an array so one value carries both results.
            pendingZip = (Zip) result[0];
            pendingPlan = castPlan(result[1]);
            pendingUri = uri;
            pendingFile = mountFile;
            askImport();
        }, t -> {
            setBusy(null);
            try {
                pfd.close();
            } catch (IOException ignored) {
            }
            error(Texts.failure(this, Failure.of(t)));
        });
    }

    /**
     * The unchecked cast stays in one place.
     */
    @SuppressWarnings("unchecked")
    private static List<Install.ArchivePart> castPlan(Object value) {
        return (List<Install.ArchivePart>) value;
    }

    /**
     * Joins the titles an archive entry serves, dropping duplicates. With several distributions
     * the distribution title is used, plus the part title when that distribution has several
     * parts; for example "A / B".
     */
    private String importTitle(Install.ArchivePart part) {
        List<String> titles = new ArrayList<>();
        for (Install.ArchivePart a : part.served()) {
            String title = Texts.of(this, a.part.title);
            if (spec.distributions.size() > 1) {
                String distribution = Texts.of(this, a.distribution.title);
                title = a.distribution.parts.size() > 1 ? distribution + " — " + title : distribution;
            }
            if (!titles.contains(title)) {
                titles.add(title);
            }
        }
        return String.join(" / ", titles);
    }

    /**
     * Builds the confirmation: one line per plan entry with size and target, the free space at the
     * first target, a merge warning, and a mount offer. Cancel, or dismissing the dialog, drops
     * the pending archive.
     */
    private void askImport() {
        StringBuilder text = new StringBuilder();
        // Mounting is offered only for a single mountable entry that serves nothing else.
        boolean canMount = pendingPlan.size() == 1 && pendingPlan.get(0).part.mount
                && pendingPlan.get(0).also.isEmpty();
        // The same target computation as unpackDefault, so the paths shown are the paths unpacked.
        List<File> targets = defaultTargets();
        boolean merges = false;
        for (int i = 0; i < pendingPlan.size(); i++) {
            Install.ArchivePart part = pendingPlan.get(i);
            File target = targets.get(i);
            // Merge means some target already has entries.
            merges |= target.exists() && target.list() != null && target.list().length > 0;
            text.append(importTitle(part))
                    .append(": ").append(Texts.size(this, part.size)).append(" → ")
                    .append(target.getPath()).append('\n');
            // Mounting keeps compressed entries in a sidecar; skip it when that would grow too large.
            if (part.compressed > Math.max(1, spec.json.optJSONObject("app")
                    .optLong("mountSidecarLimitMB", 256)) << 20) {
                // The limit is configured in MiB: 256 becomes 256 << 20 = 268435456 bytes, and
                // Math.max turns zero or a negative value into 1 MiB.
                canMount = false;
            }
        }
        // Free space is measured at the first target only.
        text.append(Texts.fmt(this, 56, Texts.size(this, Storage.free(targets.get(0)))));
        if (merges) {
            text.append("\n\n").append(Texts.t(this, 16));
        }
        if (canMount) {
            text.append("\n\n")
                    .append(Texts.fmt(this, 22, Texts.size(this, pendingPlan.get(0).compressed)));
        }
        AlertDialog.Builder dialog = ui.dialog().setTitle(Texts.t(this, 14))
                .setMessage(withNotificationNote(text.toString()))
                .setNegativeButton(Texts.t(this, 23), (dialog1, which) -> dropPending())
                .setOnCancelListener(dialog1 -> dropPending());
        // The neutral button mounts, or, when not every part is fixed, chooses another folder.
        dialog.setPositiveButton(Texts.t(this, 19), (dialog1, which) -> unpackDefault());
        if (canMount) {
            dialog.setNeutralButton(Texts.t(this, 21), (dialog1, which) -> mount());
        } else if (!allFixed()) {
            dialog.setNeutralButton(Texts.t(this, 128), (dialog1, which) ->
                    pick(ASK_FOLDER, ASK_TARGET, spec.storageRoot()));
        }
        ui.show(dialog);
    }

    /**
     * A fixed part always goes to its spec folder. A movable part uses that folder when it already
     * holds this part or does not exist yet; otherwise Install.target derives another from its
     * parent and name.
     */
    private File defaultTarget(Install.ArchivePart part) {
        File fixed = spec.resolve(this, part.part.folder);
        if (part.part.fixed) {
            return fixed;
        }
        return Install.present(part.part, fixed) || !fixed.exists()
                ? fixed : Install.target(fixed.getParentFile(), fixed.getName());
    }

    /**
     * Install.distinct, given the plan, produces the final list.
     */
    private List<File> defaultTargets() {
        List<File> targets = new ArrayList<>();
        for (Install.ArchivePart part : pendingPlan) {
            targets.add(defaultTarget(part));
        }
        return Install.distinct(pendingPlan, targets);
    }

    private void unpackDefault() {
        unpack(defaultTargets());
    }

    /**
     * Fixed parts still go to their default folder; movable parts go under the chosen folder,
     * named after spec.storage or, when that is empty, the part id.
     */
    private void unpackInto(File chosen) {
        if (pendingPlan == null) {
            return;
        }
        if (chosen == null || !chosen.isDirectory()) {
            error(Texts.t(this, 118));
            dropPending();
            return;
        }
        List<File> targets = new ArrayList<>();
        for (Install.ArchivePart part : pendingPlan) {
            targets.add(part.part.fixed ? defaultTarget(part)
                    : Install.target(chosen, spec.storage.isEmpty() ? part.part.id : spec.storage));
        }
        unpack(Install.distinct(pendingPlan, targets));
    }

    /**
     * Refuses on any target conflict before the Zip changes hands. The job then owns the Zip, and
     * the targets and source are recorded in choices for recover and askDeleteArchive before it
     * starts.
     */
    private void unpack(List<File> targets) {
        for (int i = 0; pendingPlan != null && i < pendingPlan.size(); i++) {
            Install.ArchivePart part = pendingPlan.get(i);
            String conflict = hooks.installationProblem(this, part.distribution.id, part.part.id, targets.get(i));
            if (conflict != null) {
                error(conflict);
                dropPending();
                return;
            }
        }
        // Cleared before the job starts, so dropPending cannot close a Zip the job now uses.
        Zip zip = pendingZip;
        List<Install.ArchivePart> plan = pendingPlan;
        pendingZip = null;
        pendingPlan = null;
        Work.Job job = new Install.UnpackJob(this, zip, plan, targets);
        // Remembered so an interrupted import can be recovered and its archive offered for deletion.
        State.update(this, "choices", properties -> {
            // Targets are joined with newlines; recover splits them the same way.
            properties.setProperty("importing", String.join("\n", paths(targets)));
            if (pendingUri != null) {
                properties.setProperty("importingFrom", pendingUri.toString());
            } else {
                properties.remove("importingFrom");
            }
            if (pendingFile != null) {
                properties.setProperty("importingFile", pendingFile.getAbsolutePath());
            } else {
                properties.remove("importingFile");
            }
        });
        startJob(job);
    }

    /**
     * Absolute paths of the files, in order.
     */
    private static List<String> paths(List<File> files) {
        List<String> out = new ArrayList<>();
        for (File f : files) {
            out.add(f.getAbsolutePath());
        }
        return out;
    }

    /**
     * For a content Uri without a file path, persistable read permission is taken so the archive
     * stays readable after restarts; refusal closes the Zip. Index and sidecar live in the state
     * folder. The choices record is written only by the job after success.
     */
    private void mount() {
        Install.ArchivePart part = pendingPlan.get(0);
        Zip zip = pendingZip;
        Uri source = pendingUri;
        File file = pendingFile;
        pendingZip = null;
        pendingPlan = null;
        // A Uri backed by a known file path needs no grant, because the path is recorded instead.
        if (source != null && file == null) {
            try {
                getContentResolver().takePersistableUriPermission(source, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                closeQuietly(zip);
                error(Texts.t(this, 115));
                return;
            }
        }
        String from = file != null ? file.getAbsolutePath() : source.toString();

        // For distribution d and part p the files are named mount-d-p.zmi and mount-d-p.
        File index = new File(State.folder(this), "mount-" + part.distribution.id + "-" + part.part.id + ".zmi");
        File sidecar = new File(State.folder(this), "mount-" + part.distribution.id + "-" + part.part.id);

        startJob(new MountJob(zip, part, index, sidecar, () ->
                State.update(this, "choices", properties -> {
                    properties.setProperty(Install.key(part.distribution, part.part), sidecar.getAbsolutePath());
                    properties.setProperty(Install.key(part.distribution, part.part) + ".mount", from);
                })));
    }

    /**
     * Extracts only the compressed entries into the sidecar, verifying each CRC, then writes the
     * index and records the mount. The Zip is closed in every case.
     */
    private final class MountJob extends Work.Job {
        final Zip zip;
        final Install.ArchivePart part;
        final File index;
        final File sidecar;
        final Runnable record;

        /**
         * Progress total starts at the part's compressed size.
         */
        MountJob(Zip zip, Install.ArchivePart part, File index, File sidecar, Runnable record) {
            super(Texts.t(LauncherActivity.this, 38), sidecar);
            this.zip = zip;
            this.part = part;
            this.index = index;
            this.sidecar = sidecar;
            this.record = record;
            total = part.compressed;
        }

        @Override
        void work() throws IOException {
            try {
                StoredArchive.Plan plan = StoredArchive.plan(zip, part.root, part.part.needed);

                // An old sidecar is removed so extracted files from an earlier mount do not
                // remain.
                if (sidecar.exists()) {
                    Install.delete(sidecar);
                }
                // The sidecar is the part's folder, so it is there even when nothing is compressed.
                sidecar.mkdirs();

                // One 1 MiB buffer is reused for all entries.
                byte[] buffer = new byte[1 << 20];
                // Stored entries are read straight from the archive; only compressed ones are extracted.
                for (StoredArchive.Item item : plan.items) {
                    if (item.stored()) {
                        continue;
                    }
                    file = item.path;
                    File target = new File(sidecar, item.path);
                    // A parent folder that cannot be created fails with code 9 and its path.
                    if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                        throw new Failure(9, target.getParent());
                    }

                    CRC32 crc = new CRC32();
                    try (InputStream in = zip.open(item.entry);
                            OutputStream out = new FileOutputStream(target)) {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            // check() runs once per buffer, before the write.
                            check();
                            out.write(buffer, 0, n);
                            crc.update(buffer, 0, n);
                            done += n;
                        }
                    }
                    // A CRC mismatch fails with code 7 and the entry path.
                    if (crc.getValue() != item.entry.crc) {
                        throw new Failure(7, item.path);
                    }
                }
                // The index is written last and the record only after it, so an interrupted mount
                // leaves no record pointing at a partial sidecar.
                StoredArchive.writeIndex(plan, zip.length(), StoredArchive.fingerprint(zip), index);
                record.run();
            } finally {
                closeQuietly(zip);
            }
        }
    }

    /**
     * Close errors are ignored; null is allowed.
     */
    private static void closeQuietly(Zip zip) {
        if (zip == null) {
            return;
        }
        try {
            zip.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Closes and forgets all pending archive state.
     */
    private void dropPending() {
        closeQuietly(pendingZip);
        pendingZip = null;
        pendingPlan = null;
        pendingUri = null;
        pendingFile = null;
    }

    /**
     * Calls Install.recover on each recorded import target and, with all-files access, on every
     * fixed part folder. The import record is then erased. Splitting an empty record yields one
     * empty string, which is skipped.
     */
    private boolean recover() {
        String joined = State.get(this, "choices", "importing", "");
        boolean any = false;
        for (String path : joined.split("\n")) {
            if (!path.isEmpty()) {
                any |= Install.recover(new File(path));
            }
        }
        for (Spec.Distribution d : spec.distributions) {
            for (Spec.Part p : d.parts) {
                if (p.fixed && Storage.allFiles(this)) {
                    any |= Install.recover(Install.folder(this, spec, d, p));
                }
            }
        }
        if (!joined.isEmpty()) {
            State.put(this, "choices", "importing", null);
        }
        return any;
    }

    /**
     * On API 33 and later the first job asks for notifications once. The job waits in pendingJob
     * and runs from onRequestPermissionsResult whatever the answer.
     */
    private void startJob(Work.Job job) {
        if (notificationsUnasked()) {
            State.put(this, "choices", "asked.notifications", "1");
            pendingJob = job;
            requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                    ASK_PERMISSION);
            return;
        }
        runJob(job);
    }

    /**
     * Explains the notification prompt before a job that will trigger it; otherwise it starts the
     * job directly.
     */
    private void confirmJob(Work.Job job) {
        if (!notificationsUnasked()) {
            startJob(job);
            return;
        }
        ui.show(ui.dialog().setTitle(Texts.t(this, 139)).setMessage(Texts.t(this, 125))
                .setPositiveButton(Texts.t(this, 26), (dialog, which) -> startJob(job))
                .setNegativeButton(Texts.t(this, 23), null));
    }

    /**
     * Does nothing when Work.start refuses. Otherwise it invalidates running or finished texture
     * scans, clears the job section's note, starts watcher and rebuilds the sections that depend
     * on Work.busy.
     */
    private void runJob(Work.Job job) {
        if (!Work.start(this, job)) {
            return;
        }
        textureEpoch++;
        textureScanning = false;
        textureScan = null;
        note(job.section, null, false);
        handler.removeCallbacks(watcher);
        handler.post(watcher);
        refresh(0, 5, 98, 74);
    }

    /**
     * Clears Work.current so watcher hides the panel and idle can turn true. The import source is
     * read before the record is erased. Code 11 is shown as a plain note; other failures as
     * errors. An unpack records movable targets and offers to delete the archive; a cleanup
     * reports the bytes it processed.
     */
    private void finished(Work.Job job) {
        Work.current = null;
        String from = State.get(this, "choices", "importingFrom", "");
        String fromFile = State.get(this, "choices", "importingFile", "");
        State.update(this, "choices", properties -> {
            properties.remove("importing");
            properties.remove("importingFrom");
            properties.remove("importingFile");
        });

        if (job.failure != null) {
            note(job.section, job.failure.code == 11
                    ? Texts.t(this, 114) : Texts.failure(this, job.failure), job.failure.code != 11);
        } else if (job instanceof Install.UnpackJob unpack) {
            // plans and targets are parallel lists; every part an entry serves is recorded at that
            // entry's target.
            for (int i = 0; i < unpack.plans.size(); i++) {
                for (Install.ArchivePart part : unpack.plans.get(i).served()) {
                    if (!part.part.fixed) {
                        Install.choose(this, part.distribution, part.part, unpack.targets.get(i));
                    }
                }
            }
            note(job.section, Texts.t(this, 29), false);
            // The deletion dialog names only the first target.
            askDeleteArchive(unpack.targets.get(0), from, fromFile);
        } else if (job instanceof Cleanup.Job) {
            note(job.section, Texts.fmt(this, 79, Texts.size(this, job.done)), false);
        } else {
            note(job.section, Texts.t(this, 29), false);
        }
        // The scan is reset because the job may have changed the files.
        textureScan = null;
        refresh(40, 0, 5, 59, 98, 74);
    }

    /**
     * Confirmation sets cancelled. A texture job also gets textures.cancel(), because its work
     * method calls check() only after the backend call returns.
     */
    private void askStop() {
        Work.Job job = Work.current;
        if (job == null || job.finished) {
            return;
        }
        ui.show(ui.dialog().setMessage(Texts.t(this, 27))
                .setPositiveButton(Texts.t(this, 25), (dialog, which) -> {
                    job.cancelled = true;
                    if (textures != null && job.section == 98) {
                        textures.cancel();
                    }
                })
                .setNegativeButton(Texts.t(this, 26), null));
    }

    /**
     * Skipped when the import had no recorded source. The name comes from the file, or from the
     * decoded last Uri segment; the size is shown as ? for a Uri. Deletion tries the document
     * provider first and falls back to deleting the file.
     */
    private void askDeleteArchive(File target, String from, String fromFile) {
        if (from.isEmpty() && fromFile.isEmpty()) {
            return;
        }
        String name = !fromFile.isEmpty() ? new File(fromFile).getName()
                : Uri.decode(Uri.parse(from).getLastPathSegment());
        long size = !fromFile.isEmpty() ? new File(fromFile).length() : -1;
        ui.show(ui.dialog()
                .setMessage(Texts.fmt(this, 30, target.getPath(), name,
                        size >= 0 ? Texts.size(this, size) : "?"))
                .setPositiveButton(Texts.t(this, 31), (dialog, which) -> {
                    boolean deleted = false;
                    if (!from.isEmpty()) {
                        try {
                            deleted = DocumentsContract.deleteDocument(getContentResolver(), Uri.parse(from));
                        } catch (Exception e) {
                            Log.i("Launcher", "archive document: " + e);
                        }
                    }
                    if (!deleted && !fromFile.isEmpty()) {
                        new File(fromFile).delete();
                    }
                })
                .setNegativeButton(Texts.t(this, 32), null));
    }


    /**
     * Converted only when a scan of the current source reports a conversion.
     */
    private boolean converted() {
        return textureScan != null && textureScan.converted != 0
                && textureSource != null && textureSource.equals(textureSourceKey());
    }

    /**
     * Shown only with two or more renderers and a known GPU. Each status becomes a choice:
     * unavailable ones show why and cannot be tapped, unverified ones append their reason.
     * Warnings follow when the effective renderer differs from the preference, or when the
     * preference is unverified and not the default.
     */
    private void refreshRenderer() {
        renderer.removeAllViews();
        if (selected.renderers.size() < 2 || gpu == null) {
            return;
        }
        LinearLayout card = section(renderer, 59);

        List<Renderers.Status> statuses = Renderers.evaluate(this, spec, selected, gpu, converted());
        String chosen = Renderers.explicitChoice(this, spec, selected, hooks);
        String preference = chosen != null ? chosen : spec.defaultMode;

        for (Renderers.Status status : statuses) {
            String description = Texts.of(this, status.mode.description);
            if (!status.available) {
                description = Texts.t(this, 61) + ": " + status.reason;
            } else if (!status.verified) {
                description = (description.isEmpty() ? "" : description + "\n") + status.reason;
            }
            // Choosing stores the mode and rebuilds 59, 98 and 0, whose badge and status depend on
            // it.
            card.addView(ui.choice(status.mode.title, description,
                    status.mode.id.equals(preference), status.available, !status.available ? null : () -> {
                Renderers.choose(this, selected, hooks, status.mode.id);
                refresh(59, 98, 0);
            }));
        }

        String effective = Renderers.effective(spec.defaultMode, statuses, preference, chosen != null);
        Renderers.Status chosenStatus = Renderers.status(statuses, preference);
        Spec.Mode used = spec.mode(effective), defaultMode = spec.mode(spec.defaultMode);
        if (!effective.equals(preference) && chosenStatus != null) {
            card.addView(ui.label(Texts.fmt(this, 69, chosenStatus.mode.title, chosenStatus.reason,
                    used != null ? used.title : effective), 13, ui.error));
        } else if (chosenStatus != null && !chosenStatus.verified && defaultMode != null
                && !defaultMode.id.equals(preference)) {
            card.addView(ui.label(Texts.fmt(this, 151, chosenStatus.mode.title,
                    defaultMode.title), 13, ui.error));
        }

        // Driver controls appear only for Qualcomm GPUs when the selected distribution offers the
        // turnip mode; resetting is offered only while a driver is chosen.
        Spec.Mode turnip = Probe.turnipMode(spec);
        if (turnip != null && selected.renderers.contains(turnip.id) && gpu.qualcomm()) {
            File using = TurnipDriver.chosen(this);
            card.addView(ui.label(Texts.fmt(this, 155,
                    using != null ? TurnipDriver.title(this) : Texts.t(this, 156)), 14, ui.text));
            card.addView(ui.label(Texts.t(this, 160), 12, ui.muted));
            android.widget.TextView choose =
                    ui.button(Texts.t(this, 157), 1, () -> pick(ASK_ZIP, ASK_DRIVER, null));
            if (using == null) {
                card.addView(ui.buttons(choose));
            } else {
                card.addView(ui.buttons(choose, ui.button(Texts.t(this, 158), 2, this::resetDriver)));
            }
        }

        // An empty renderer name is shown as ?.
        card.addView(ui.label(Texts.fmt(this, 62, gpu.renderer.isEmpty() ? "?" : gpu.renderer,
                Gpu.version(gpu.vulkan)), 12, ui.muted));
        card.addView(ui.label(Texts.t(this, 71), 12, ui.muted));
    }

    /**
     * Busy is attributed to section 59. Success rechecks the renderer so the probe runs with the
     * new driver; failure shows the message under 59.
     */
    private void importDriver(Uri uri, File file) {
        setBusy(59, Texts.t(this, 159));
        background(() -> TurnipDriver.install(this, uri, file), name -> {
            setBusy(null);
            note(59, Texts.fmt(this, 155, name), false);
            checkRenderer();
        }, t -> {
            setBusy(null);
            note(59, Texts.fmt(this, 161, String.valueOf(t.getMessage())), true);
        });
    }

    /**
     * Rechecks once the reset finishes; failures are only logged.
     */
    private void resetDriver() {
        background(() -> { TurnipDriver.reset(this); return true; }, ok -> checkRenderer(), null);
    }

    /**
     * Rebuilds the probe-dependent sections every PROBE_POLL_MS while the probe runs. The run that
     * sees it stopped still refreshes once, so the final result appears.
     */
    private final Runnable probeWatch = new Runnable() {
        @Override
        public void run() {
            boolean runs = Probe.running(LauncherActivity.this);
            refresh(59, 98, 0);
            if (runs) {
                handler.postDelayed(this, PROBE_POLL_MS);
            }
        }
    };

    /**
     * Starts the probe only with window focus, begins polling if it runs, and refreshes either
     * way.
     */
    private void checkRenderer() {
        if (hasWindowFocus()) {
            Probe.start(this, spec);
        }
        if (Probe.running(this)) {
            handler.removeCallbacks(probeWatch);
            handler.postDelayed(probeWatch, PROBE_POLL_MS);
        }
        refresh(59, 98, 0);
    }


    /**
     * Shows the intro toggle and this distribution's options, skipping 64-bit-only ones on 32-bit
     * processes. bool options are toggles; choice options are inline rows, or a dialog beyond
     * four; any other type opens a text editor.
     */
    private void refreshOptions() {
        options.removeAllViews();
        List<Spec.Option> mine = spec.options(selected.id);
        if (!selected.intro && mine.isEmpty()) {
            return;
        }
        LinearLayout card = section(options, 72);

        if (selected.intro) {
            String key = "intro." + selected.id;
            card.addView(ui.toggle(Texts.t(this, 73), null,
                    "1".equals(State.get(this, "choices", key, selected.introDefault ? "1" : "0")),
                    on -> State.put(this, "choices", key, on ? "1" : "0")));
        }

        for (Spec.Option o : mine) {
            if (o.arm64Only && !android.os.Process.is64Bit()) {
                continue;
            }
            String key = "option." + o.key;
            String set = Launch.option(this, o);
            if ("bool".equals(o.type)) {
                card.addView(ui.toggle(Texts.of(this, o.title), Texts.of(this, o.hint),
                        "1".equals(set) || "true".equals(set),
                        on -> State.put(this, "choices", key, on ? "1" : "0")));
            } else if ("choice".equals(o.type)) {
                // Long choice lists open in a dialog instead of being listed inline.
                if (o.choices.size() > 4) {
                    // Stays -1 when the stored value is not one of the choices, and the row then
                    // shows the raw value.
                    int checked = -1;
                    String[] labels = new String[o.choices.size()];
                    for (int i = 0; i < labels.length; i++) {
                        labels[i] = Texts.of(this, o.choiceTitles.get(i));
                        // Each label carries the hook's conflict text so a blocked value is
                        // visible before it is tapped.
                        String conflict = hooks.optionProblem(this, o.key,
                                o.choices.get(i));
                        if (conflict != null) {
                            labels[i] = labels[i] + " — " + conflict;
                        }
                        if (o.choices.get(i).equals(set)) {
                            checked = i;
                        }
                    }
                    int current = checked;
                    card.addView(ui.choice(Texts.of(this, o.title),
                            current >= 0 ? labels[current] : set, false, true,
                            () -> ui.show(ui.dialog().setTitle(Texts.of(this, o.title))
                                    .setSingleChoiceItems(labels, current, (dialog, which) -> {
                                        String conflict = hooks.optionProblem(this, o.key,
                                                o.choices.get(which));
                                        if (conflict != null) {
                                            // A conflicting pick restores the previous check mark,
                                            // explains why, and leaves the dialog open.
                                            if (current >= 0) {
                                                ((AlertDialog) dialog).getListView()
                                                        .setItemChecked(current, true);
                                            }
                                            ui.show(ui.dialog().setMessage(conflict)
                                                    .setPositiveButton(Texts.t(this, 24), null));
                                            return;
                                        }
                                        State.put(this, "choices", key, o.choices.get(which));
                                        dialog.dismiss();
                                        refresh(72);
                                    })
                                    .setNegativeButton(Texts.t(this, 23), null))));
                    continue;
                }
                card.addView(ui.label(Texts.of(this, o.title), 15, ui.text));
                for (int i = 0; i < o.choices.size(); i++) {
                    String value = o.choices.get(i);
                    card.addView(ui.choice(Texts.of(this, o.choiceTitles.get(i)), null, value.equals(set), true,
                            () -> {
                        State.put(this, "choices", key, value);
                        refresh(72);
                    }));
                }
            } else {
                card.addView(ui.choice(Texts.of(this, o.title), set.isEmpty() ? Texts.of(this, o.hint) : set,
                        false, true, () -> editText(o, key, set)));
            }
        }
        String hint = Texts.of(this, spec.optionsHint);
        if (!hint.isEmpty()) {
            card.addView(ui.label(hint, 13, ui.muted));
        }
    }

    /**
     * The trimmed text is stored under the option key.
     */
    private void editText(Spec.Option o, String key, String current) {
        EditText edit = new EditText(this);
        edit.setText(current);
        edit.setSingleLine(false);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        ui.show(ui.dialog().setTitle(Texts.of(this, o.title)).setMessage(Texts.of(this, o.hint)).setView(edit)
                .setPositiveButton(Texts.t(this, 24), (dialog, which) -> {
                    State.put(this, "choices", key, edit.getText().toString().trim());
                    refresh(72);
                })
                .setNegativeButton(Texts.t(this, 23), null));
    }


    /**
     * Textures always live in the first part's folder.
     */
    private File textureRoot() {
        Spec.Part part = selected.parts.get(0);
        return Install.folder(this, spec, selected, part);
    }

    /**
     * Builds the textures card when a backend is configured and the GPU known. The backend is
     * loaded once by class name. A scan starts when none is valid and the screen is idle. A scan
     * then offers undo or removal of originals after a conversion, or conversion when DXT is known
     * to be missing.
     */
    private void refreshTextures(boolean idle) {
        texturesBox.removeAllViews();
        if (spec.textureBackend.isEmpty() || gpu == null) {
            return;
        }
        LinearLayout card = section(texturesBox, 98);
        if (initializing) {
            return;
        }
        if (!Install.ready(this, spec, selected)) {
            return;
        }
        // A load failure leaves only the heading; the load is tried again on the next refresh.
        if (textures == null) {
            try {
                textures = (TextureBackend) Class.forName(spec.textureBackend)
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
                Log.w("Launcher", "textures: " + e);
                return;
            }
        }

        String source = textureSourceKey();
        // A changed source makes the old scan and its error note invalid.
        if (!source.equals(textureSource)) {
            textureSource = source;
            textureScan = null;
            note(98, null, false);
        }
        if (textureScan == null) {
            // Scans start only when idle, never beside a job or busy step.
            if (!textureScanning && idle) {
                File root = textureRoot();
                long epoch = textureEpoch;
                textureScanning = true;
                // Results of a scan started before a job ran (older epoch) are dropped.
                background(() -> textures.scan(root), scan -> {
                    // An epoch change means a job started after this scan; its result is dropped
                    // and textureScanning stays as runJob left it.
                    if (epoch != textureEpoch) {
                        return;
                    }
                    textureScanning = false;
                    // The result is kept only if the source did not change meanwhile; 59 is
                    // rebuilt because converted() feeds the renderer statuses.
                    if (source.equals(textureSource)) {
                        textureScan = scan;
                    }
                    refresh(98, 59);
                }, failure -> {
                    // The failure text is the message, or the exception's string when there is
                    // none.
                    TextureBackend.Scan out = new TextureBackend.Scan();
                    out.failure = failure.getMessage() != null ? failure.getMessage() : failure.toString();
                    if (epoch != textureEpoch) {
                        return;
                    }
                    textureScanning = false;
                    if (source.equals(textureSource)) {
                        textureScan = out;
                    }
                    refresh(98, 59);
                });
            }
            return;
        }

        TextureBackend.Scan result = textureScan;
        boolean done = result.converted != 0;
        if (result.failure != null) {
            note(98, result.failure, true);
            return;
        }
        if (done) {
            card.addView(ui.label(Texts.fmt(this, 102,
                    result.converted == 2 ? "ASTC" : "ETC2",
                    Texts.size(this, result.convertedBytes)), 14, ui.text));
            // After removal of the originals, only the removal notice and no undo button is shown.
            if (result.originalsRemoved) {
                card.addView(ui.label(Texts.t(this, 154), 13, ui.muted));
            }
            List<android.widget.TextView> actions = new ArrayList<>();
            // Removing originals needs confirmation and is offered only when bytes can be freed.
            if (result.removable > 0) {
                actions.add(ui.button(Texts.fmt(this, 152, Texts.size(this, result.removable)), 1, () ->
                        ui.show(ui.dialog().setTitle(Texts.t(this, 98))
                        .setMessage(Texts.fmt(this, 153, Texts.size(this, result.removable)))
                        .setPositiveButton(Texts.t(this, 31),
                                (dialog, which) -> startTextures(TEX_REMOVE_ORIGINALS))
                        .setNegativeButton(Texts.t(this, 23), null))));
            }
            if (!result.originalsRemoved) {
                actions.add(ui.button(Texts.t(this, 101), 1, () -> startTextures(0)));
            }
            for (android.widget.TextView action : actions) {
                Ui.enable(action, idle);
            }
            if (!actions.isEmpty()) {
                card.addView(ui.buttons(actions.toArray(new android.widget.TextView[0])));
            }
            return;
        }

        // Conversion is only offered when the GPU is known to lack DXT support.
        if (!gpu.probed || Boolean.TRUE.equals(dxtSupport())) {
            // Not offered while the GPU is unprobed or supports DXT; unknown Vulkan support (null)
            // still allows it.
            return;
        }
        if (result.textures == 0) {
            card.addView(ui.label(Texts.t(this, 126), 13, ui.muted));
            return;
        }

        card.addView(ui.label(Texts.t(this, 99), 13, ui.muted));
        card.addView(ui.label(Texts.fmt(this, 103, result.textures,
                Texts.size(this, result.bytes)), 14, ui.text));
        List<android.widget.TextView> actions = new ArrayList<>();
        // ASTC is offered only when the GPU supports it; ETC2 always.
        if (gpu.astc) {
            actions.add(ui.button(Texts.fmt(this, 100, "ASTC"), 1, () -> startTextures(2)));
        }
        actions.add(ui.button(Texts.fmt(this, 100, "ETC2"), 1, () -> startTextures(1)));
        for (android.widget.TextView action : actions) {
            Ui.enable(action, idle);
        }
        card.addView(ui.buttons(actions.toArray(new android.widget.TextView[0])));
    }

    /**
     * For an unmounted part the key is the id, the root path and an empty mount, each separated by
     * newlines.
     */
    private String textureSourceKey() {
        return selected.id + "\n" + textureRoot().getAbsolutePath() + "\n"
                + Install.mount(this, selected, selected.parts.get(0));
    }

    // 0 undoes a conversion, TEX_REMOVE_ORIGINALS deletes the originals, other values are the target format.
    private void startTextures(int target) {
        // The job polls backend.progress() every 250 ms on its own thread, reading items done,
        // items total, bytes done and bytes total from slots 0 to 3; null or shorter arrays are
        // ignored. A nonzero backend result fails with code 10 and the backend's message.
        File root = textureRoot();
        TextureBackend backend = textures;
        confirmJob(new Work.Job(98, Texts.t(this, 39), root) {
            @Override
            void work() throws Exception {
                Thread poll = new Thread(() -> {
                    while (!finished) {
                        long[] p = backend.progress();
                        if (p != null && p.length >= 4) {
                            done = p[2];
                            total = p[3];
                            itemsDone = p[0];
                            itemsTotal = p[1];
                        }
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }, "texture-progress");
                poll.start();

                int result = target == 0 ? backend.undo(root)
                        : target == TEX_REMOVE_ORIGINALS ? backend.removeOriginals(root)
                        : backend.convert(root, target, Runtime.getRuntime().availableProcessors());
                // The poller stops at once; check() after the call lets cancellation surface.
                poll.interrupt();
                check();
                if (result != 0) {
                    throw new Failure(10, backend.message());
                }
            }
        });
    }


    /**
     * Shown when a category applies to the selection (an empty part name applies to all parts) and
     * the distribution is ready.
     */
    private void refreshSpace(boolean idle) {
        space.removeAllViews();
        if (initializing) {
            return;
        }
        boolean enabled = false;
        for (Spec.Category category : spec.categories) {
            enabled |= category.part.isEmpty() || selected.part(category.part) != null;
        }
        if (enabled && Install.ready(this, spec, selected)) {
            LinearLayout card = section(space, 74);
            android.widget.TextView cleaning = ui.button(Texts.t(this, 75), 1, this::scanCleanup);
            card.addView(ui.buttons(cleaning));
            Ui.enable(cleaning, idle);
        }
    }

    /**
     * Scans each unmounted part with the categories that apply to it, under busy section 74. The
     * dialog lists per-category counts, where an entry matching several categories counts under
     * each, then every relative path.
     */
    private void scanCleanup() {
        setBusy(74, Texts.t(this, 76));
        background(() -> {
            List<Cleanup.Plan> result = new ArrayList<>();
            for (Spec.Part part : selected.parts) {
                if (!Install.mount(this, selected, part).isEmpty()) {
                    continue;
                }
                List<Spec.Category> categories = new ArrayList<>();
                for (Spec.Category c : spec.categories) {
                    if (c.part.isEmpty() || c.part.equals(part.id)) {
                        categories.add(c);
                    }
                }
                if (!categories.isEmpty()) {
                    result.add(Cleanup.scan(Install.folder(this, spec, selected, part), categories));
                }
            }
            return result;
        }, plans -> {
            setBusy(null);
            List<Cleanup.Entry> all = new ArrayList<>();
            long bytes = 0;
            for (Cleanup.Plan p : plans) {
                all.addAll(p.files);
                bytes += p.bytes;
            }
            if (all.isEmpty()) {
                note(74, Texts.t(this, 77), false);
                return;
            }
            StringBuilder list = new StringBuilder(withNotificationNote(
                    Texts.fmt(this, 78, all.size(), Texts.size(this, bytes)))).append('\n');
            for (Spec.Category c : spec.categories) {
                int count = 0;
                long size = 0;
                for (Cleanup.Plan p : plans) {
                    for (Cleanup.Entry e : p.files) {
                        // For example, root /g and file /g/x/y give x/y.
                        String rel = e.file.getAbsolutePath()
                                .substring(p.root.getAbsolutePath().length() + 1);
                        boolean matches = false;
                        for (Glob glob : c.globs) {
                            if (glob.matches(rel)) {
                                matches = true;
                                break;
                            }
                        }
                        if (matches) {
                            size += e.size;
                            count++;
                        }
                    }
                }
                if (count > 0) {
                    list.append("\n• ").append(Texts.of(this, c.title))
                            .append(" — ").append(count)
                            .append(", ").append(Texts.size(this, size));
                }
            }
            for (Cleanup.Plan p : plans) {
                for (Cleanup.Entry e : p.files) {
                    list.append("\n")
                            .append(e.file.getAbsolutePath().substring(p.root.getAbsolutePath().length() + 1));
                }
            }
            android.widget.ScrollView scroller = new android.widget.ScrollView(this);
            android.widget.TextView text = ui.label(list.toString(), 13, ui.text);
            text.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
            scroller.addView(text);
            ui.show(ui.dialog().setTitle(Texts.t(this, 75)).setView(scroller)
                    .setPositiveButton(Texts.t(this, 31), (dialog, which) -> deletePlans(plans))
                    .setNegativeButton(Texts.t(this, 23), null));
        }, t -> {
            setBusy(null);
            note(74, Texts.failure(this, Failure.of(t)), true);
        });
    }

    /**
     * A single plan runs its job directly. Several are wrapped in one job whose totals are summed
     * first, so progress covers all parts.
     */
    private void deletePlans(List<Cleanup.Plan> plans) {
        List<Cleanup.Entry> all = new ArrayList<>();
        for (Cleanup.Plan p : plans) {
            all.addAll(p.files);
        }
        if (plans.size() == 1) {
            startJob(new Cleanup.Job(this, plans.get(0)));
            return;
        }
        // Several parts: run their cleanups one after another as a single job.
        startJob(new Work.Job(74, Texts.t(this, 37), plans.get(0).root) {
            @Override
            void work() throws Exception {
                // Totals are summed up front so the bar is not reset per part.
                for (Cleanup.Plan p : plans) {
                    total += p.bytes;
                    itemsTotal += p.files.size();
                }
                for (Cleanup.Plan p : plans) {
                    check();
                    Cleanup.Job part = new Cleanup.Job(LauncherActivity.this, p);
                    part.work();
                    done += part.done;
                    itemsDone += part.itemsDone;
                }
            }
        });
    }


    /**
     * Only one check at a time. An explicit check reports no update as a note and failure as an
     * error; a background one stays silent.
     */
    private void checkUpdates(boolean explicit) {
        if (checking || !spec.updates) {
            return;
        }
        checking = true;
        note(80, null, false);
        refresh(80);
        background(() -> Updates.check(this), info -> {
            checking = false;
            if (explicit) {
                note(80, Updates.available(this) == null ? Texts.t(this, 89) : null, false);
            }
            refresh(80, 90);
        }, t -> {
            checking = false;
            if (explicit) {
                note(80, Texts.fmt(this, 94, t.getMessage()), true);
            }
            refresh(80, 90);
        });
    }

    /**
     * Shows a card only when an update is available. A signer mismatch is warned about, and
     * download, notes and skip actions follow; skip rebuilds both update sections.
     */
    private void refreshUpdate() {
        update.removeAllViews();
        Updates.Info found = spec.updates ? Updates.available(this) : null;
        if (found == null) {
            return;
        }
        LinearLayout card = ui.card(update);
        attach(card, notice(90));
        card.addView(ui.label(Texts.fmt(this, 90, found.versionName, Updates.installedName(this)), 16,
                ui.accent));
        if (!Updates.sameSigner(this, found)) {
            card.addView(ui.label(Texts.t(this, 95), 13, ui.error));
        }
        List<android.widget.TextView> actions = new ArrayList<>();
        if (!found.apkUrl.isEmpty()) {
            actions.add(ui.button(Texts.t(this, 91)
                    + (found.size > 0 ? " · " + Texts.size(this, found.size) : ""), 1,
                    () -> open(found.apkUrl, 90)));
        }
        if (!found.notes.isEmpty()) {
            actions.add(ui.button(Texts.t(this, 92), 1, () -> showNotes(found)));
        }
        actions.add(ui.button(Texts.t(this, 93), 2, () -> {
            Updates.skip(this, found.versionCode);
            refresh(80, 90);
        }));
        card.addView(ui.buttons(actions.toArray(new android.widget.TextView[0])));
    }

    /**
     * Strips the ** and ## markers from the notes before display.
     */
    private void showNotes(Updates.Info found) {
        android.widget.ScrollView scroller = new android.widget.ScrollView(this);
        android.widget.TextView text = ui.label(
                found.notes.replace("**", "").replace("## ", ""), 14, ui.text);
        text.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
        text.setTextIsSelectable(true);
        scroller.addView(text);
        AlertDialog.Builder dialog = ui.dialog().setTitle(found.versionName).setView(scroller)
                .setPositiveButton(Texts.t(this, 24), null);
        if (!found.page.isEmpty()) {
            dialog.setNeutralButton(Texts.t(this, 83), (d, w) -> open(found.page, 90));
        }
        ui.show(dialog);
    }

    /**
     * Defaults to the about section for errors.
     */
    private void open(String url) {
        open(url, 80);
    }

    /**
     * With no browser available, the URL is shown as an error note in the given section.
     */
    private void open(String url, int section) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException e) {
            note(section, url, true);
        }
    }

    /**
     * Version, project links, update controls, browser toggle, language, licenses and diagnostics.
     */
    private void refreshAbout() {
        about.removeAllViews();
        LinearLayout card = section(about, 80);
        android.widget.TextView version = ui.label(versionLine(), 14, ui.text);
        version.setTextIsSelectable(true);
        card.addView(version);

        if (!spec.github.isEmpty()) {
            android.widget.TextView link = ui.label("github.com/" + spec.github, 14, ui.accent);
            link.setOnClickListener(view -> open(spec.githubUrl("")));
            card.addView(link);
            List<android.widget.TextView> actions = new ArrayList<>();
            actions.add(ui.button(Texts.t(this, 82), 1, () -> open(spec.githubUrl(""))));
            actions.add(ui.button(Texts.t(this, 83), 1, () -> open(spec.githubUrl("/releases"))));
            card.addView(ui.buttons(actions.toArray(new android.widget.TextView[0])));
        }

        if (spec.updates) {
            android.widget.TextView check =
                    ui.button(Texts.t(this, checking ? 88 : 87), 1, () -> checkUpdates(true));
            Ui.enable(check, !checking);
            card.addView(ui.buttons(check));
            card.addView(ui.toggle(Texts.t(this, 96), null, Updates.automatic(this),
                    on -> State.put(this, "choices", "updates.auto", on ? "1" : "0")));
        }

        card.addView(ui.toggle(Texts.t(this, 47), null,
                "1".equals(State.get(this, "choices", "builtInBrowser", "0")),
                on -> State.put(this, "choices", "builtInBrowser", on ? "1" : "0")));

        if (spec.languages.size() > 1) {
            String code = State.get(this, "choices", "language", "");
            android.widget.TextView language = ui.button(
                    Texts.t(this, 85) + ": "
                            + (code.isEmpty() ? Texts.t(this, 86) : code.toUpperCase(java.util.Locale.ROOT)),
                    2, this::chooseLanguage);
            card.addView(ui.buttons(language));
        }

        List<Spec.License> licenses = licenses();
        if (!licenses.isEmpty()) {
            card.addView(ui.buttons(ui.button(Texts.t(this, 84), 2, () -> showLicenses(licenses))));
        }
        card.addView(ui.buttons(ui.button(Texts.t(this, 168), 1, this::copyDiagnostics)));
    }

    /**
     * Collects the GPU line, effective renderer, texture state and last error into a report and
     * reports the copy's success or failure under 80.
     */
    private void copyDiagnostics() {
        String gpuLine = gpu == null
                ? "not checked"
                : gpu.renderer + " (" + gpu.vendor + "); GLES DXT="
                        + (gpu.probed ? Boolean.toString(gpu.s3tc) : "unknown")
                        + "; Vulkan=" + Gpu.version(gpu.vulkan);
        String renderer = effectiveRenderer(selected);
        boolean copied = Diagnostics.copy(this, Diagnostics.report(this, Texts.of(this, selected.title),
                gpuLine, renderer == null ? "not checked" : renderer,
                textureState(), lastError));
        note(80, Texts.t(this, copied ? 169 : 170), !copied);
    }

    /**
     * The first entry stores an empty code, meaning the default language. A code whose Texts.index
     * is 0 is skipped unless it is en. Names are shown in their own language, and choosing one
     * resets Texts and recreates the activity.
     */
    private void chooseLanguage() {
        List<String> codes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        codes.add("");
        names.add(Texts.t(this, 86));
        for (String code : spec.languages) {
            if (Texts.index(code) == 0 && !"en".equals(code)) {
                continue;
            }
            codes.add(code);
            names.add(new java.util.Locale(code).getDisplayLanguage(new java.util.Locale(code)));
        }
        ui.show(ui.dialog().setTitle(Texts.t(this, 85))
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    State.put(this, "choices", "language", codes.get(which));
                    Texts.reset();
                    recreate();
                }));
    }

    /**
     * The licenses/ folder is always included. A path ending in / expands to every asset in that
     * folder; any other path is kept only if it opens. Paths that cannot be read are skipped.
     */
    private List<Spec.License> licenses() {
        List<Spec.License> found = new ArrayList<>();
        android.content.res.AssetManager assets = getAssets();
        List<Spec.License> known = new ArrayList<>(spec.licenses);
        boolean hasBundle = false;
        for (Spec.License license : known) {
            hasBundle |= license.path.equals("licenses/");
        }
        if (!hasBundle) {
            known.add(new Spec.License("licenses/", null));
        }

        // A path ending in '/' stands for every asset in that folder.
        for (Spec.License license : known) {
            try {
                if (license.path.endsWith("/")) {
                    String root = license.path.substring(0, license.path.length() - 1);
                    String[] children = assets.list(root);
                    if (children != null) {
                        for (String child : children) {
                            found.add(new Spec.License(root + "/" + child, null));
                        }
                    }
                } else {
                    assets.open(license.path).close();
                    found.add(license);
                }
            } catch (IOException ignored) {
            }
        }
        return found;
    }

    /**
     * Without a title the file name is used without its extension: licenses/zlib.txt gives zlib,
     * while a name starting with a dot keeps its dot.
     */
    private String licenseTitle(Spec.License license) {
        String title = Texts.of(this, license.title);
        if (!title.isEmpty()) {
            return title;
        }
        String name = license.path.substring(license.path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * A text that cannot be read shows the exception message in its place.
     */
    private void showLicenses(List<Spec.License> licenses) {
        String[] names = new String[licenses.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = licenseTitle(licenses.get(i));
        }
        ui.show(ui.dialog().setTitle(Texts.t(this, 84)).setItems(names, (dialog, which) -> {
            String text;
            try {
                text = Spec.asset(this, licenses.get(which).path);
            } catch (IOException e) {
                text = e.getMessage();
            }
            android.widget.ScrollView scroller = new android.widget.ScrollView(this);
            android.widget.TextView view = ui.label(text, 12, ui.text);
            view.setTypeface(android.graphics.Typeface.MONOSPACE);
            view.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
            view.setTextIsSelectable(true);
            scroller.addView(view);
            ui.show(ui.dialog().setTitle(names[which]).setView(scroller)
                    .setPositiveButton(Texts.t(this, 24), null));
        }));
    }
}
