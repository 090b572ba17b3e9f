/*
 * Copies an image file into the shared Pictures/The Void album on a separate thread named
 * "gallery", so the caller never waits for the copy. On Android 10 and later the copy goes through
 * a MediaStore entry that stays hidden until its bytes are written. Older versions write a plain
 * file into the public Pictures folder and then ask the media scanner to index it. The copy gets a
 * new timestamped name, and the extension and MIME type come from the source path's suffix. Any
 * failure is logged and never reaches the caller.
 */
package org.evnerix.port;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Copies game screenshots into the phone's gallery. */
final class Gallery {
    private Gallery() {}

    private static final String TAG = "TheVoid";

    /** Album folder under Pictures that holds the copied screenshots. */
    private static final String ALBUM = "The Void";

    /** Copies a screenshot into the phone's gallery on a background thread. */
    static void add(Context context, String shot) {
        // The thread keeps only the application context, not whatever context the caller passed
        // in.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            File file = new File(shot);
            String name = shot.toLowerCase(Locale.ROOT);
            // The suffix is tested in lower case, so "SHOT.JPG" gives ".jpg". Any other suffix,
            // including ".jpeg", falls back to ".png" and is labelled image/png.
            String ext = name.endsWith(".jpg") ? ".jpg" : name.endsWith(".bmp") ? ".bmp" : ".png";
            String type = ext.equals(".jpg") ? "image/jpeg"
                : ext.equals(".bmp") ? "image/bmp" : "image/png";
            // The timestamp has one-second resolution, so two calls within the same second produce
            // the same display name.
            String display = "TheVoid_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date())
                + ext;
            try {
                // RELATIVE_PATH and IS_PENDING exist only from Android 10, so older versions take
                // the direct file path below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = app.getContentResolver();
                    ContentValues meta = new ContentValues();
                    meta.put(MediaStore.Images.Media.DISPLAY_NAME, display);
                    meta.put(MediaStore.Images.Media.MIME_TYPE, type);
                    meta.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/" + ALBUM);
                    // While IS_PENDING is 1, other apps do not see the entry, so a half-written
                    // picture never appears in the gallery.
                    meta.put(MediaStore.Images.Media.IS_PENDING, 1);
                    Uri item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, meta);
                    // insert returns null when no entry could be created, and this is treated as
                    // an ordinary failure.
                    if (item == null) throw new IOException("no gallery entry");
                    try {
                        try (InputStream in = new FileInputStream(file);
                             OutputStream out = resolver.openOutputStream(item)) {
                            copy(in, out);
                        }
                    } catch (Exception failure) {
                        resolver.delete(item, null, null);
                        throw failure;
                    }
                    // Clear the pending flag so the picture becomes visible.
                    meta.clear();
                    meta.put(MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(item, meta, null, null);
                } else {
                    File dir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        ALBUM);
                    // Failing mkdirs is only an error when the folder still does not exist
                    // afterwards.
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no " + dir);
                    File copy = new File(dir, display);
                    try (InputStream in = new FileInputStream(file);
                         OutputStream out = new FileOutputStream(copy)) {
                        copy(in, out);
                    }
                    // No completion callback is needed.
                    MediaScannerConnection.scanFile(app, new String[] {copy.getPath()},
                        new String[] {type}, null);
                }
                Log.i(TAG, "picture: in the gallery as " + ALBUM + '/' + display);
            } catch (Exception e) {
                // Failure is only logged; the original file stays where it is.
                Log.w(TAG, "picture: not put in the gallery: " + e);
            }
        }, "gallery").start();
    }

    /**
     * Moves bytes through a 64 KiB buffer (65536 bytes) until read stops returning data. It
     * neither flushes nor closes the streams; the callers' try-with-resources blocks close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 << 10];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }
}
