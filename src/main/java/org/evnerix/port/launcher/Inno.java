package org.evnerix.port.launcher;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.tukaani.xz.LZMA2InputStream;
import org.tukaani.xz.LZMAInputStream;

/**
 * Reads the installers GOG ships, Inno Setup setup programs with setup data version 5.5.7
 * (unicode), as far as they need: the loader's offset table, the setup header up to the file
 * entries, the file locations, and the chunks of file data, LZMA2 or LZMA compressed, inside the
 * .exe or in the -1.bin, -2.bin ... slices beside it, with the compiler's call-instruction filter
 * undone on executables. Only the files installed below {app} are kept.
 */
final class Inno {
    /** The offset table of an Inno Setup 5.1.5 or later loader starts with this id. */
    private static final byte[] TABLE = {'r', 'D', 'l', 'P', 't', 'S',
            (byte) 0xcd, (byte) 0xe6, (byte) 0xd7, '{', 0x0b, '*'};
    /** setup-0 starts with this id, padded to 64 bytes; other versions lay their records out differently. */
    private static final String DATA = "Inno Setup Setup Data (5.5.7) (u)";
    /** The table sits in the loader's resources, well before this many bytes. */
    private static final int LOADER = 4 << 20;
    /**
     * The setup header holds this many length-prefixed strings before the entry counts, and this
     * many bytes after them; the compression method is the byte at COMPRESSION of those.
     */
    private static final int STRINGS = 32;
    private static final int TAIL = 93;
    private static final int COMPRESSION = 74;
    /**
     * Strings and fixed bytes of the entries that come before the file entries, in their order:
     * languages, custom messages, permissions, types, components, tasks, dirs.
     */
    private static final int[][] BEFORE = {{10, 21}, {2, 4}, {1, 0}, {4, 30}, {5, 42}, {6, 26}, {7, 27}};
    /** A file entry: 10 strings, then the Windows version range, its location and the rest. */
    private static final int FILE_STRINGS = 10;
    private static final int FILE_FIXED = 43;
    /** A file location entry is this long; its flags are the last two bytes. */
    private static final int LOCATION = 74;
    private static final int CALL_OPTIMIZED = 1 << 4;
    private static final int ENCRYPTED = 1 << 6;
    private static final int COMPRESSED = 1 << 7;

    /** Reports extraction. wrote may throw, which stops the extraction. */
    interface Progress {
        default void started(Entry entry) throws IOException {
        }

        void wrote(int bytes) throws IOException;
    }

    /** A file installed below {app}: its path there, "/"-separated, and its size. */
    static final class Entry {
        final String path;
        final long size;
        private final Location data;

        private Entry(String path, Location data) {
            this.path = path;
            this.size = data.size;
            this.data = data;
        }
    }

    /** Where a file's data lies: the chunk (its first slice and offset) and the place in it. */
    private static final class Location {
        int firstSlice;
        int lastSlice;
        long start;
        long offset;
        long size;
        byte[] sha1;
        int flags;
    }

    private static final Comparator<Location> ORDER = Comparator.<Location>comparingInt(l -> l.firstSlice)
            .thenComparingLong(l -> l.start).thenComparingLong(l -> l.offset);

    final File setup;
    final List<Entry> files;
    /** The size of all files, what the installer installs. */
    final long bytes;
    /** Where the chunks begin in the .exe, or 0 when they are in slices. */
    private final long dataOffset;
    /** 3 is LZMA, 4 LZMA2. */
    private final int compression;

    private Inno(File setup, List<Entry> files, long dataOffset, int compression) {
        this.setup = setup;
        this.files = files;
        this.dataOffset = dataOffset;
        this.compression = compression;
        long sum = 0;
        for (Entry entry : files) {
            sum += entry.size;
        }
        this.bytes = sum;
    }

    static Inno read(File setup) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(setup, "r")) {
            byte[] loader = new byte[(int) Math.min(file.length(), LOADER)];
            file.readFully(loader);
            int table = indexOf(loader, TABLE);
            if (table < 0 || table + 40 > loader.length) {
                throw new IOException(setup.getName() + ": no Inno Setup installer");
            }
            long offset0 = int32(loader, table + 32) & 0xffffffffL;
            long offset1 = int32(loader, table + 36) & 0xffffffffL;

            byte[] id = new byte[64];
            file.seek(offset0);
            file.readFully(id);
            if (!new String(id, StandardCharsets.ISO_8859_1).startsWith(DATA + "\0")) {
                throw new IOException(setup.getName() + ": not Inno Setup data 5.5.7 (u)");
            }
            DataInputStream header = new DataInputStream(block(file));
            for (int i = 0; i < STRINGS; i++) {
                string(header);
            }
            int[] counts = new int[16];
            for (int i = 0; i < counts.length; i++) {
                counts[i] = int32(header);
            }
            byte[] tail = new byte[TAIL];
            header.readFully(tail);
            for (int kind = 0; kind < BEFORE.length; kind++) {
                for (int i = 0; i < counts[kind]; i++) {
                    for (int s = 0; s < BEFORE[kind][0]; s++) {
                        string(header);
                    }
                    header.readFully(new byte[BEFORE[kind][1]]);
                }
            }
            String[] names = new String[counts[7]];
            int[] where = new int[counts[7]];
            for (int i = 0; i < names.length; i++) {
                String[] strings = new String[FILE_STRINGS];
                for (int s = 0; s < strings.length; s++) {
                    strings[s] = string(header);
                }
                byte[] fixed = new byte[FILE_FIXED];
                header.readFully(fixed);
                names[i] = strings[1];
                where[i] = int32(fixed, 20);
            }

            // The file locations are the second block, which follows the first.
            DataInputStream data = new DataInputStream(block(file));
            Location[] locations = new Location[counts[8]];
            for (int i = 0; i < locations.length; i++) {
                byte[] raw = new byte[LOCATION];
                data.readFully(raw);
                Location l = locations[i] = new Location();
                l.firstSlice = int32(raw, 0);
                l.lastSlice = int32(raw, 4);
                l.start = int32(raw, 8) & 0xffffffffL;
                l.offset = int64(raw, 12);
                l.size = int64(raw, 20);
                l.sha1 = Arrays.copyOfRange(raw, 36, 56);
                l.flags = (raw[72] & 0xff) | (raw[73] & 0xff) << 8;
            }

            List<Entry> files = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                // The uninstaller has no location; files for other folders than {app} are left out.
                if (where[i] < 0 || !names[i].regionMatches(true, 0, "{app}\\", 0, 6)) {
                    continue;
                }
                String path = names[i].substring(6).replace('\\', '/');
                if (path.isEmpty() || ("/" + path + "/").contains("/../")) {
                    throw new IOException(names[i]);
                }
                Location l = locations[where[i]];
                if ((l.flags & ENCRYPTED) != 0
                        || (l.flags & COMPRESSED) != 0 && tail[COMPRESSION] != 3 && tail[COMPRESSION] != 4) {
                    throw new IOException(path + ": unsupported data");
                }
                files.add(new Entry(path, l));
            }
            return new Inno(setup, Collections.unmodifiableList(files), offset1, tail[COMPRESSION]);
        }
    }

    /**
     * Writes the entries below target, replacing files that are there. Entries that share their
     * data are written together, and the data is read in the order of its chunks.
     */
    void extract(List<Entry> entries, File target, Progress progress) throws IOException {
        Map<Location, List<Entry>> byData = new TreeMap<>(ORDER);
        for (Entry entry : entries) {
            byData.computeIfAbsent(entry.data, l -> new ArrayList<>()).add(entry);
        }
        byte[] buffer = new byte[1 << 16];
        InputStream chunk = null;
        Location open = null;
        long at = 0;
        try {
            for (Map.Entry<Location, List<Entry>> item : byData.entrySet()) {
                Location l = item.getKey();
                if (open == null || open.firstSlice != l.firstSlice || open.start != l.start) {
                    if (chunk != null) {
                        chunk.close();
                    }
                    chunk = chunk(l);
                    at = 0;
                }
                open = l;
                Entry first = item.getValue().get(0);
                // Data of files that are not wanted is read past.
                for (long skip = l.offset - at; skip > 0; ) {
                    skip -= read(chunk, buffer, (int) Math.min(skip, buffer.length), first);
                }
                progress.started(first);
                MessageDigest sha1 = sha1();
                File file = new File(target, first.path);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (long left = l.size; left > 0; ) {
                        int n = read(chunk, buffer, (int) Math.min(left, buffer.length), first);
                        if ((l.flags & CALL_OPTIMIZED) != 0) {
                            uncall(buffer, n, l.size - left);
                        }
                        out.write(buffer, 0, n);
                        sha1.update(buffer, 0, n);
                        left -= n;
                        progress.wrote(n);
                    }
                }
                at = l.offset + l.size;
                if (!MessageDigest.isEqual(sha1.digest(), l.sha1)) {
                    throw new IOException(first.path + ": damaged");
                }
                for (Entry copy : item.getValue().subList(1, item.getValue().size())) {
                    File other = new File(target, copy.path);
                    other.getParentFile().mkdirs();
                    Files.copy(file.toPath(), other.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } finally {
            if (chunk != null) {
                chunk.close();
            }
        }
    }

    /**
     * The chunk's data, uncompressed. A chunk starts with "zlb" and 0x1a. In slices, each slice
     * starts with a 12-byte header, and a chunk may go on into the next slices.
     */
    private InputStream chunk(Location l) throws IOException {
        Vector<InputStream> parts = new Vector<>();
        if (dataOffset != 0) {
            parts.add(from(setup, dataOffset + l.start));
        } else {
            String base = setup.getName().replaceFirst("(?i)\\.exe$", "");
            for (int slice = l.firstSlice; slice <= l.lastSlice; slice++) {
                File file = new File(setup.getParentFile(), base + "-" + (slice + 1) + ".bin");
                parts.add(from(file, slice == l.firstSlice ? l.start : 12));
            }
        }
        InputStream in = new BufferedInputStream(new SequenceInputStream(parts.elements()), 1 << 16);
        byte[] magic = new byte[4];
        new DataInputStream(in).readFully(magic);
        if (!Arrays.equals(magic, new byte[] {'z', 'l', 'b', 0x1a})) {
            in.close();
            throw new IOException(setup.getName() + ": no chunk at " + l.start);
        }
        if ((l.flags & COMPRESSED) == 0) {
            return in;
        }
        return compression == 4 ? new LZMA2InputStream(in, lzma2Dictionary(in.read())) : lzma(in);
    }

    private static InputStream from(File file, long position) throws IOException {
        FileInputStream in = new FileInputStream(file);
        in.getChannel().position(position);
        return in;
    }

    /**
     * A block of setup-0: a CRC, its stored size and whether it is compressed, then the data in
     * pieces of up to 4096 bytes, each after its own CRC. Compressed blocks are LZMA. The file is
     * left at the end of the block.
     */
    private static InputStream block(RandomAccessFile file) throws IOException {
        file.skipBytes(4);
        int stored = Integer.reverseBytes(file.readInt());
        boolean compressed = file.readByte() != 0;
        ByteArrayOutputStream data = new ByteArrayOutputStream(stored);
        byte[] piece = new byte[4096];
        for (int left = stored; left > 0; ) {
            int n = Math.min(4096, left - 4);
            file.skipBytes(4);
            file.readFully(piece, 0, n);
            data.write(piece, 0, n);
            left -= n + 4;
        }
        InputStream in = new ByteArrayInputStream(data.toByteArray());
        return compressed ? lzma(in) : in;
    }

    /** LZMA with its 5 bytes of properties first and no size; the readers stop before its end. */
    private static InputStream lzma(InputStream in) throws IOException {
        byte[] properties = new byte[5];
        new DataInputStream(in).readFully(properties);
        return new LZMAInputStream(in, -1, properties[0], int32(properties, 1));
    }

    /** An LZMA2 dictionary size from its one-byte form. */
    private static int lzma2Dictionary(int b) throws IOException {
        if (b < 0 || b > 39) {
            throw new IOException("LZMA2 dictionary " + b);
        }
        return (2 | (b & 1)) << (b / 2 + 11);
    }

    /**
     * Undoes the call-instruction filter on a block of a file's data that starts at position at.
     * The compiler filters each 64 KiB block, the buffer's size, by itself: in an E8 or E9 (x86
     * call or jmp) with 4 bytes after it in the block and a high address byte of 0 or 0xff, the
     * low 3 bytes of the address were made relative to the file's start instead of to the next
     * instruction, and the high byte was flipped where the address's bit 23 is set.
     */
    private static void uncall(byte[] b, int length, long at) {
        for (int i = 0; i < length - 4; i++) {
            if (b[i] == (byte) 0xe8 || b[i] == (byte) 0xe9) {
                if (b[i + 4] == 0 || b[i + 4] == -1) {
                    int address = int32(b, i + 1) - (int) (at + i + 5);
                    b[i + 1] = (byte) address;
                    b[i + 2] = (byte) (address >> 8);
                    b[i + 3] = (byte) (address >> 16);
                    if ((address & 0x800000) != 0) {
                        b[i + 4] = (byte) ~b[i + 4];
                    }
                }
                i += 4;
            }
        }
    }

    /** Reads length bytes, all of them, so that a block of the call filter is whole. */
    private static int read(InputStream in, byte[] buffer, int length, Entry entry) throws IOException {
        for (int n = 0; n < length; ) {
            int got = in.read(buffer, n, length - n);
            if (got < 0) {
                throw new EOFException(entry.path);
            }
            n += got;
        }
        return length;
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A string of the setup data: its length in bytes, then UTF-16LE text. */
    private static String string(DataInputStream in) throws IOException {
        byte[] bytes = new byte[int32(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    private static int int32(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static int int32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static long int64(byte[] b, int at) {
        return (int32(b, at) & 0xffffffffL) | (long) int32(b, at + 4) << 32;
    }

    private static int indexOf(byte[] data, byte[] wanted) {
        outer:
        for (int i = 0; i + wanted.length <= data.length; i++) {
            for (int j = 0; j < wanted.length; j++) {
                if (data[i + j] != wanted[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
