/*
 * Loads a native library from the first place it is found: a copy in the app's files directory, an
 * XZ-packed asset listed in assets/native/index.txt, or the APK's native library directory. A
 * packed asset is unpacked into files/native and reused while the cached file's size matches the
 * index and its .sha256 marker holds the index's string. Otherwise the asset is unpacked again
 * through the voidxz library into a .part file, which is renamed into place before the marker is
 * written. While an unpack runs, the two volatile fields let progress() report bytes done against
 * the expected size.
 */
package org.evnerix.port;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Unpacks checksummed native libraries stored under assets/native.
 */
final class NativeLibrary {
    /**
     * Set after voidxz is loaded, so nativeUnpacked is only reached once its native side exists.
     */
    private static volatile boolean unpackerLoaded;

    /**
     * Expected size of the running unpack, or 0 when none is running; a finally block clears it
     * even when nativeUnpack throws.
     */
    private static volatile long unpackTotal;

    private NativeLibrary() {
    }

    /**
     * Reports XZ unpacking progress or returns null when no unpack is active.
     */
    static long[] progress() {
        // Reads the volatile once, so the check and the returned total use the same value.
        long total = unpackTotal;
        // Bytes done are clamped to the total; for example, a total of 5000 with 5100 reported
        // gives {5000, 5000}.
        return total > 0 && unpackerLoaded
                ? new long[] {
                        Math.min(total, nativeUnpacked()), total }
                : null;
    }

    /**
     * Checks for a copied library, a packaged library, or a packed asset.
     */
    static boolean available(Context context, String library) {
        // Checks the same three places that load() tries, and in the same order.
        String name = "lib" + library + ".so";

        return new File(context.getFilesDir(), name).isFile()
                || new File(context.getApplicationInfo().nativeLibraryDir, name)
                        .isFile()
                || entry(context.getAssets(), name) != null;
    }

    /**
     * Loads a native library, unpacking and verifying a cached copy of its
     * packed asset on demand.
     *
     * <p>When no packed asset exists, the lib<name>.so from the APK's native
     * library directory is loaded directly.
     */
    static void load(Context context, String library)
            throws IOException {
        String name = "lib" + library + ".so";
        File installed = new File(context.getFilesDir(), name);

        // A copy placed in the files directory takes priority over anything packaged; loading
        // fails if it cannot be made read-only.
        if (installed.isFile()) {
            if (!installed.setReadOnly()) {
                throw new IOException("cannot protect "
                        + installed);
            }
            System.load(installed.getAbsolutePath());
            return;
        }

        // The index fields used below are the name, expected size, marker string, thread count and
        // comma-separated block sizes.
        String[] entry = entry(context.getAssets(), name);
        if (entry == null) {
            // Fall back to the packaged library under
            // applicationInfo.nativeLibraryDir.
            System.loadLibrary(library);
            return;
        }

        long expected = Long.parseLong(entry[1]);
        File directory = new File(context.getFilesDir(), "native");
        File cached = new File(directory, name);
        File marker = new File(directory, name + ".sha256");

        // Rebuilds when the cached length differs from the index or the marker text differs from
        // the index string; a missing cache file has length 0.
        if (cached.length() != expected
                || !entry[2].equals(GameActivity.Release.read(marker).trim())) {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot make " + directory);
            }
            // The old marker is removed first, so it can never vouch for a file that is replaced
            // or half-written.
            if (marker.exists() && !marker.delete()) {
                throw new IOException("cannot remove " + marker);
            }
            // Unpacking writes to a .part file, so the previous cached library stays untouched
            // until the new one is complete.
            File unpacked = new File(directory, name + ".part");
            if (unpacked.exists() && !unpacked.delete()) {
                throw new IOException("cannot remove " + unpacked);
            }
            if (!unpackerLoaded) {
                System.loadLibrary("voidxz");
                unpackerLoaded = true;
            }
            // For example, "65536,65536,12000" gives three block sizes; a non-numeric part throws
            // NumberFormatException.
            String[] parts = entry[4].split(",");
            int[] blockSizes = new int[parts.length];
            for (int i = 0; i < parts.length; ++i) {
                blockSizes[i] = Integer.parseInt(parts[i]);
            }
            long start = SystemClock.elapsedRealtime();
            long result;

            // Setting the total before the native call lets progress() report while the call runs.
            unpackTotal = expected;
            try {
                result = nativeUnpack(context.getAssets(),
                        "native/" + name + ".xz",
                        unpacked.getAbsolutePath(), expected,
                        Integer.parseInt(entry[3]), blockSizes);
            } finally {
                unpackTotal = 0L;
            }
            // The native result is compared with the expected size; any other value deletes the
            // partial file and fails the load.
            if (result != expected) {
                unpacked.delete();
                throw new IOException("unpacking " + name
                        + " failed (" + result + " of "
                        + expected + ")");
            }
            // The old cache is deleted before the rename, and a failure at either step aborts the
            // load.
            if ((cached.exists() && !cached.delete())
                    || !unpacked.renameTo(cached)) {
                throw new IOException("cannot replace " + cached);
            }
            // The marker is written and synced only after the library is in place, so a matching
            // marker follows a completed rename.
            try (FileOutputStream output = new FileOutputStream(marker)) {
                output.write((entry[2] + "\n")
                        .getBytes(StandardCharsets.US_ASCII));
                output.getFD().sync();
            }
            Log.i("TheVoid", "native: " + name
                    + " unpacked (" + expected + " bytes) in "
                    + (SystemClock.elapsedRealtime() - start)
                    + " ms");
        }
        // Fresh and reused caches are both made read-only before System.load.
        if (!cached.setReadOnly()) {
            throw new IOException("cannot protect " + cached);
        }
        System.load(cached.getAbsolutePath());
    }

    /**
     * Returns the index line for name, split on single spaces, only when it has exactly five
     * fields; a missing index or no match gives null. Trimming each line lets CRLF line endings
     * still match.
     */
    private static String[] entry(AssetManager assets, String name) {
        try (InputStream input = assets.open("native/index.txt")) {
            String[] lines = new String(readAll(input),
                    StandardCharsets.US_ASCII).split("\n");

            for (String line : lines) {
                String[] fields = line.trim().split(" ");
                if (fields.length == 5 && fields[0].equals(name)) {
                    return fields;
                }
            }
        } catch (IOException ignored) {
            // No packed libraries in this package.
        }
        return null;
    }

    private static byte[] readAll(InputStream input)
            throws IOException {
        ByteArrayOutputStream output =
                new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        while (true) {
            int count = input.read(buffer);
            // Reading stops at end of stream (-1); a count of 0 also ends it.
            if (count <= 0) {
                break;
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Its return value is compared with expected to decide whether the unpack succeeded.
     */
    private static native long nativeUnpack(AssetManager assets,
            String asset, String destination, long expected,
                int threads, int[] blockSizes);

    /**
     * Bytes written so far by the running unpack, read by progress().
     */
    private static native long nativeUnpacked();
}
