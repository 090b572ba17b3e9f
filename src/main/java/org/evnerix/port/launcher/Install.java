package org.evnerix.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * The parts' folders and the choices that record them, finding parts in folders and archives, and
 * the jobs that put a part's files in place: unpacking an archive, copying or moving a folder. A
 * job writes into the hidden TEMP folder of its target and moves the finished files in, merging
 * with what the target holds; recover() removes what an interrupted job left.
 */
final class Install {
    static final String TEMP = ".unpacking";
    /** Lies beside TEMP while a job fills a target it made, so recover() may remove the target. */
    static final String CREATED = ".unpacking-created";

    private Install() {}

    /** An archive root that serves a part, and with it the parts in also. */
    static final class ArchivePart {
        final Spec.Distribution distribution;
        final Spec.Part part;
        /** The root in the archive, "" or ending in '/'. */
        final String root;
        /** The unpacked bytes below the root, and those of its compressed entries. */
        final long size;
        final long compressed;
        final List<ArchivePart> also = new ArrayList<>();
        /** The files below the root in the order of the archive, their paths, and the folders. */
        final List<Zip.Entry> files;
        final List<String> paths;
        final List<String> folders;

        ArchivePart(Spec.Distribution distribution, Spec.Part part, String root, long size,
                long compressed, List<Zip.Entry> files, List<String> paths, List<String> folders) {
            this.distribution = distribution;
            this.part = part;
            this.root = root;
            this.size = size;
            this.compressed = compressed;
            this.files = files;
            this.paths = paths;
            this.folders = folders;
        }

        /** This part, then the others served by the same root. */
        List<ArchivePart> served() {
            List<ArchivePart> all = new ArrayList<>();
            all.add(this);
            all.addAll(also);
            return all;
        }
    }

    /** A folder that holds a part. */
    static final class Found {
        final Spec.Distribution distribution;
        final Spec.Part part;
        final File folder;

        Found(Spec.Distribution distribution, Spec.Part part, File folder) {
            this.distribution = distribution;
            this.part = part;
            this.folder = folder;
        }
    }

    /** The key of the part's folder in "choices"; the key plus ".mount" names a mount's archive. */
    static String key(Spec.Distribution d, Spec.Part p) {
        return "part." + d.id + "." + p.id;
    }

    /** The archive a part is mounted from, a path or a content URI; "" when it is not mounted. */
    static String mount(Context context, Spec.Distribution d, Spec.Part p) {
        return State.get(context, "choices", key(d, p) + ".mount", "");
    }

    /**
     * A fixed part's folder is the one the spec names. A movable part is where choose() put it
     * (a mounted one at its sidecar), and until then in the spec's folder too.
     */
    static File folder(Context context, Spec spec, Spec.Distribution d, Spec.Part p) {
        String chosen = p.fixed ? "" : State.get(context, "choices", key(d, p), "");
        return chosen.isEmpty() ? spec.resolve(context, p.folder) : new File(chosen);
    }

    /** Records the part's folder; a mount of the part ends with it. */
    static void choose(Context context, Spec.Distribution d, Spec.Part p, File folder) {
        State.update(context, "choices", properties -> {
            properties.setProperty(key(d, p), folder.getAbsolutePath());
            properties.remove(key(d, p) + ".mount");
        });
    }

    /** Every part is mounted with its index in place, or its folder holds it. */
    static boolean ready(Context context, Spec spec, Spec.Distribution d) {
        for (Spec.Part p : d.parts) {
            if (!mount(context, d, p).isEmpty()) {
                if (!new File(State.folder(context), "mount-" + d.id + "-" + p.id + ".zmi").isFile()) {
                    return false;
                }
            } else if (!present(p, folder(context, spec, d, p))) {
                return false;
            }
        }
        return true;
    }

    /** The needed paths of the part that the folder lacks, names matched with case ignored. */
    static List<String> missing(Spec.Part p, File folder) {
        return missing(p.needed, folder);
    }

    private static List<String> missing(List<String> needed, File folder) {
        List<String> missing = new ArrayList<>();
        for (String path : needed) {
            if (child(folder, path) == null) {
                missing.add(path);
            }
        }
        return missing;
    }

    static boolean present(Spec.Part p, File folder) {
        return folder.isDirectory() && missing(p, folder).isEmpty();
    }

    /**
     * A movable part without a recorded folder, whose spec folder does not hold it while several
     * of its subfolders do (copies side by side, as the classic launcher kept them): which one is
     * meant cannot be told.
     */
    static boolean ambiguous(Context context, Spec spec, Spec.Distribution d, Spec.Part p) {
        File base = spec.resolve(context, p.folder);
        return !p.fixed && State.get(context, "choices", key(d, p), "").isEmpty()
                && !present(p, base) && legacy(base, p).size() > 1;
    }

    /** The subfolders of the part's spec folder that hold it, joined for a message. */
    static String legacyFolders(Context context, Spec spec, Spec.Part p) {
        List<String> paths = new ArrayList<>();
        for (File folder : legacy(spec.resolve(context, p.folder), p)) {
            paths.add(folder.getPath());
        }
        return String.join(", ", paths);
    }

    private static List<File> legacy(File base, Spec.Part p) {
        List<File> found = new ArrayList<>();
        File[] children = base.listFiles(File::isDirectory);
        if (children == null || p.needed.isEmpty()) {
            return found;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (!child.getName().startsWith(".") && present(p, child)) {
                found.add(child);
            }
        }
        return found;
    }

    /** Makes the user folders of every part that lies unpacked and complete in its folder. */
    static void ensureUserFolders(Context context, Spec spec) {
        for (Spec.Distribution d : spec.distributions) {
            for (Spec.Part p : d.parts) {
                File folder = folder(context, spec, d, p);
                if (!mount(context, d, p).isEmpty() || !present(p, folder)) {
                    continue;
                }
                for (String user : p.userFolders.keySet()) {
                    // An existing folder in another spelling is kept.
                    if (child(folder, user) == null) {
                        new File(folder, user).mkdirs();
                    }
                }
            }
        }
    }

    /**
     * The file at a path below parent, each name matched with case ignored where the exact one is
     * missing; null when there is none.
     */
    static File child(File parent, String name) {
        for (String part : name.split("/")) {
            if (parent == null || part.isEmpty()) {
                continue;
            }
            File direct = new File(parent, part);
            if (direct.exists()) {
                parent = direct;
                continue;
            }
            // On case-sensitive file systems, look for the entry under its actual spelling.
            File found = null;
            String[] children = parent.list();
            if (children != null) {
                for (String child : children) {
                    if (child.equalsIgnoreCase(part)) {
                        found = new File(parent, child);
                        break;
                    }
                }
            }
            parent = found;
        }
        return parent;
    }

    /** A folder for a new install: parent/name, or the first of name-2, name-3, … that is free. */
    static File target(File parent, String name) {
        File target = new File(parent, name);
        for (int i = 2; target.exists(); i++) {
            target = new File(parent, name + "-" + i);
        }
        return target;
    }

    /**
     * Folders that several movable parts would share go to the later ones under a free name
     * beside it; fixed parts keep theirs. The result is index-aligned with plan and targets.
     */
    static List<File> distinct(List<ArchivePart> plan, List<File> targets) {
        Set<String> taken = new HashSet<>();
        for (int i = 0; i < targets.size(); i++) {
            if (plan.get(i).part.fixed) {
                taken.add(targets.get(i).getAbsolutePath());
            }
        }
        List<File> distinct = new ArrayList<>(targets);
        for (int i = 0; i < targets.size(); i++) {
            if (plan.get(i).part.fixed) {
                continue;
            }
            File target = targets.get(i);
            File parent = target.getParentFile();
            String name = target.getName();
            int n = 1;
            while (taken.contains(target.getAbsolutePath())) {
                do {
                    target = new File(parent, name + "-" + ++n);
                } while (target.exists());
            }
            taken.add(target.getAbsolutePath());
            distinct.set(i, target);
        }
        return distinct;
    }

    /**
     * The folders that hold parts of the distributions, one per part, the preferred distribution
     * first; a folder goes to the first part found in it that the hooks find it serves. Parts that
     * name no needed file are never found.
     */
    static List<Found> discover(List<Spec.Distribution> all, Spec.Distribution preferred, File folder) {
        List<Spec.Distribution> order = new ArrayList<>(all);
        if (order.remove(preferred)) {
            order.add(0, preferred);
        }
        List<Found> found = new ArrayList<>();
        Set<File> taken = new HashSet<>();
        for (Spec.Distribution d : order) {
            for (Spec.Part p : d.parts) {
                File root = p.needed.isEmpty() ? null : findRoot(folder, d, p);
                if (root != null && taken.add(root.getAbsoluteFile())) {
                    found.add(new Found(d, p, root));
                }
            }
        }
        return found;
    }

    /**
     * Checks the folder itself and up to three of its ancestors, then searches up to three levels
     * of subfolders, giving up after 2000 folders.
     */
    private static File findRoot(File directory, Spec.Distribution d, Spec.Part p) {
        File current = directory;
        for (int i = 0; i <= 3 && current != null; i++, current = current.getParentFile()) {
            if (present(p, current) && serves(d, p, current)) {
                return current;
            }
        }
        List<File> level = Collections.singletonList(directory);
        int checked = 0;
        // Breadth-first and in sorted order, so the shallowest match is found first. Dot folders
        // such as TEMP are skipped.
        for (int depth = 0; depth < 3 && !level.isEmpty(); depth++) {
            List<File> next = new ArrayList<>();
            for (File parent : level) {
                File[] children = parent.listFiles(File::isDirectory);
                if (children == null) {
                    continue;
                }
                Arrays.sort(children);
                for (File child : children) {
                    if (child.getName().startsWith(".")) {
                        continue;
                    }
                    if (present(p, child) && serves(d, p, child)) {
                        return child;
                    }
                    if (++checked > 2000) {
                        return null;
                    }
                    next.add(child);
                }
            }
            level = next;
        }
        return null;
    }

    /**
     * Whether the hooks miss nothing of the part in the folder: they tell the distributions apart
     * where the needed files are the same, as The Void and Tension by data/info.xml.
     */
    private static boolean serves(Spec.Distribution d, Spec.Part p, File folder) {
        Context context = Spec.application();
        return PortHooks.of(context).missing(context, d.id, p.id, folder).isEmpty();
    }

    /**
     * The archive roots that hold parts of the spec. Parts served by the same root share one
     * ArchivePart, the first as its part and the rest in also. The entries below a root must be
     * safe (failure 4), not encrypted (6) and packed with a supported method (5).
     */
    static List<ArchivePart> plan(Zip zip, Spec spec) throws IOException {
        List<ArchivePart> plan = new ArrayList<>();
        for (Spec.Distribution d : spec.distributions) {
            for (Spec.Part p : d.parts) {
                String root = p.needed.isEmpty() ? null : root(zip, d, p);
                if (root == null) {
                    continue;
                }
                ArchivePart same = null;
                for (ArchivePart a : plan) {
                    if (a.root.equals(root)) {
                        same = a;
                    }
                }
                if (same != null) {
                    same.also.add(new ArchivePart(d, p, root, same.size, same.compressed,
                            same.files, same.paths, same.folders));
                } else {
                    plan.add(entries(zip, d, p, root));
                }
            }
        }
        return plan;
    }

    /**
     * The shallowest root that holds every needed path of the part and serves it, found through
     * the first path; copies under __MACOSX/ are ignored. On equal depth the first in entry order
     * wins. Null when there is none.
     */
    private static String root(Zip zip, Spec.Distribution d, Spec.Part p) throws IOException {
        Set<String> names = new HashSet<>();
        for (Zip.Entry entry : zip.entries) {
            names.add(entry.name.toLowerCase(Locale.ROOT));
        }
        String marker = p.needed.get(0);
        String found = null;
        for (Zip.Entry entry : zip.entries) {
            String name = entry.name;
            // The name must end with the marker, either as the whole name or right after a '/'.
            int index = name.length() - marker.length();
            if (entry.directory() || index < 0
                    || !name.regionMatches(true, index, marker, 0, marker.length())
                    || index > 0 && name.charAt(index - 1) != '/') {
                continue;
            }
            String root = name.substring(0, index);
            if (root.startsWith("__MACOSX/") || found != null && depth(root) >= depth(found)) {
                continue;
            }
            boolean all = true;
            for (String path : p.needed) {
                all &= names.contains((root + path).toLowerCase(Locale.ROOT));
            }
            if (all && serves(zip, d, p, root)) {
                found = root;
            }
        }
        return found;
    }

    /**
     * Whether the part's needed files below root serve it: they are extracted to a probe folder
     * in the cache for the hooks to read, as Gog.inspect does with an installer's.
     */
    private static boolean serves(Zip zip, Spec.Distribution d, Spec.Part p, String root)
            throws IOException {
        File probe = new File(Spec.application().getCacheDir(), "archive");
        delete(probe);
        try {
            for (Zip.Entry entry : zip.entries) {
                for (String path : p.needed) {
                    if (!entry.directory() && entry.name.equalsIgnoreCase(root + path)) {
                        File file = new File(probe, path);
                        file.getParentFile().mkdirs();
                        try (InputStream in = zip.open(entry)) {
                            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            return serves(d, p, probe);
        } finally {
            delete(probe);
        }
    }

    private static int depth(String root) {
        return root.length() - root.replace("/", "").length();
    }

    private static ArchivePart entries(Zip zip, Spec.Distribution d, Spec.Part p, String root)
            throws Failure {
        List<Zip.Entry> files = new ArrayList<>();
        List<String> folders = new ArrayList<>();
        long size = 0;
        long compressed = 0;
        for (Zip.Entry entry : zip.entries) {
            // The prefix is compared regardless of case, as the root was found.
            if (!entry.name.regionMatches(true, 0, root, 0, root.length())) {
                continue;
            }
            String path = Zip.relative(entry.name.substring(root.length()));
            if (path == null) {
                throw new Failure(4, entry.name);
            }
            if (path.isEmpty()) {
                continue;
            }
            if (entry.directory()) {
                folders.add(path);
                continue;
            }
            if (entry.encrypted()) {
                throw new Failure(6, entry.name);
            }
            if (!Zip.supported(entry.method)) {
                throw new Failure(5, Zip.methodName(entry.method));
            }
            files.add(entry);
            size += entry.size;
            if (entry.method != Zip.STORED) {
                compressed += entry.size;
            }
        }
        // Reading in the order of the archive keeps the reads moving forward.
        files.sort((a, b) -> Long.compare(a.header, b.header));
        List<String> paths = new ArrayList<>();
        for (Zip.Entry entry : files) {
            paths.add(Zip.relative(entry.name.substring(root.length())));
        }
        return new ArchivePart(d, p, root, size, compressed, files, paths, folders);
    }

    /** Failed deletions are ignored. A partial tree may remain. */
    static void delete(File file) {
        // Symbolic links are removed themselves, never followed into their targets.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Removes what an interrupted job left in target: its TEMP folder, and the target itself when
     * the job made it and it is empty. Whether there was anything to remove.
     */
    static boolean recover(File target) {
        File temp = new File(target, TEMP);
        File created = new File(target, CREATED);
        if (!temp.exists() && !created.exists()) {
            return false;
        }
        delete(temp);
        if (created.delete()) {
            removeIfEmpty(target);
        }
        return true;
    }

    private static void removeIfEmpty(File folder) {
        String[] left = folder.list();
        if (left != null && left.length == 0) {
            folder.delete();
        }
    }

    /** What a job writes into the TEMP folder of its target. */
    private interface Fill {
        void into(File temp) throws IOException;
    }

    /**
     * Fills target through its TEMP folder and moves the result in. On failure the TEMP folder
     * goes, and the target too when this made it and it is still empty.
     */
    private static void fill(File target, Fill fill) throws IOException {
        File temp = new File(target, TEMP);
        File created = new File(target, CREATED);
        boolean made = !target.exists();
        if (!temp.isDirectory() && !temp.mkdirs()) {
            throw new Failure(9, target.getPath());
        }
        try {
            if (made) {
                new FileOutputStream(created).close();
            }
            fill.into(temp);
            moveIn(temp, target);
            temp.delete();
            created.delete();
        } catch (IOException | RuntimeException e) {
            delete(temp);
            created.delete();
            if (made) {
                removeIfEmpty(target);
            }
            throw e;
        }
    }

    /**
     * Moves the tree of from into to by renames, in sorted order. A folder met by a folder of the
     * same name, in any spelling, is merged; a file replaces what is there.
     */
    private static void moveIn(File from, File to) throws IOException {
        String[] names = from.list();
        if (names == null) {
            throw new IOException("Cannot read " + from);
        }
        Arrays.sort(names);
        for (String name : names) {
            File source = new File(from, name);
            File destination = child(to, name);
            if (destination == null) {
                destination = new File(to, name);
            }
            if (source.isDirectory() && destination.isDirectory()
                    && !Files.isSymbolicLink(destination.toPath())) {
                moveIn(source, destination);
                source.delete();
                continue;
            }
            if (destination.exists()) {
                delete(destination);
            }
            if (!source.renameTo(destination)) {
                throw new Failure(9, destination.getPath());
            }
        }
    }

    /**
     * Unpacks the parts of an archive into their targets (index-aligned with plans), merging with
     * what a target holds. The job owns the archive and closes it when it ends.
     */
    static final class UnpackJob extends Work.Job {
        final Zip zip;
        final List<ArchivePart> plans;
        final List<File> targets;

        UnpackJob(Context context, Zip zip, List<ArchivePart> plans, List<File> targets) {
            super(Texts.t(context, 34), targets.get(0));
            this.zip = zip;
            this.plans = plans;
            this.targets = targets;
            for (ArchivePart plan : plans) {
                total += plan.size;
                itemsTotal += plan.files.size();
            }
        }

        @Override
        void work() throws Exception {
            try {
                // One 1 MiB buffer serves every entry.
                byte[] buffer = new byte[1 << 20];
                for (int i = 0; i < plans.size(); i++) {
                    ArchivePart plan = plans.get(i);
                    fill(targets.get(i), temp -> unpack(plan, temp, buffer));
                }
            } finally {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }

        private void unpack(ArchivePart plan, File temp, byte[] buffer) throws IOException {
            for (String folder : plan.folders) {
                // A folder that cannot be made fails when a file is written under it.
                new File(temp, folder).mkdirs();
            }
            CRC32 checksum = new CRC32();
            for (int i = 0; i < plan.files.size(); i++) {
                Zip.Entry entry = plan.files.get(i);
                String path = plan.paths.get(i);
                file = path;
                File output = new File(temp, path);
                File folder = output.getParentFile();
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new Failure(9, folder.getPath());
                }
                checksum.reset();
                long written = 0;
                try (InputStream in = zip.open(entry); OutputStream out = new FileOutputStream(output)) {
                    for (int n; (n = in.read(buffer, 0, buffer.length)) > 0; ) {
                        check();
                        out.write(buffer, 0, n);
                        checksum.update(buffer, 0, n);
                        written += n;
                        done += n;
                    }
                }
                check();
                // Both the size and the CRC-32 must match the entry.
                if (written != entry.size || checksum.getValue() != entry.crc) {
                    throw new Failure(7, path);
                }
                itemsDone++;
            }
        }
    }

    /**
     * Copies each folder of from into the folder at the same index of to, merging with what is
     * there; each target must then hold the needed paths at its index.
     */
    static class CopyJob extends Work.Job {
        final List<File> from;
        final List<File> to;
        final List<List<String>> needed;
        private final boolean move;

        CopyJob(Context context, List<File> from, List<File> to, List<List<String>> needed) {
            this(context, 35, from, to, needed, false);
        }

        private CopyJob(Context context, int title, List<File> from, List<File> to,
                List<List<String>> needed, boolean move) {
            super(Texts.t(context, title), to.get(0));
            this.from = from;
            this.to = to;
            this.needed = needed;
            this.move = move;
        }

        @Override
        void work() throws Exception {
            List<Tree> trees = new ArrayList<>();
            for (int i = 0; i < from.size(); i++) {
                Tree tree = new Tree(from.get(i), to.get(i));
                trees.add(tree);
                total += tree.bytes;
                itemsTotal += tree.files.size();
            }
            byte[] buffer = new byte[1 << 20];
            for (int i = 0; i < from.size(); i++) {
                check();
                Tree tree = trees.get(i);
                File target = to.get(i);
                File parent = target.getAbsoluteFile().getParentFile();
                // A move into a new folder on the same storage is a single rename.
                if (move && !target.exists() && (parent.isDirectory() || parent.mkdirs())
                        && tree.root.renameTo(target)) {
                    done += tree.bytes;
                    itemsDone += tree.files.size();
                    continue;
                }
                fill(target, temp -> copy(tree, temp, buffer));
                List<String> missing = needed != null ? missing(needed.get(i), target) : null;
                if (missing != null && !missing.isEmpty()) {
                    throw new Failure(10, String.join(", ", missing));
                }
                if (move) {
                    // Only what was copied goes, deepest folders first; a folder that still
                    // holds anything stays.
                    for (String path : tree.files) {
                        new File(tree.root, path).delete();
                    }
                    for (int f = tree.folders.size() - 1; f >= 0; f--) {
                        new File(tree.root, tree.folders.get(f)).delete();
                    }
                    tree.root.delete();
                }
            }
        }

        private void copy(Tree tree, File temp, byte[] buffer) throws IOException {
            for (String folder : tree.folders) {
                new File(temp, folder).mkdirs();
            }
            for (String path : tree.files) {
                file = path;
                File output = new File(temp, path);
                File folder = output.getParentFile();
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new Failure(9, folder.getPath());
                }
                try (InputStream in = new FileInputStream(new File(tree.root, path));
                        OutputStream out = new FileOutputStream(output)) {
                    for (int n; (n = in.read(buffer, 0, buffer.length)) > 0; ) {
                        check();
                        out.write(buffer, 0, n);
                        done += n;
                    }
                }
                itemsDone++;
            }
        }
    }

    /** Moves each folder of from into the folder at the same index of to, merging with it. */
    static final class MoveJob extends CopyJob {
        MoveJob(Context context, List<File> from, List<File> to) {
            super(context, 36, from, to, null, true);
        }
    }

    /**
     * The files and folders below a root, as paths relative to it, parents before children. The
     * target folder is left out when it lies inside, and so are leftovers of jobs and symbolic
     * links.
     */
    private static final class Tree {
        final File root;
        final List<String> files = new ArrayList<>();
        final List<String> folders = new ArrayList<>();
        long bytes;

        Tree(File root, File target) throws IOException {
            this.root = root;
            walk(root, "", target.getAbsoluteFile());
        }

        private void walk(File folder, String prefix, File target) throws IOException {
            File[] children = folder.listFiles();
            if (children == null) {
                throw new IOException("Cannot read " + folder);
            }
            Arrays.sort(children);
            for (File child : children) {
                String name = child.getName();
                if (name.equals(TEMP) || name.equals(CREATED) || child.getAbsoluteFile().equals(target)
                        || Files.isSymbolicLink(child.toPath())) {
                    continue;
                }
                String path = prefix + name;
                if (child.isDirectory()) {
                    folders.add(path);
                    walk(child, path + "/", target);
                } else if (child.isFile()) {
                    files.add(path);
                    bytes += child.length();
                }
            }
        }
    }
}
