package org.evnerix.port.launcher;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Turnip driver the user installs from a driver ZIP in place of the built-in one. The ZIP holds
 * the driver library (a .so) and may hold meta.json, whose "libraryName" names the library among
 * several and whose "name" is the driver's title. The library goes into the private folder
 * "turnip" with a meta.json naming it, replacing the driver installed before.
 */
final class TurnipDriver {
    private TurnipDriver() {
    }

    /** The installed driver library, or null for the built-in driver. */
    static File chosen(Context context) {
        JSONObject meta = meta(context);
        File library = meta == null ? null : new File(folder(context), meta.optString("libraryName"));
        return library != null && library.isFile() ? library : null;
    }

    /** The installed driver's title, as install returned it. */
    static String title(Context context) {
        JSONObject meta = meta(context);
        return meta == null ? "" : meta.optString("name");
    }

    /**
     * Installs the driver from the ZIP given as a file, or else as a content URI, and returns its
     * title. A ZIP without a driver library is refused; the driver installed before is kept until
     * the new one is whole. Errors are thrown with a message for the user.
     */
    static String install(Context context, Uri uri, File file) throws IOException {
        File folder = folder(context);
        File fresh = new File(folder.getPath() + ".new");
        try (FileChannel channel = file != null ? new FileInputStream(file).getChannel() : open(context, uri);
                Zip zip = new Zip(channel)) {
            Zip.Entry metaEntry = null;
            for (Zip.Entry e : zip.entries) {
                if (!e.directory() && new File(e.name).getName().equals("meta.json")) {
                    metaEntry = e;
                }
            }
            JSONObject meta = metaEntry == null ? new JSONObject()
                    : new JSONObject(new String(read(zip, metaEntry, null), StandardCharsets.UTF_8));
            String wanted = meta.optString("libraryName");
            Zip.Entry library = null;
            for (Zip.Entry e : zip.entries) {
                String name = new File(e.name).getName();
                if (library == null && !e.directory() && name.endsWith(".so")
                        && (wanted.isEmpty() || name.equals(wanted))) {
                    library = e;
                }
            }
            if (library == null) {
                throw new IOException(Texts.t(context, 150));
            }
            String name = new File(library.name).getName();
            meta.put("libraryName", name);
            if (meta.optString("name").isEmpty()) {
                meta.put("name", name);
            }
            delete(fresh);
            if (!fresh.mkdirs()) {
                throw new IOException("cannot create " + fresh);
            }
            try (OutputStream out = new FileOutputStream(new File(fresh, name))) {
                read(zip, library, out);
            }
            try (OutputStream out = new FileOutputStream(new File(fresh, "meta.json"))) {
                out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            }
            delete(folder);
            if (!fresh.renameTo(folder)) {
                throw new IOException("cannot create " + folder);
            }
            return meta.optString("name");
        } catch (JSONException e) {
            throw new IOException("meta.json: " + e.getMessage(), e);
        } catch (Failure f) {
            throw new IOException(Texts.failure(context, f), f);
        } finally {
            delete(fresh);
        }
    }

    /** Removes the installed driver: the built-in one is used again. */
    static void reset(Context context) {
        delete(folder(context));
    }

    private static File folder(Context context) {
        return new File(context.getFilesDir(), "turnip");
    }

    private static JSONObject meta(Context context) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(folder(context), "meta.json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static FileChannel open(Context context, Uri uri) throws IOException {
        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        if (descriptor == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return new ParcelFileDescriptor.AutoCloseInputStream(descriptor).getChannel();
    }

    /**
     * Unpacks an entry into out, or returns it when out is null, checking its CRC: a damaged entry
     * is failure 7.
     */
    private static byte[] read(Zip zip, Zip.Entry entry, OutputStream out) throws IOException {
        CRC32 crc = new CRC32();
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        try (InputStream in = zip.open(entry)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                crc.update(buffer, 0, n);
                (out != null ? out : whole).write(buffer, 0, n);
            }
        }
        if (crc.getValue() != entry.crc) {
            throw new Failure(7, entry.name);
        }
        return whole.toByteArray();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
