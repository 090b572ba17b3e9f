/*
 * Moves saved-game folders between releases and edits the game's XML config files by string search
 * rather than an XML parser. migrateGame chooses which folder to move and hands it to migrate,
 * which renames the folder or merges it recursively into the target. writeRenderer and writeSound
 * regenerate whole files from Settings. defaultSensitivity, ensureSettings and setProps splice
 * prop elements into an existing Settings document before its last closing tag. The actions
 * methods map action names to Keys codes from control.xml and custom bindings. Write failures are
 * logged, not thrown.
 */
package org.evnerix.port;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves gameplay settings and profiles between installed releases.
 */
final class Profile {
    private Profile() {
    }

    static void migrateGame(File source, File target,
            String savedGames) throws IOException {
        // A source holding the Unpacker.INFO file is itself a release; otherwise it must contain
        // exactly one copy, or nothing is migrated.
        File release = ScriptOverrides.file(source, Unpacker.INFO).isFile()
                ? source : null;
        if (release == null) {
            List<File> releases = Launcher.copies(source);
            if (releases.size() != 1) {
                return;
            }
            release = releases.get(0);
        }
        // Migrates only between releases whose library values are equal.
        if (!new GameActivity.Release(release).library.equals(
                new GameActivity.Release(target).library)) {
            return;
        }
        // The copy keeps its own saves when it holds its own settings, as GameActivity reads them;
        // otherwise they lie in the source beside the copies.
        File own = new File(release, savedGames);
        migrate(new File(own, "overrides/settings.xml").isFile() ? own : new File(source, savedGames),
                new File(target, savedGames));
    }

    static void migrate(File source, File destination) throws IOException {
        // Symbolic links are checked on the given paths, because getCanonicalFile resolves links
        // and would hide them.
        if (Files.isSymbolicLink(source.toPath())
                || Files.isSymbolicLink(destination.toPath())) {
            throw new IOException("linked profile path: "
                    + source + " -> " + destination);
        }
        File origin = source.getCanonicalFile();
        File target = destination.getCanonicalFile();
        // There is nothing to do when both paths resolve to the same place or the source does not
        // exist.
        if (origin.equals(target) || !origin.exists()) {
            return;
        }
        // Rejects nested folders, since merging a folder into its own child or parent would walk
        // into the folder being changed.
        if (target.toPath().startsWith(origin.toPath())
                || origin.toPath().startsWith(target.toPath())) {
            throw new IOException("overlapping profile folders: "
                    + origin + " -> " + target);
        }
        // Uses a plain rename when the target does not exist. Otherwise, or if the rename fails,
        // directories are merged child by child, and a file is moved only where the target has no
        // file of that name, so existing target files win.
        if (target.exists() || !origin.renameTo(target)) {
            if (origin.isDirectory()) {
                if (!target.isDirectory() && !target.mkdirs()) {
                    throw new IOException("cannot create " + target);
                }
                File[] children = origin.listFiles();
                if (children == null) {
                    throw new IOException("cannot read " + origin);
                }
                for (File child : children) {
                    migrate(child, new File(target, child.getName()));
                }
                // The delete only succeeds on an empty folder, and its result is ignored, so a
                // source holding skipped files stays in place.
                origin.delete();
            } else if (!target.exists()) {
                // Files.move throws on failure, which stops the migration midway.
                Files.move(origin.toPath(), target.toPath());
            }
        }
    }

    /** Writes rcfg.xml from the given size and the user's renderer settings. */
    static void writeRenderer(File profile, int width,
            int height, Settings settings) {
        StringBuilder xml = new StringBuilder();

        // The file starts with a byte order mark and uses CRLF line endings.
        xml.append("\uFEFF<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n" +
                "<Renderer>\r\n");
        xml.append("\t<Width>").append(width)
                .append("</Width>\r\n");
        xml.append("\t<Height>").append(height)
                .append("</Height>\r\n");

        // hdr 0 omits the HDR element, 1 writes the simple form and any other value writes the
        // full form; the forced profile string follows the same three cases.
        if (settings.hdr != 0) {
            xml.append(settings.hdr == 1 ? "\t<HDR simple=\"1\" />\r\n"
                    : "\t<HDR />\r\n");
        }

        xml.append("\t<Profile force=\"")
                .append(settings.hdr == 0 ? "fx_3_0"
                        : settings.hdr == 1 ? "fx_3_0hs" : "fx_3_0hf")
                .append("\" />\r\n");

        // The refresh rate and antialiasing are always written as 0.
        xml.append("\t<RefreshRate>0</RefreshRate>\r\n" +
                "\t<Antialiasing>0</Antialiasing>\r\n");

        xml.append("\t<Anisotropy>").append(settings.anisotropy)
                .append("</Anisotropy>\r\n");
        xml.append("\t<LightmapQuality>")
                .append(settings.lightmapQuality)
                .append("</LightmapQuality>\r\n");
        xml.append("\t<TextureQuality>")
                .append(settings.textureQuality)
                .append("</TextureQuality>\r\n");

        xml.append("</Renderer>\r\n");

        write(new File(profile, "rcfg.xml"), xml.toString());
    }

    /** Writes scfg.xml from the sound-rate setting. */
    static void writeSound(File profile, Settings settings) {
        StringBuilder xml = new StringBuilder();

        xml.append("\uFEFF<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n" +
                "<Sound>\r\n");
        // Any rate other than 22 is written as 44; for example, 48 becomes 44.
        xml.append("\t<Quality rate=\"")
                .append(settings.soundRate == 22 ? 22 : 44)
                .append("\" />\r\n");
        xml.append("</Sound>\r\n");

        write(new File(profile, "scfg.xml"), xml.toString());
    }

    /*
     * Resets the mouse sensitivity in config.xml to 1, adding the prop
     * when it is missing, without disturbing any other setting.
     */
    static void defaultSensitivity(File config) {
        String xml = GameActivity.Release.read(config);
        if (xml.isEmpty()) {
            return;
        }

        // The value changed is the first value=" attribute after the quoted name.
        int offset = xml.indexOf("\"MouseSensitivity\"");
        if (offset < 0) {
            // A missing prop is inserted before the last </Settings>; a file without that tag is
            // left alone.
            int close = xml.lastIndexOf("</Settings>");
            if (close < 0) {
                return;
            }
            xml = xml.substring(0, close)
                    + "  <prop name=\"MouseSensitivity\" "
                    + "value=\"1\" />\r\n" + xml.substring(close);
        } else {
            // Adding 7 skips the seven characters of value=", so value="2.5" becomes value="1".
            int attribute = xml.indexOf("value=\"", offset);
            int end = attribute < 0
                    ? -1 : xml.indexOf('"', attribute + 7);
            if (end < 0) {
                return;
            }
            xml = xml.substring(0, attribute + 7) + "1"
                    + xml.substring(end);
        }

        write(config, xml);
    }

    /** Adds missing props to the profile config from the defaults. */
    static void ensureSettings(File defaults, File config,
            Map<String, String> props) {
        // A config without a closing Settings tag is replaced by the defaults document plus the
        // missing props.
        String current = GameActivity.Release.read(config);
        String xml = current;
        if (xml.lastIndexOf("</Settings>") < 0) {
            xml = GameActivity.Release.read(defaults);
        }
        int close = xml.lastIndexOf("</Settings>");
        if (close < 0) {
            return;
        }

        StringBuilder missing = new StringBuilder();
        for (Map.Entry<String, String> prop : props.entrySet()) {
            // A key counts as present if its quoted name appears anywhere in the document, not
            // only as a prop name.
            if (xml.indexOf("\"" + prop.getKey() + "\"") >= 0) {
                continue;
            }
            missing.append("\t<prop name=\"").append(prop.getKey())
                    .append("\" value=\"").append(prop.getValue())
                    .append("\" />\r\n");
        }

        String updated = xml.substring(0, close) + missing
                + xml.substring(close);
        // Writes only when the text changed, creating the parent folder first for a config that
        // did not exist yet.
        if (!updated.equals(current)) {
            config.getParentFile().mkdirs();
            write(config, updated);
        }
    }

    /** Reads one property value from a Settings XML document. */
    static String prop(String xml, String name) {
        // Returns "" when either the quoted name or a later value attribute is missing.
        int offset = xml.indexOf("\"" + name + "\"");
        if (offset < 0) {
            return "";
        }
        int attribute = xml.indexOf("value=\"", offset);
        int end = attribute < 0 ? -1 : xml.indexOf('"', attribute + 7);
        return end < 0 ? "" : xml.substring(attribute + 7, end);
    }

    /** Sets props in a Settings XML file, adding missing ones. */
    static void setProps(File config, Map<String, String> props) {
        String xml = GameActivity.Release.read(config);
        // An empty file, or one without the closing tag, is replaced by a bare Settings document,
        // which discards its content.
        if (xml.isEmpty() || xml.lastIndexOf("</Settings>") < 0) {
            xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n"
                    + "<Settings>\r\n</Settings>\r\n";
        }

        for (Map.Entry<String, String> prop : props.entrySet()) {
            int offset = xml.indexOf("\"" + prop.getKey() + "\"");
            if (offset < 0) {
                int close = xml.lastIndexOf("</Settings>");
                // The closing tag is always present here, and each insertion keeps it after the
                // new prop for the next key.
                xml = xml.substring(0, close) + "  <prop name=\""
                        + prop.getKey() + "\" value=\""
                        + prop.getValue() + "\" />\r\n"
                        + xml.substring(close);
            } else {
                int attribute = xml.indexOf("value=\"", offset);
                int end = attribute < 0
                        ? -1 : xml.indexOf('"', attribute + 7);
                // A name found without a value attribute after it is left unchanged.
                if (end < 0) {
                    continue;
                }
                xml = xml.substring(0, attribute + 7)
                        + prop.getValue() + xml.substring(end);
            }
        }
        // Writes even when no value changed.
        write(config, xml);
    }

    /**
     * Parses the bindable actions from a release's control.xml, with
     * any custom bindings applied on top.
     */
    static Map<String, Integer> actions(File controlXml,
            File customBindings) {
        // Custom bindings override only actions that control.xml defines; actions that appear only
        // in the custom file are ignored.
        Map<String, Integer> actions = actions(controlXml);
        String custom = GameActivity.Release.read(customBindings);

        List<String> names = new ArrayList<>(actions.keySet());
        for (String name : names) {
            String keys = prop(custom, "action_" + name);
            if (keys.isEmpty()) {
                continue;
            }

            // Only the first key of a comma list is used, so "F, G" gives "F"; an unknown name,
            // with code 0, keeps the control.xml binding.
            int comma = keys.indexOf(',');
            String primary = (comma < 0 ? keys
                    : keys.substring(0, comma)).trim();

            int code = Keys.forName(primary);
            if (code != 0) {
                actions.put(name, code);
            }
        }
        return actions;
    }

    static Map<String, Integer> actions(File controlXml) {
        Map<String, Integer> actions = new HashMap<>();
        String xml = GameActivity.Release.read(controlXml);

        int offset = 0;
        // Each <Action tag is read up to its first '>'. Tags with no name or a key code of 0 are
        // skipped, and a later tag with the same name overwrites an earlier one.
        while ((offset = xml.indexOf("<Action", offset)) >= 0) {
            int end = xml.indexOf('>', offset);
            if (end < 0) {
                break;
            }

            String action = xml.substring(offset, end);
            String name = GameActivity.Release.attribute(action, "name");
            String keys = GameActivity.Release.attribute(action, "handler");

            int comma = keys.indexOf(',');
            keys = (comma < 0 ? keys : keys.substring(0, comma)).trim();

            int code = Keys.forName(keys);
            if (!name.isEmpty() && code != 0) {
                actions.put(name, code);
            }

            // Resumes searching after this tag's '>'.
            offset = end;
        }
        return actions;
    }

    /**
     * Overwrites the file; failures are only logged, so callers cannot tell that a write was lost.
     */
    private static void write(File file, String xml) {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            Log.w("TheVoid", "cannot write "
                    + file + ": " + exception);
        }
    }
}
