/*
 * Turns a game archive into an installed folder and locates installed games on disk. `plan` finds
 * the root holding `bin/win32/Game.exe`, normalizes every path below it, rejects archives it
 * cannot extract, and reads the `info` and `languages` texts. A `Job` then runs on a worker
 * thread: it writes each file into `.unpacking` inside the target, checks size and CRC32, and
 * moves the results into the target. Its volatile fields let other threads poll progress, request
 * cancellation and read the outcome. The file helpers match names regardless of case, so lookups
 * work on case-sensitive file systems.
 */
package org.evnerix.port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import org.evnerix.port.launcher.Zip;

import org.evnerix.port.launcher.WorkProgress;

// Unpacker extracts a TheVoid game archive into a folder. A Job runs the extraction;
// the output is written to the hidden `.unpacking` directory first and its top-level
// entries are moved into the target only after every file has been written and checked.
final class Unpacker {
  static final String FOLDER = "TheVoid";
  static final String TEMP = ".unpacking";
  static final String GAME_EXE = "bin/win32/Game.exe";
  static final String INFO = "data/info.xml";
  static final String LANGUAGES = "data/fsystems.xml";

  // Failure codes.
  static final int NOT_ZIP = 1;
  static final int SPLIT = 2;
  static final int NO_GAME = 3;
  static final int NOT_VOID = 4;
  static final int UNSAFE = 5;
  static final int METHOD = 6;
  static final int ENCRYPTED = 7;
  static final int CORRUPT = 8;
  static final int FULL = 9;
  static final int READ_ONLY = 10;
  static final int IO = 11;
  static final int CANCELLED = 12;

  /**
   * Volatile, so a `Job` assigned here by one thread is seen by the others.
   */
  static volatile Job current;

  private Unpacker() {
  }

  /**
   * Fails with a `Failure` on the first unsafe, encrypted or unsupported entry, so a plan is only
   * returned when every file below the root can be extracted.
   */
  static Plan plan(Zip zip) throws IOException {
    String root = root(zip.entries);
    List<Object[]> entries = new ArrayList<>();
    List<String> folders = new ArrayList<>();
    Zip.Entry info = null;
    Zip.Entry languages = null;
    long total = 0;
    for (Zip.Entry entry : zip.entries) {
      // The prefix match ignores case, so `thevoid/data/x` counts as below root `TheVoid/`;
      // sibling folders and `__MACOSX` copies are skipped.
      if (!entry.name.regionMatches(true, 0, root, 0, root.length())) {
        continue;
      }
      String path = relative(entry.name.substring(root.length()));
      if (path == null) {
        throw new Failure(UNSAFE, entry.name);
      }
      // An empty path is the root folder's own entry.
      if (path.isEmpty()) {
        continue;
      }
      if (entry.directory()) {
        folders.add(path);
        continue;
      }
      if (entry.encrypted()) {
        throw new Failure(ENCRYPTED, entry.name);
      }
      if (!Zip.supported(entry.method)) {
        throw new Failure(METHOD, Zip.methodName(entry.method));
      }
      entries.add(new Object[]{entry, path});
      // Sums the declared uncompressed sizes of the files that will be written.
      total += entry.size;
      if (path.equalsIgnoreCase(INFO)) {
        info = entry;
      } else if (path.equalsIgnoreCase(LANGUAGES)) {
        languages = entry;
      }
    }
    if (info == null) {
      // An empty root means the game sits at the top of the archive, reported as `/`.
      throw new Failure(NOT_VOID, root.isEmpty() ? "/" : root);
    }
    // Entries and their normalized paths are sorted as pairs by ascending `header`, so both lists
    // stay index-aligned after the sort.
    entries.sort((a, b) -> Long.compare(((Zip.Entry) a[0]).header, ((Zip.Entry) b[0]).header));
    List<Zip.Entry> files = new ArrayList<>(entries.size());
    List<String> paths = new ArrayList<>(entries.size());
    for (Object[] pair : entries) {
      files.add((Zip.Entry) pair[0]);
      paths.add((String) pair[1]);
    }
    // Without a languages entry the plan carries an empty string.
    return new Plan(zip, root, files, paths, folders, total, text(zip, info),
        languages != null ? text(zip, languages) : "");
  }

  // The root is the shallowest folder that holds `bin/win32/Game.exe`;
  // copies under `__MACOSX/` are ignored.
  static String root(List<Zip.Entry> entries) throws Failure {
    String found = null;
    for (Zip.Entry entry : entries) {
      String name = entry.name;
      // Position where the suffix would start: for `Game/bin/win32/Game.exe` (23 chars) and the
      // 18-char suffix, index 5 gives root `Game/`.
      int index = name.length() - GAME_EXE.length();
      // The character before the suffix must be `/`, so `xbin/win32/Game.exe` is rejected.
      if (entry.directory() || index < 0
          || !name.regionMatches(true, index, GAME_EXE, 0, GAME_EXE.length())
          || index > 0 && name.charAt(index - 1) != '/') {
        continue;
      }
      String root = name.substring(0, index);
      if (root.startsWith("__MACOSX/")) {
        continue;
      }
      // Depth is the number of slashes; on a tie the first root seen is kept.
      if (found == null || depth(root) < depth(found)) {
        found = root;
      }
    }
    if (found == null) {
      throw new Failure(NO_GAME, null);
    }
    return found;
  }

  private static int depth(String root) {
    int result = 0;
    for (int i = 0; i < root.length(); i++) {
      if (root.charAt(i) == '/') {
        result++;
      }
    }
    return result;
  }

  // Normalizes a path below the root, dropping empty and `.` parts.
  // Returns null for `..` parts or names containing NUL characters.
  static String relative(String name) {
    StringBuilder path = new StringBuilder();
    for (String part : name.split("/")) {
      if (part.isEmpty() || part.equals(".")) {
        continue;
      }
      if (part.equals("..") || part.indexOf(0) >= 0) {
        return null;
      }
      if (path.length() > 0) {
        path.append('/');
      }
      path.append(part);
    }
    return path.toString();
  }

  // Reads at most the first 64 KiB of an entry as UTF-8 text.
  private static String text(Zip zip, Zip.Entry entry) throws IOException {
    // The min caps the buffer at 65536 bytes, so the int cast cannot overflow.
    byte[] data = new byte[(int) Math.min(entry.size, 64 * 1024L)];
    try(InputStream in = zip.open(entry)) {
      int read = 0;
      while (read < data.length) {
        int n = in.read(data, read, data.length - read);
        if (n <= 0) {
          break;
        }
        read += n;
      }
      // Only the bytes actually read are decoded; a multi-byte character cut at the limit decodes
      // as a replacement character.
      return new String(Arrays.copyOf(data, read), StandardCharsets.UTF_8);
    }
  }

  // An empty folder is used as it is. Otherwise the first missing subfolder
  // among `TheVoid`, `TheVoid-2`, `TheVoid-3`, ... is chosen. A folder that
  // cannot be listed fails with `READ_ONLY`.
  static File target(File parent) throws Failure {
    String[] children = parent.list();
    if (children == null) {
      throw new Failure(READ_ONLY, parent.getPath());
    }
    if (children.length == 0) {
      return parent;
    }
    for (int i = 1; ; i++) {
      File candidate = new File(parent, i == 1 ? FOLDER : FOLDER + "-" + i);
      if (!candidate.exists()) {
        return candidate;
      }
    }
  }

  // A game root holds `bin/win32/Game.exe`; names are matched regardless of case.
  static boolean isRoot(File directory) {
    // A missing level makes `child` return null, which flows through the outer calls.
    File file = child(child(child(directory, "bin"), "win32"), "Game.exe");
    return file != null && file.isFile();
  }

  static boolean isVoid(File directory) {
    File file = child(child(directory, "data"), "info.xml");
    return file != null && file.isFile();
  }

  // Checks the folder itself and up to three of its ancestors, then searches
  // up to three levels of subfolders, giving up after 2000 folders.
  static File findRoot(File directory) {
    File current = directory;
    // Checks the folder, then its parent, grandparent and great-grandparent.
    for (int i = 0; i <= 3 && current != null; i++, current = current.getParentFile()) {
      if (isRoot(current)) {
        return current;
      }
    }
    List<File> level = Collections.singletonList(directory);
    int checked = 0;
    // Breadth-first: each pass lists the subfolders of the previous level, sorted so the order is
    // repeatable. Hidden folders are neither checked nor descended into.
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
          if (isRoot(child)) {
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
   * The exact name wins; otherwise the first case-insensitive match in listing order. Returns null
   * for a null parent, an unlistable parent or no match.
   */
  static File child(File parent, String name) {
    if (parent == null) {
      return null;
    }
    File direct = new File(parent, name);
    if (direct.exists()) {
      return direct;
    }
    // On case-sensitive file systems, look for the entry under its actual spelling.
    String[] children = parent.list();
    if (children != null) {
      for (String child : children) {
        if (child.equalsIgnoreCase(name)) {
          return new File(parent, child);
        }
      }
    }
    return null;
  }

  /**
   * The target is deleted only when the job created it and it is now empty.
   */
  static void clean(File temp, File createdRoot) {
    delete(temp);
    if (createdRoot != null) {
      String[] children = createdRoot.list();
      if (children != null && children.length == 0) {
        createdRoot.delete();
      }
    }
  }

  /**
   * Deletion failures are ignored; the method reports nothing.
   */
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
   * The Zip fails with the new launcher's codes: 1 and 2 are the same here, its 5, 6 and 7 are
   * METHOD, ENCRYPTED and CORRUPT, and anything else is IO.
   */
  static Failure classic(org.evnerix.port.launcher.Failure failure) {
    int code = failure.code <= SPLIT ? failure.code : failure.code == 5 ? METHOD
        : failure.code == 6 ? ENCRYPTED : failure.code == 7 ? CORRUPT : IO;
    return new Failure(code, failure.detail);
  }

  /**
   * Extends `IOException`, so it passes through code that declares I/O errors and reaches
   * `Job.run` unchanged.
   */
  static final class Failure extends IOException {
    final int code;
    final String detail;

    Failure(int code, String detail) {
      super("unpacking failure " + code + (detail != null ? ": " + detail : ""));
      this.code = code;
      this.detail = detail;
    }
  }

  /**
   * `files` and `paths` are parallel: `paths.get(i)` is where `files.get(i)` is written below the
   * target.
   */
  static final class Plan {
    final Zip zip;
    final String root;
    final List<Zip.Entry> files;
    final List<String> paths;
    final List<String> folders;
    final long size;
    final String info;
    final String languages;

    Plan(Zip zip, String root, List<Zip.Entry> files, List<String> paths,
        List<String> folders, long size, String info, String languages) {
      this.zip = zip;
      this.root = root;
      this.files = files;
      this.paths = paths;
      this.folders = folders;
      this.size = size;
      this.info = info;
      this.languages = languages;
    }
  }

  static final class Job implements Runnable {
    final Plan plan;
    final File sourceFile;
    final File target;
    final boolean created;
    final String source;
    final WorkProgress meter = new WorkProgress();
    // Written by the worker thread and read by others.
    volatile long done;
    volatile String file = "";
    volatile long itemsDone;
    volatile boolean cancelled;
    volatile Failure failure;
    volatile boolean finished;

    Job(Plan plan, File target, String source, File sourceFile) {
      this.plan = plan;
      this.target = target;
      // Captured at construction, so the job must be created before the target folder exists for a
      // failed run to remove it.
      this.created = !target.exists();
      this.source = source;
      this.sourceFile = sourceFile;
    }

    File temp() {
      return new File(target, TEMP);
    }

    @Override
    public void run() {
      try {
        unpack();
      } catch(Failure error) {
        failure = error;
      } catch(org.evnerix.port.launcher.Failure error) {
        failure = classic(error);
      } catch(IOException error) {
        // `String.valueOf` turns a null message into `null`; error names are matched as substrings
        // of the message.
        String message = String.valueOf(error.getMessage());
        int code = IO;
        if (message.contains("ENOSPC")) {
          code = FULL;
        } else if (message.contains("EACCES") || message.contains("EROFS")) {
          code = READ_ONLY;
        }
        failure = new Failure(code, message);
      } catch(RuntimeException error) {
        failure = new Failure(IO, error.toString());
      } finally {
        // On success `.unpacking` is already gone; on any failure the partial output is removed.
        // `finished` is written last, so a thread that reads it as true also sees `failure`.
        if (failure != null) {
          clean(temp(), created ? target : null);
        }
        try {
          plan.zip.close();
        } catch(IOException ignored) { }
        finished = true;
      }
    }

    private void unpack() throws IOException {
      File temp = temp();
      // An existing `.unpacking` folder is reused.
      if (!temp.isDirectory() && !temp.mkdirs()) {
        throw new Failure(READ_ONLY, target.getPath());
      }
      for (String folder : plan.folders) {
        new File(temp, folder).mkdirs();
      }
      // A single 1 MiB buffer serves every entry.
      byte[] buffer = new byte[1 << 20];
      CRC32 checksum = new CRC32();
      for (int i = 0; i < plan.files.size(); i++) {
        Zip.Entry entry = plan.files.get(i);
        String path = plan.paths.get(i);
        // Published before writing, so a progress reader shows the file in progress.
        file = path;
        File output = new File(temp, path);
        File folder = output.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
          throw new Failure(READ_ONLY, folder.getPath());
        }
        checksum.reset();
        long written = 0;
        try(InputStream in = plan.zip.open(entry);
            FileOutputStream out = new FileOutputStream(output)) {
          while (true) {
            int n = in.read(buffer, 0, buffer.length);
            if (n <= 0) {
              break;
            }
            // Checked between read and write, so cancellation takes effect within one buffer;
            // try-with-resources still closes both streams.
            if (cancelled) {
              throw new Failure(CANCELLED, null);
            }
            out.write(buffer, 0, n);
            checksum.update(buffer, 0, n);
            written += n;
            // `done` counts across all files. The increment on a volatile is not atomic, so only
            // the worker thread writes it.
            done += n;
          }
        }
        // Catches cancellation after the last read or on an empty entry.
        if (cancelled) {
          throw new Failure(CANCELLED, null);
        }
        // A stream that ends early fails here, because `written` falls short of `entry.size`.
        if (written != entry.size || checksum.getValue() != entry.crc) {
          throw new Failure(CORRUPT, path);
        }
        itemsDone++;
      }
      // All files are written; move the top-level entries of `.unpacking` into the target.
      String[] children = temp.list();
      if (children == null) {
        throw new Failure(IO, temp.getPath());
      }
      Arrays.sort(children);
      for (String name : children) {
        File destination = new File(target, name);
        // A destination that already exists, or a rename that fails, stops with `IO`.
        if (!destination.exists() && new File(temp, name).renameTo(destination)) {
          continue;
        }
        throw new Failure(IO, destination.getPath());
      }
      // The folder must be empty after the moves, or deleting it fails.
      if (!temp.delete()) {
        throw new Failure(IO, temp.getPath());
      }
    }
  }

}
