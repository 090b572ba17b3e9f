/*
 * Picks the directory an edition's image files are used from, and fills it when needed. The APK
 * asset "<edition>/index.txt" lists one file per line: name, byte size, lowercase hex SHA-256 and
 * an optional source, either "game:<path>" under the staged folder or "apk:<asset path>". dir uses
 * the edition folder inside partDir when it has Game.exe and every listed name. Otherwise install
 * copies the files into the app's files dir, checks each one and saves the index text in apk.txt,
 * so an unchanged index skips the work next time.
 */
package org.evnerix.port;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class Images {
    private Images() {}

    /**
     * Thrown when a "game:" source is absent, has the wrong size or copies with the wrong digest;
     * the message is its path relative to the staged folder.
     */
    static final class OriginalRequired extends IOException {
        OriginalRequired(String path) {
            super(path);
        }
    }

    static File dir(Context context, File partDir, String edition, File staged)
            throws IOException {
        File original = new File(partDir, edition);
        if (new File(original, "Game.exe").isFile()
                && complete(context, edition, original)) {
            return original;
        }
        File dir = new File(context.getFilesDir(), edition);
        install(context, edition, dir, staged);
        return dir;
    }

    /**
     * True when Game.exe exists in either place or the APK has an index to install from; the empty
     * try only opens the asset to test that it exists.
     */
    static boolean available(Context context, File partDir, String edition) {
        if (new File(partDir, edition + "/Game.exe").isFile()
                || new File(context.getFilesDir(), edition + "/Game.exe").isFile()) {
            return true;
        }
        try (InputStream index = context.getAssets().open(edition + "/index.txt")) {
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Checks only that each indexed name exists, not its size or digest; with no index in the APK
     * there is nothing to compare, so the folder counts as complete.
     */
    private static boolean complete(Context context, String edition, File dir) {
        String index;
        try {
            index = new String(read(context, edition + "/index.txt"),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            return true;
        }
        for (String line : index.split("\n")) {
            String name = line.trim().split(" ")[0];
            if (!name.isEmpty() && !name.contains("/")
                    && !new File(dir, name).isFile()) {
                Log.w("TheVoid", "images: " + dir + " lacks " + name + ", the APK's are used");
                return false;
            }
        }
        return true;
    }

    private static void install(Context context, String edition, File dir, File staged)
            throws IOException {
        String index = new String(read(context, edition + "/index.txt"),
                StandardCharsets.UTF_8);
        // The stamp is written only after every file passed, so an interrupted install runs again
        // in full.
        File stamp = new File(dir, "apk.txt");
        if (stamp.isFile()
                && new String(readFile(stamp), StandardCharsets.UTF_8).equals(index)) {
            return;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        int copied = 0;
        for (String line : index.split("\n")) {
            String[] parts = line.trim().split(" ");
            String name = parts[0];
            if (name.isEmpty() || name.contains("/")) {
                continue;
            }
            File part = new File(dir, name + ".part");
            File file = new File(dir, name);
            // Files already matching size and digest are kept, so a changed index only recopies
            // what differs.
            if (matches(file, parts)) {
                continue;
            }
            // With exactly four fields the fourth is the source; otherwise "a.bin 10 <hex>" for
            // edition void reads asset "void/a.bin".
            String source = parts.length == 4 ? parts[3] : "apk:" + edition + "/" + name;
            File original = null;
            if (source.startsWith("game:")) {
                File from = staged;
                // Segments are resolved one at a time; empty, ".", ".." or backslash segments are
                // refused so the source stays below the staged folder.
                for (String segment : source.substring(5).split("/")) {
                    if (segment.isEmpty() || segment.equals(".") || segment.equals("..")
                            || segment.contains("\\")) {
                        throw new IOException("invalid image source");
                    }
                    from = Unpacker.child(from, segment);
                }
                if (from == null || !from.isFile()
                        || from.length() != Long.parseLong(parts[1])) {
                    throw new OriginalRequired(source.substring(5));
                }
                original = from;
            } else if (!source.startsWith("apk:")) {
                throw new IOException("invalid image source");
            }
            // Data goes to "<name>.part" and is renamed only after it is verified, so the final
            // name never holds a partial or wrong file.
            try (InputStream stream = original != null
                    ? new FileInputStream(original)
                    : context.getAssets().open(source.substring(4));
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = stream.read(buffer)) > 0;) {
                    out.write(buffer, 0, count);
                }
            }
            if (!matches(part, parts)) {
                part.delete();
                if (original != null) {
                    throw new OriginalRequired(source.substring(5));
                }
                throw new IOException("invalid image: " + name);
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
            copied++;
        }
        try (FileOutputStream out = new FileOutputStream(stamp)) {
            out.write(index.getBytes(StandardCharsets.UTF_8));
        }
        Log.i("TheVoid", "images: " + copied + " copied from the APK to " + dir);
    }

    /**
     * The size is checked before hashing the whole file in memory; the 64 lowercase hex characters
     * must equal the third field exactly.
     */
    private static boolean matches(File file, String[] parts) throws IOException {
        if (!file.isFile() || file.length() != Long.parseLong(parts[1])) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(readFile(file));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString().equals(parts[2]);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] read(Context context, String path) throws IOException {
        try (InputStream stream = context.getAssets().open(path)) {
            return drain(stream);
        }
    }

    private static byte[] readFile(File file) throws IOException {
        try (InputStream stream = new FileInputStream(file)) {
            return drain(stream);
        }
    }

    /**
     * Reads to end of stream; the caller owns and closes the stream.
     */
    private static byte[] drain(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int count; (count = stream.read(buffer)) > 0;) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
