package org.evnerix.port.launcher;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part used from its archive without unpacking it ("mounted"). Stored entries are read straight
 * from the archive; compressed ones are extracted once into a sidecar folder, the index's path
 * without ".zmi". The index is a UTF-8 JSON object that Launch hands to the game with the archive:
 * "version" 1, the archive's "length" and "fingerprint", and "files", each with its "path"
 * relative to the part's folder, "size" and "crc", and for a stored entry the "offset" of its
 * bytes in the archive; an entry without an offset lies in the sidecar under its path.
 */
final class StoredArchive {
    private StoredArchive() {}

    /** The files of a mounted part. */
    static final class Plan {
        final List<Item> items;

        Plan(List<Item> items) {
            this.items = Collections.unmodifiableList(items);
        }
    }

    static final class Item {
        /** The path relative to the part's folder, with '/' between names. */
        final String path;
        final Zip.Entry entry;
        /** Where a stored entry's bytes start in the archive; -1 for a compressed one. */
        final long offset;

        Item(String path, Zip.Entry entry, long offset) {
            this.path = path;
            this.entry = entry;
            this.offset = offset;
        }

        boolean stored() {
            return entry.method == Zip.STORED;
        }
    }

    /**
     * The file entries below root, checked as an unpack checks them: an unsafe name is failure 4,
     * an encrypted entry 6, an unsupported method 5. A part whose needed files are not all there
     * is failure 3.
     */
    static Plan plan(Zip zip, String root, List<String> needed) throws IOException {
        List<Item> items = new ArrayList<>();
        List<String> found = new ArrayList<>();
        for (Zip.Entry entry : zip.entries) {
            if (!entry.name.regionMatches(true, 0, root, 0, root.length()) || entry.directory()) {
                continue;
            }
            String path = Zip.relative(entry.name.substring(root.length()));
            if (path == null) {
                throw new Failure(4, entry.name);
            }
            if (entry.encrypted()) {
                throw new Failure(6, entry.name);
            }
            if (!Zip.supported(entry.method)) {
                throw new Failure(5, Zip.methodName(entry.method));
            }
            long offset = -1;
            if (entry.method == Zip.STORED) {
                // The index promises size bytes at the offset, so both lengths must agree.
                if (entry.packedSize != entry.size) {
                    throw new Failure(7, entry.name);
                }
                offset = zip.dataStart(entry);
            }
            items.add(new Item(path, entry, offset));
            found.add(path.toLowerCase(Locale.ROOT));
        }
        for (String path : needed) {
            if (!found.contains(path.toLowerCase(Locale.ROOT))) {
                throw new Failure(3, null);
            }
        }
        return new Plan(items);
    }

    /**
     * The CRC-32 of the archive's last 64 KiB, which hold its catalogue with the CRC of every
     * entry: with the length it tells a changed archive from the one indexed.
     */
    static long fingerprint(Zip zip) throws IOException {
        int tail = (int) Math.min(zip.length(), 64 << 10);
        ByteBuffer data = zip.read(zip.length() - tail, tail);
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    /**
     * The bytes of a file of a mounted part, its path as the index names it with case ignored:
     * from the archive (a path or a content URI) where it is stored, else from the sidecar.
     */
    static byte[] read(Context context, File index, String archive, String path)
            throws IOException, JSONException {
        JSONArray files = new JSONObject(new String(Files.readAllBytes(index.toPath()),
                StandardCharsets.UTF_8)).getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            if (!file.getString("path").equalsIgnoreCase(path)) {
                continue;
            }
            if (!file.has("offset")) {
                String sidecar = index.getPath().substring(0, index.getPath().length() - ".zmi".length());
                return Files.readAllBytes(new File(sidecar, file.getString("path")).toPath());
            }
            ByteBuffer data = ByteBuffer.allocate((int) file.getLong("size"));
            try (ParcelFileDescriptor descriptor = archive.startsWith("content:")
                    ? context.getContentResolver().openFileDescriptor(Uri.parse(archive), "r")
                    : ParcelFileDescriptor.open(new File(archive), ParcelFileDescriptor.MODE_READ_ONLY);
                    FileChannel channel = new FileInputStream(descriptor.getFileDescriptor()).getChannel()) {
                while (data.hasRemaining()
                        && channel.read(data, file.getLong("offset") + data.position()) > 0) {
                    // The channel reads on from where the last read ended.
                }
            }
            return data.array();
        }
        throw new FileNotFoundException(path);
    }

    /** Writes the index beside itself first and renames it into place, so it is whole or absent. */
    static void writeIndex(Plan plan, long archiveLength, long fingerprint, File index)
            throws IOException {
        try {
            JSONArray files = new JSONArray();
            for (Item item : plan.items) {
                JSONObject file = new JSONObject()
                        .put("path", item.path)
                        .put("size", item.entry.size)
                        .put("crc", item.entry.crc);
                if (item.stored()) {
                    file.put("offset", item.offset);
                }
                files.put(file);
            }
            JSONObject json = new JSONObject().put("version", 1).put("length", archiveLength)
                    .put("fingerprint", fingerprint).put("files", files);
            File temp = new File(index.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(index)) {
                temp.delete();
                throw new Failure(9, index.getPath());
            }
        } catch (JSONException e) {
            throw new Failure(10, e.getMessage());
        }
    }
}
