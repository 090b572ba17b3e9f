/*
 * Finds and removes the files of a game installation while sparing everything needed to run it
 * again, such as asset folders, saves, settings, nested installations and paths listed in
 * data/fsystems.xml. scan checks the root, reads those protected paths, and walks the tree in
 * case-insensitive name order. It records every unprotected regular file with its size,
 * modification time and file key, and the totals go into an immutable Plan. delete first re-checks
 * every entry against the current disk state and throws before removing anything if one differs.
 * It then checks each entry again just before deleting it. Both passes rely on safe, which rejects
 * paths outside the root, links, special files and non-canonical paths.
 */
package org.evnerix.port;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plans removal of game files while keeping runtime paths, saves and settings. */
final class GameCleanup {
    private GameCleanup() {}

    /** A frozen set of files returned by {@link #scan(File)}. */
    static final class Plan {
        final File root;
        final List<Entry> files;
        final long bytes;

        /**
         * The given list is wrapped rather than copied. bytes is the sum of the sizes recorded at
         * scan time.
         */
        Plan(File root, List<Entry> files) {
            this.root = root;
            this.files = Collections.unmodifiableList(files);
            long total = 0L;
            for (Entry file : files) total += file.size;
            bytes = total;
        }
    }

    /** Identity and type metadata frozen by {@link #scan(File)}. */
    static final class Entry {
        final File file;
        final long size;
        final long modified;
        /**
         * fileKey can be null on file systems without stable file identifiers. In that case delete
         * compares only type, size and time.
         */
        final Object key;

        Entry(File file, BasicFileAttributes attributes) {
            this.file = file;
            size = attributes.size();
            modified = attributes.lastModifiedTime().toMillis();
            key = attributes.fileKey();
        }
    }

    static Plan scan(File root) throws IOException {
        // An absolute root keeps the string prefix tests in safe and keep consistent.
        root = root.getAbsoluteFile();
        // safe(root, root) rejects a root that is itself a link or lies under a link or
        // non-canonical ancestor.
        if (!safe(root, root) || !Unpacker.isRoot(root) || !Unpacker.isVoid(root)) {
            throw new IOException("The selected folder is not a complete game installation");
        }
        ArrayList<Entry> files = new ArrayList<>();
        collect(root, root, runtimePaths(root), files);
        return new Plan(root, files);
    }

    static long delete(Plan plan) throws IOException {
        // The protected paths are read again at delete time, so paths added to the configuration
        // after the scan are honoured by the first pass.
        List<File> runtime = runtimePaths(plan.root);
        // This pass only validates. One changed or newly protected file aborts the whole cleanup
        // before any deletion.
        for (Entry entry : plan.files) {
            if (!safe(plan.root, entry.file) || keep(plan.root, entry.file, runtime)) {
                throw new IOException("Cleanup path changed: " + entry.file);
            }
            BasicFileAttributes at = attributes(entry.file);
            // A file replaced by another of the same size and time is still caught when both carry
            // file keys and the keys differ.
            if (!at.isRegularFile() || at.size() != entry.size
                    || at.lastModifiedTime().toMillis() != entry.modified
                    || entry.key != null && !entry.key.equals(at.fileKey())) {
                throw new IOException("Cleanup file changed: " + entry.file);
            }
        }
        long removed = 0L;
        // The checks are repeated right before each deletion. If a check or Files.delete throws
        // here, files already removed stay removed and no total is returned.
        for (Entry entry : plan.files) {
            if (!safe(plan.root, entry.file)) {
                throw new IOException("Cleanup path changed: " + entry.file);
            }
            BasicFileAttributes at = attributes(entry.file);
            if (!at.isRegularFile() || at.size() != entry.size
                    || at.lastModifiedTime().toMillis() != entry.modified
                    || entry.key != null && !entry.key.equals(at.fileKey())) {
                throw new IOException("Cleanup file changed: " + entry.file);
            }
            Files.delete(entry.file.toPath());
            // The recorded size equals the current one, because the check above just compared
            // them.
            removed += entry.size;
        }
        return removed;
    }

    private static void collect(File root, File directory, List<File> runtime, List<Entry> out)
            throws IOException {
        File[] children = directory.listFiles();
        // listFiles returns null for unreadable directories. Failing here keeps a partial listing
        // from becoming a plan.
        if (children == null) throw new IOException("Cannot read " + directory);
        // Sorting makes the plan order independent of the order the file system lists entries in.
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File child : children) {
            // A rejected directory is skipped whole, so nothing beneath it is ever planned.
            if (!safe(root, child) || keep(root, child, runtime)) continue;
            BasicFileAttributes type = attributes(child);
            if (type.isRegularFile()) out.add(new Entry(child, type));
            else if (type.isDirectory()) collect(root, child, runtime, out);
        }
    }

    private static boolean keep(File root, File child, List<File> runtime) {
        // All comparisons ignore case. A child is kept when it equals a protected path, lies
        // inside one, or contains one. For example, with a runtime path /g/data/tex, the child
        // /g/data is kept because the protected path starts with "/g/data/".
        String absolute = child.getAbsolutePath().toLowerCase(Locale.ROOT);
        for (File other : runtime) {
            String protectedPath = other.getAbsolutePath().toLowerCase(Locale.ROOT);
            if (absolute.equals(protectedPath)
                    || protectedPath.startsWith(absolute + File.separator)
                    || absolute.startsWith(protectedPath + File.separator)) {
                return true;
            }
        }
        // The walk starts at the child itself and stops at root, so any asset folder name between
        // them protects the whole subtree.
        File parent = child;
        while (parent != null && !parent.equals(root)) {
            String name = parent.getName().toLowerCase(Locale.ROOT);
            if (parent.isDirectory() && (name.equals("animations") || name.equals("effects")
                    || name.equals("gestures") || name.equals("physics") || name.equals("prefabs")
                    || name.equals("properties") || name.equals("scenes") || name.equals("scripts")
                    || name.equals("sounds") || name.equals("textures") || name.equals("video"))) {
                return true;
            }
            parent = parent.getParentFile();
        }
        String name = child.getName().toLowerCase(Locale.ROOT);
        // These names are protected only directly under root. The names further down are protected
        // at any depth.
        if (child.getParentFile().equals(root)) {
            if (name.equals("game.txt") || (child.isDirectory()
                    && (name.startsWith("lifted") || name.startsWith("game")))) return true;
            if (name.equals("bin") || name.equals("data") || name.equals("void")
                    || name.equals("userdata") || name.startsWith("userdata-")
                    || name.equals("overrides") || name.equals("shadercache")
                    || name.equals("cache") || name.equals(".git") || name.equals(".nomedia")
                    || name.equals("appdata") || name.equals("programdata")
                    || name.equals("publicdocuments") || name.equals("drive_c")
                    || name.equals("temp")) return true;
        }
        if (name.equals("save") || name.equals("saves") || name.equals("savegames")
                || name.equals("documents") || name.equals("screenshots") || name.equals("gallery")
                || name.equals("profiles") || name.equals("mods")) return true;
        // A directory that Unpacker.isRoot accepts is kept together with everything inside it.
        if (child.isDirectory() && Unpacker.isRoot(child)) return true;
        return name.endsWith(".sav") || name.endsWith(".save") || name.endsWith(".xml")
            || name.endsWith(".cfg") || name.endsWith(".ini") || name.endsWith(".rcfg")
            || name.endsWith(".scfg") || name.endsWith(".json");
    }

    /**
     * Returns no paths when data/fsystems.xml is missing, so only the fixed rules in keep protect
     * anything.
     */
    private static List<File> runtimePaths(File root) throws IOException {
        ArrayList<File> paths = new ArrayList<>();
        File data = Unpacker.child(root, "data");
        File config = Unpacker.child(data, "fsystems.xml");
        if (config == null || !config.isFile()) return paths;
        // The size cap is 1 << 20 bytes, that is 1048576, and the file is read fully into memory
        // below.
        if (!safe(root, config) || config.length() > (1 << 20)) {
            throw new IOException("Unsafe filesystem configuration: " + config);
        }
        byte[] bytes = Files.readAllBytes(config.toPath());
        // A byte-order mark FF FE or FE FF selects UTF-16, whose decoder uses the mark to pick the
        // byte order. Anything else is read as UTF-8.
        boolean utf16 = bytes.length > 1
            && ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE
                || bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF);
        String xml = new String(bytes, utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
        // Takes the text of each Path element, with any attributes and matched without regard to
        // case. Text containing a nested tag does not match.
        Matcher matcher = Pattern.compile(
            "<Path(?:\\s[^>]*)?>([^<]*)</Path\\s*>", Pattern.CASE_INSENSITIVE).matcher(xml);
        while (matcher.find()) {
            String value = matcher.group(1).trim();
            // Values with braces are skipped rather than resolved, so they protect nothing.
            if (value.contains("{") || value.contains("}")) continue;
            // An ampersand that does not start one of the five named entities, for example
            // "&#38;", aborts the scan instead of yielding a wrong path.
            if (Pattern.compile("&(?!amp;|lt;|gt;|quot;|apos;)").matcher(value).find()) {
                throw new IOException("Unresolved filesystem path: " + value);
            }
            value = value.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace('\\', '/');
            // Values are resolved against the data folder and canonicalized. A path such as
            // "../../x" that lands outside root is dropped.
            File runtime = new File(data, value).getCanonicalFile();
            if (runtime.equals(root)
                    || runtime.getPath().startsWith(root.getPath() + File.separator)) {
                paths.add(runtime);
            }
        }
        return paths;
    }

    private static BasicFileAttributes attributes(File file) throws IOException {
        // NOFOLLOW_LINKS makes a symbolic link report itself, which lets safe and delete detect
        // it.
        return Files.readAttributes(file.toPath(), BasicFileAttributes.class,
            LinkOption.NOFOLLOW_LINKS);
    }

    private static boolean safe(File root, File child) throws IOException {
        String bound = root.getAbsolutePath();
        String path = child.getAbsolutePath();
        // First the path must be root or lie under root plus a separator, so a sibling such as
        // "/gamex" does not pass for "/game".
        if (!path.equals(bound) && !path.startsWith(bound + File.separator)) return false;
        File current = child;
        // The walk continues past root up to the file system root. Every level must be neither a
        // link nor a special file and must equal its canonical form, so a path containing ".."
        // also fails.
        while (current != null) {
            BasicFileAttributes type = attributes(current);
            if (type.isSymbolicLink() || type.isOther()
                    || !current.getCanonicalFile().equals(current.getAbsoluteFile())) {
                return false;
            }
            current = current.getParentFile();
        }
        return true;
    }
}
