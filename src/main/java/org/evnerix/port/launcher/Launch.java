package org.evnerix.port.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starting the game and what is known about its launches. Each distribution names its game's
 * activity in the spec ("activity"). The launch record, State.launch(id), is written by start and
 * then by the game through reached, exited and refused:
 * build (the app build that started it), renderer (the mode id, "" for none), reached ("1" once the
 * game is under way), closed ("1" after a normal end), exit (what ended it otherwise) and refused
 * (why the game would not start). A record with a build but neither closed nor refused, of a game
 * that no longer runs, is a launch that ended unexpectedly.
 */
public final class Launch {
    /** The distribution id; the game reports back under it. */
    public static final String DISTRIBUTION = "launcher.distribution";
    /** The folder for the game's user data, in the first part's folder. */
    public static final String USERDATA = "userdata";
    /** The renderer mode id and its kind ("gl", "vulkan" or "turnip"); absent for none. */
    public static final String RENDERER = "launcher.renderer";
    public static final String RENDERER_KIND = "launcher.renderer.kind";
    /** The Turnip driver the user installed, for the turnip renderer; none for the built-in one. */
    public static final String TURNIP = "turnip";
    /** Whether to skip the opening videos; only for a distribution with the intro choice. */
    public static final String SKIP_INTRO = "launcher.skipIntro";
    /** Followed by an option's key: its value as stored, "1" or "0" for a bool. */
    public static final String OPTION = "launcher.option.";
    /**
     * Followed by the id of a part mounted from its archive: its index (StoredArchive), and with
     * ".archive" after the id, the archive (a path or a content URI).
     */
    public static final String MOUNT = "launcher.mount.";

    private static volatile boolean pending;

    private Launch() {}

    /**
     * Starts the game's activity with the choices as extras, then the hooks' own, and records the
     * distribution as the last one and a new launch record. Throws ActivityNotFoundException when
     * this build has no such activity, and then records nothing.
     */
    static void start(Context context, Spec.Distribution d, String renderer, PortHooks hooks) {
        Spec spec = Spec.get(context);
        String activity = activity(context, d);
        if (activity.isEmpty()) {
            throw new ActivityNotFoundException(d.id);
        }
        Intent intent = new Intent().setClassName(context, activity);
        intent.putExtra(DISTRIBUTION, d.id);
        if (!d.parts.isEmpty()) {
            intent.putExtra(USERDATA, new File(folder(context, d.id, d.parts.get(0).id),
                    "userdata").getAbsolutePath());
        }
        for (Spec.Part p : d.parts) {
            String archive = Install.mount(context, d, p);
            if (!archive.isEmpty()) {
                intent.putExtra(MOUNT + p.id, new File(State.folder(context),
                        "mount-" + d.id + "-" + p.id + ".zmi").getAbsolutePath());
                intent.putExtra(MOUNT + p.id + ".archive", archive);
            }
        }
        if (renderer != null) {
            Spec.Mode mode = spec.mode(renderer);
            intent.putExtra(RENDERER, renderer);
            intent.putExtra(RENDERER_KIND, mode != null ? mode.kind : "");
            File turnip = mode != null && "turnip".equals(mode.kind)
                    ? TurnipDriver.chosen(context) : null;
            if (turnip != null) {
                intent.putExtra(TURNIP, turnip.getPath());
            }
        }
        if (d.intro) {
            intent.putExtra(SKIP_INTRO, "1".equals(State.get(context, "choices", "intro." + d.id,
                    d.introDefault ? "1" : "0")));
        }
        // As in the options section, an option for 64-bit processes only is left out elsewhere.
        for (Spec.Option o : spec.options(d.id)) {
            if (!o.arm64Only || android.os.Process.is64Bit()) {
                intent.putExtra(OPTION + o.key, option(context, o));
            }
        }
        hooks.prepare(context, d.id, intent);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        State.put(context, "choices", "last", d.id);
        String build = build(context);
        State.update(context, State.launch(d.id), record -> {
            record.clear();
            record.setProperty("build", build);
            record.setProperty("renderer", renderer != null ? renderer : "");
        });
    }

    /** Brings the running game of the distribution to the front. */
    static void resume(Context context, Spec.Distribution d) {
        ActivityManager.AppTask task = task(context, d);
        if (task != null) {
            task.moveToFront();
        }
    }

    /** Whether a task of the app shows the distribution's game activity. */
    static boolean running(Context context, Spec.Distribution d) {
        return task(context, d) != null;
    }

    /** Whether this build has the distribution's game activity. */
    static boolean present(Context context, Spec.Distribution d) {
        String activity = activity(context, d);
        if (activity.isEmpty()) {
            return false;
        }
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, activity), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The app build: its version code and when it was installed, so each update differs. */
    static String build(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.getLongVersionCode() + "." + info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Why the last launch was refused, or null. */
    static String refusal(Context context, Spec.Distribution d) {
        return State.read(context, State.launch(d.id)).getProperty("refused");
    }

    /** What ended the last launch when it did not end normally, or null. */
    static String lastExit(Context context, Spec.Distribution d) {
        return State.read(context, State.launch(d.id)).getProperty("exit");
    }

    /** The option's stored value; until one is stored, a choice's first value, "0" for a bool, else "". */
    static String option(Context context, Spec.Option o) {
        return State.get(context, "choices", "option." + o.key,
                "choice".equals(o.type) && !o.choices.isEmpty() ? o.choices.get(0)
                        : "bool".equals(o.type) ? "0" : "");
    }

    /**
     * A part's folder: the one chosen for it, else the one the spec names. A fixed part is always
     * in the spec's folder, unless it is mounted from its archive.
     */
    public static File folder(Context context, String distribution, String part) {
        Spec spec = Spec.get(context);
        Spec.Part p = spec.distribution(distribution).part(part);
        String key = "part." + distribution + "." + part;
        Properties choices = State.read(context, "choices");
        String chosen = choices.getProperty(key);
        if (chosen != null && (!p.fixed || choices.containsKey(key + ".mount"))) {
            return new File(chosen);
        }
        return spec.resolve(context, p.folder);
    }

    /** Takes choices from an older launcher; a choice made here already is kept. */
    public static void adopt(Context context, Map<String, String> choices) {
        State.update(context, "choices", properties -> {
            for (Map.Entry<String, String> choice : choices.entrySet()) {
                properties.putIfAbsent(choice.getKey(), choice.getValue());
            }
        });
    }

    /**
     * Runs the hooks' migration once. It waits, pending, while the spec needs all-files access
     * and the app does not have it; one that fails is tried again at the next start.
     */
    static void migrate(Context context, PortHooks hooks) {
        if ("1".equals(State.get(context, "choices", "migrated", ""))) {
            pending = false;
            return;
        }
        pending = Spec.get(context).allFilesAccess && !Storage.allFiles(context);
        if (pending) {
            return;
        }
        hooks.migrate(context);
        State.put(context, "choices", "migrated", "1");
    }

    static boolean migrationPending() {
        return pending;
    }

    // --- Reports from the game, under the DISTRIBUTION extra; without one they are dropped. ----

    /** The game is under way: its menu or its world is shown. */
    public static void reached(Context context, String distribution) {
        if (distribution != null) {
            String build = build(context);
            State.update(context, State.launch(distribution), record -> {
                record.setProperty("reached", "1");
                record.setProperty("build", build);
            });
        }
    }

    /** The game ended: normally with a null description, else with what ended it. */
    public static void exited(Context context, String distribution, String description) {
        if (distribution != null) {
            State.update(context, State.launch(distribution), record -> {
                if (description == null) {
                    record.setProperty("closed", "1");
                } else {
                    record.setProperty("exit", description);
                }
            });
        }
    }

    /** The game would not start, for this reason. */
    public static void refused(Context context, String distribution, String reason) {
        if (distribution != null) {
            State.put(context, State.launch(distribution), "refused", reason);
        }
    }

    /**
     * The text of a file of the part mounted from its archive, read through the index that the
     * game's intent names; "" when the part is not mounted or the file cannot be read.
     */
    public static String mounted(Context context, Intent intent, String part, String path) {
        String index = intent.getStringExtra(MOUNT + part);
        String archive = intent.getStringExtra(MOUNT + part + ".archive");
        try {
            return index == null || archive == null ? "" : new String(StoredArchive.read(context,
                    new File(index), archive, path), StandardCharsets.UTF_8);
        } catch (IOException | JSONException | RuntimeException e) {
            return "";
        }
    }

    /** The language chosen for the app, as the launcher's texts follow it; "" for the system's. */
    public static String language(Context context) {
        return State.get(context, "choices", "language", "");
    }

    /** The activity class that the spec names for the distribution, "" for none. */
    private static String activity(Context context, Spec.Distribution d) {
        JSONArray all = Spec.get(context).json.optJSONArray("distributions");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o != null && d.id.equals(o.optString("id"))) {
                return o.optString("activity");
            }
        }
        return "";
    }

    /** The app's task whose top or root is the distribution's game activity, or null. */
    private static ActivityManager.AppTask task(Context context, Spec.Distribution d) {
        String activity = activity(context, d);
        if (activity.isEmpty()) {
            return null;
        }
        for (ActivityManager.AppTask task
                : context.getSystemService(ActivityManager.class).getAppTasks()) {
            ActivityManager.RecentTaskInfo info;
            try {
                info = task.getTaskInfo();
            } catch (IllegalArgumentException gone) {
                continue;
            }
            // A task kept in the recents list after its activities ended is told apart only from
            // Android 10 on.
            boolean shows = info.topActivity != null && activity.equals(info.topActivity.getClassName())
                    || info.baseActivity != null && activity.equals(info.baseActivity.getClassName());
            if (shows && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || info.isRunning)) {
                return task;
            }
        }
        return null;
    }
}
