package org.evnerix.port.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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
