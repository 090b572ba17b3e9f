package org.evnerix.port.launcher;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The port's description, read once from the asset spec.json: its distributions with their parts,
 * renderer modes, options, cleanup categories and licences, and the app-wide settings in "app".
 * Titles, hints and other texts are kept as they stand in the JSON, a string or an object keyed
 * by language code, for Texts.of. A key left out takes its empty value.
 */
final class Spec {
    private static Spec loaded;
    /** The application, for Install's questions to the hooks, whose callers hand it no context. */
    private static Context application;

    /** The whole document, for keys read in one place only. */
    final JSONObject json;
    final Object title;
    final Object subtitle;
    final Object gameFilesHint;
    final Object optionsHint;
    final boolean autoLaunch;
    final boolean allFilesAccess;
    final boolean localNetwork;
    final boolean updates;
    /** The GitHub repository as owner/name, "" for none. */
    final String github;
    final String gogInstaller;
    /** The folder name under a chosen folder for movable parts, "" for the part id. */
    final String storage;
    /** Class names, loaded by reflection: the TextureBackend and the PortHooks. */
    final String textureBackend;
    final String hooks;
    final String defaultMode;
    final List<String> languages;
    final List<Distribution> distributions = new ArrayList<>();
    final List<Mode> modes = new ArrayList<>();
    final List<Option> options = new ArrayList<>();
    final List<Category> categories = new ArrayList<>();
    final List<License> licenses = new ArrayList<>();

    Spec(JSONObject json) throws JSONException {
        this.json = json;
        JSONObject app = json.getJSONObject("app");
        title = text(app, "title");
        subtitle = text(app, "subtitle");
        gameFilesHint = text(app, "gameFilesHint");
        optionsHint = text(app, "optionsHint");
        autoLaunch = app.optBoolean("autoLaunch");
        allFilesAccess = app.optBoolean("allFilesAccess");
        localNetwork = app.optBoolean("localNetwork");
        updates = app.optBoolean("updates");
        github = app.optString("github");
        gogInstaller = app.optString("gogInstaller");
        storage = app.optString("storage");
        textureBackend = app.optString("textureBackend");
        hooks = app.optString("hooks");
        defaultMode = app.optString("defaultMode");
        languages = strings(app.optJSONArray("languages"));
        for (JSONObject o : objects(json.optJSONArray("distributions"))) {
            distributions.add(new Distribution(o));
        }
        for (JSONObject o : objects(json.optJSONArray("modes"))) {
            modes.add(new Mode(o));
        }
        for (JSONObject o : objects(json.optJSONArray("options"))) {
            options.add(new Option(o));
        }
        for (JSONObject o : objects(json.optJSONArray("categories"))) {
            categories.add(new Category(o));
        }
        for (JSONObject o : objects(json.optJSONArray("licenses"))) {
            licenses.add(new License(o.getString("path"), text(o, "title")));
        }
    }

    static synchronized Spec get(Context context) {
        application = context.getApplicationContext();
        if (loaded == null) {
            try {
                loaded = new Spec(new JSONObject(asset(context, "spec.json")));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("spec.json: " + e.getMessage(), e);
            }
        }
        return loaded;
    }

    /** The application of the last get. */
    static synchronized Context application() {
        return application;
    }

    /** An asset's text, read as UTF-8. */
    static String asset(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The distribution with this id, or null. */
    Distribution distribution(String id) {
        for (Distribution d : distributions) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    /** The renderer mode with this id, or null. */
    Mode mode(String id) {
        for (Mode m : modes) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** A text of the build that made this app, from the "build" object; "" when not recorded. */
    String buildText(String key) {
        JSONObject build = json.optJSONObject("build");
        return build != null ? build.optString(key) : "";
    }

    /** The shared storage that holds the game folders. */
    File storageRoot() {
        return Environment.getExternalStorageDirectory();
    }

    /** A part's folder as the spec names it: an absolute path, or a path in the storage root. */
    File resolve(Context context, String folder) {
        File file = new File(folder);
        return file.isAbsolute() ? file : new File(storageRoot(), folder);
    }

    /** The options of a distribution: those naming it, and those naming no distribution. */
    List<Option> options(String distribution) {
        List<Option> mine = new ArrayList<>();
        for (Option o : options) {
            if (o.distributions.isEmpty() || o.distributions.contains(distribution)) {
                mine.add(o);
            }
        }
        return mine;
    }

    String githubUrl(String suffix) {
        return "https://github.com/" + github + suffix;
    }

    static final class Distribution {
        final String id;
        final Object title;
        /** Shown as it is after the title. */
        final String version;
        /** The play button's colours, as Ui names them. */
        final String theme;
        /** Ids of the renderer modes offered, in order. */
        final List<String> renderers;
        final List<Part> parts = new ArrayList<>();
        /** Whether the options offer the intro toggle, and its value until one is chosen. */
        final boolean intro;
        final boolean introDefault;

        Distribution(JSONObject o) throws JSONException {
            id = o.getString("id");
            title = text(o, "title");
            version = o.optString("version");
            theme = o.optString("theme");
            renderers = strings(o.optJSONArray("renderers"));
            intro = o.optBoolean("intro");
            introDefault = o.optBoolean("introDefault");
            for (JSONObject p : objects(o.optJSONArray("parts"))) {
                parts.add(new Part(p));
            }
        }

        /** The part with this id, or null. */
        Part part(String id) {
            for (Part p : parts) {
                if (p.id.equals(id)) {
                    return p;
                }
            }
            return null;
        }
    }

    static final class Part {
        final String id;
        final Object title;
        /** The name of the part's folder; null to use the distribution's title. */
        final Object folderTitle;
        /** Where the part goes, resolved by Spec.resolve. */
        final String folder;
        /** A fixed part must be in its folder; a movable one is used where it is found. */
        final boolean fixed;
        /** Whether the part may be used mounted from its archive instead of unpacked. */
        final boolean mount;
        /** Paths, relative to the part's folder, that a complete part holds. */
        final List<String> needed;
        /** Folders the user works in, relative to the part's folder, with their titles. */
        final Map<String, Object> userFolders = new LinkedHashMap<>();

        Part(JSONObject o) throws JSONException {
            id = o.getString("id");
            title = text(o, "title");
            folderTitle = text(o, "folderTitle");
            folder = o.getString("folder");
            fixed = o.optBoolean("fixed");
            mount = o.optBoolean("mount");
            needed = strings(o.optJSONArray("needed"));
            JSONObject users = o.optJSONObject("userFolders");
            if (users != null) {
                for (Iterator<String> keys = users.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    userFolders.put(key, text(users, key));
                }
            }
        }
    }

    /** A renderer mode. */
    static final class Mode {
        final String id;
        /** A name, not translated. */
        final String title;
        final Object description;
        /** "gl", or a Vulkan kind: "vulkan", or "turnip" for the custom Turnip driver. */
        final String kind;

        Mode(JSONObject o) throws JSONException {
            id = o.getString("id");
            title = o.optString("title", id);
            description = text(o, "description");
            kind = o.optString("kind");
        }

        boolean vulkanKind() {
            return "vulkan".equals(kind) || "turnip".equals(kind);
        }
    }

    /** A game option, stored in "choices" as option.<key>. */
    static final class Option {
        final String key;
        /** "bool", "choice", or anything else for free text. */
        final String type;
        final Object title;
        final Object hint;
        /** The values of a choice, and their titles at the same index. */
        final List<String> choices;
        final List<Object> choiceTitles = new ArrayList<>();
        /** Shown only in a 64-bit process. */
        final boolean arm64Only;
        /** The distributions it applies to; empty for all. */
        final List<String> distributions;

        Option(JSONObject o) throws JSONException {
            key = o.getString("key");
            type = o.optString("type");
            title = text(o, "title");
            hint = text(o, "hint");
            choices = strings(o.optJSONArray("choices"));
            JSONArray titles = o.optJSONArray("choiceTitles");
            // A choice without a title is shown by its value.
            for (int i = 0; i < choices.size(); i++) {
                choiceTitles.add(titles != null && i < titles.length() && !titles.isNull(i)
                        ? titles.get(i) : choices.get(i));
            }
            arm64Only = o.optBoolean("arm64Only");
            distributions = strings(o.optJSONArray("distributions"));
        }
    }

    /** A kind of extra files that the cleanup offers to remove. */
    static final class Category {
        /** The part id it applies to, "" for every part. */
        final String part;
        final Object title;
        /** Patterns of paths relative to the part's folder. */
        final List<Glob> globs = new ArrayList<>();

        Category(JSONObject o) throws JSONException {
            part = o.optString("part");
            title = text(o, "title");
            for (String glob : strings(o.optJSONArray("globs"))) {
                globs.add(new Glob(glob));
            }
        }
    }

    /** A licence text among the assets; a path ending in '/' stands for every file there. */
    static final class License {
        final String path;
        /** Null or "" to name it after its file. */
        final Object title;

        License(String path, Object title) {
            this.path = path;
            this.title = title;
        }
    }

    /** A localisable value: a string, an object keyed by language code, or null when absent. */
    private static Object text(JSONObject o, String key) {
        return o.isNull(key) ? null : o.opt(key);
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
}
