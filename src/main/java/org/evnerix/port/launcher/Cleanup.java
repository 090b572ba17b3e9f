package org.evnerix.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Plans and runs the removal of a part's extra files: those the spec's cleanup categories name. */
final class Cleanup {
    private Cleanup() {}

    /** A frozen set of files returned by {@link #scan}. */
    static final class Plan {
        final File root;
        final List<Entry> files;
        final long bytes;

        Plan(File root, List<Entry> files) {
            this.root = root;
            this.files = Collections.unmodifiableList(files);
            long total = 0L;
            for (Entry file : files) total += file.size;
            bytes = total;
        }
    }

    /** Identity and type metadata frozen by {@link #scan}. */
    static final class Entry {
        final File file;
        final long size;
        final long modified;
        final Object key;

        Entry(File file, BasicFileAttributes attributes) {
            this.file = file;
            size = attributes.size();
            modified = attributes.lastModifiedTime().toMillis();
            key = attributes.fileKey();
        }
    }

    /**
     * Every regular file below root whose path relative to it matches a glob of one of the
     * categories. The root must pass the link and containment checks.
     */
    static Plan scan(File root, List<Spec.Category> categories) throws IOException {
        root = root.getAbsoluteFile();
        if (!root.isDirectory() || !safe(root, root)) {
            throw new IOException("Cannot read " + root);
        }
        ArrayList<Entry> files = new ArrayList<>();
        collect(root, root, "", categories, files);
        return new Plan(root, files);
    }

    private static void collect(File root, File directory, String prefix,
            List<Spec.Category> categories, List<Entry> out) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("Cannot read " + directory);
        // Sorting by name, ignoring case, keeps the plan order stable between scans.
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File child : children) {
            // Unsafe paths are skipped whole, so their subtrees are never entered. Attributes are
            // read without following links.
            if (!safe(root, child)) continue;
            BasicFileAttributes type = attributes(child);
            String path = prefix + child.getName();
            if (type.isRegularFile() && matches(path, categories)) out.add(new Entry(child, type));
            else if (type.isDirectory()) collect(root, child, path + "/", categories, out);
        }
    }

    private static boolean matches(String path, List<Spec.Category> categories) {
        for (Spec.Category category : categories) {
            for (Glob glob : category.globs) {
                if (glob.matches(path)) return true;
            }
        }
        return false;
    }

    /**
     * Deletes a plan's files with progress. The first pass checks every entry before anything is
     * deleted, so a changed file aborts with nothing removed. The second pass checks each file
     * again just before deleting it; a stop is honoured between files. done counts the bytes
     * removed.
     */
    static class Job extends Work.Job {
        final Plan plan;

        Job(Context context, Plan plan) {
            super(74, Texts.t(context, 37), plan.root);
            this.plan = plan;
            total = plan.bytes;
            itemsTotal = plan.files.size();
        }

        @Override
        void work() throws Exception {
            for (Entry entry : plan.files) {
                unchanged(plan.root, entry);
            }
            for (Entry entry : plan.files) {
                check();
                file = entry.file.getAbsolutePath().substring(plan.root.getAbsolutePath().length() + 1);
                unchanged(plan.root, entry);
                Files.delete(entry.file.toPath());
                done += entry.size;
                itemsDone++;
            }
        }
    }

    /** Size, modification time and file key must still match the scan, and the path be safe. */
    private static void unchanged(File root, Entry entry) throws IOException {
        if (!safe(root, entry.file)) {
            throw new IOException("Cleanup path changed: " + entry.file);
        }
        BasicFileAttributes at = attributes(entry.file);
        // A null key, from file systems without one, skips the identity check.
        if (!at.isRegularFile() || at.size() != entry.size
                || at.lastModifiedTime().toMillis() != entry.modified
                || entry.key != null && !entry.key.equals(at.fileKey())) {
            throw new IOException("Cleanup file changed: " + entry.file);
        }
    }

    private static BasicFileAttributes attributes(File file) throws IOException {
        return Files.readAttributes(file.toPath(), BasicFileAttributes.class,
            LinkOption.NOFOLLOW_LINKS);
    }

    private static boolean safe(File root, File child) throws IOException {
        String bound = root.getAbsolutePath();
        String path = child.getAbsolutePath();
        // The separator suffix stops a sibling such as /x/game2 from matching /x/game.
        if (!path.equals(bound) && !path.startsWith(bound + File.separator)) return false;
        File current = child;
        // Every ancestor up to the file system root is checked. A symlink, a special file, or a
        // canonical form that differs from the absolute one rejects the path.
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
