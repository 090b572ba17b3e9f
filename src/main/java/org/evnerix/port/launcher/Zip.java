package org.evnerix.port.launcher;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** A ZIP archive: its catalogue, and readers of the stored, DEFLATE and Deflate64 entries. */
public final class Zip implements Closeable {

  /** The code of a stored entry. */
  static final int STORED = 0;
  /** The code of a DEFLATE entry. */
  static final int DEFLATE = 8;
  /** The code of an Enhanced DEFLATE (Deflate64) entry. */
  static final int DEFLATE64 = 9;

  /** The DOS code page 437, or Latin-1 where the runtime lacks it. */
  private static final Charset DOS = dosCharset();

  /** The central directory, in the order of the records. */
  public final List<Entry> entries;

  private final FileChannel channel;
  private final long length;

  public Zip(FileChannel channel) throws IOException {
    this.channel = channel;
    length = channel.size();
    entries = directory();
  }

  @Override public void close() throws IOException {
    channel.close();
  }

  /** The size of the archive file in bytes, taken when it was opened. */
  public long length() {
    return length;
  }

  /** Reads {@code length} bytes at {@code at} into a little-endian buffer. */
  ByteBuffer read(long at, int length) throws IOException {
    // Every read is bounded by the size taken when the archive was opened.
    if (at < 0 || length < 0 || at + length > this.length) {
      throw notZip();
    }
    ByteBuffer data =
        ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    while (data.hasRemaining()) {
      // A positional read may return fewer bytes than asked, so it repeats until the buffer is
      // full.
      if (channel.read(data, at + data.position()) < 0) {
        throw new EOFException();
      }
    }
    ((Buffer) data).flip();
    return data;
  }

  private static Failure notZip() {
    return new Failure(1, null);
  }

  /** Reads the central directory, found through the end record. */
  private List<Entry> directory() throws IOException {
    // The end record sits at the tail, followed by a comment of up to 64 KiB; the tail read
    // also covers the ZIP64 locator before it.
    if (length < 22) {
      throw notZip();
    }
    // The end record takes 22 bytes, the locator 20 and the comment at most 0xFFFF. A file shorter
    // than that is read whole.
    int tail = (int) Math.min(length, 22 + 20 + 0xFFFFL);
    long from = length - tail;
    ByteBuffer data = read(from, tail);
    // The signature of the end of central directory record.
    final int MAGIC_END = 0x06054b50;
    // The signature of the ZIP64 end of central directory locator.
    final int MAGIC_LOCATOR_64 = 0x07064b50;
    // Scan back for the last end record whose comment fits in the file.
    int end = -1;
    // The scan starts at the last place a 22-byte record fits and stops at the first match, which
    // is the last one in the file.
    for (int at = tail - 22; at >= 0 && end < 0; --at) {
      if (data.getInt(at) == MAGIC_END
          && at + 22 + (data.getShort(at + 20) & 0xFFFF) <= tail) {
        end = at;
      }
    }
    if (end < 0) {
      throw notZip();
    }
    long records = data.getShort(end + 10) & 0xFFFF;
    long directoryBytes = data.getInt(end + 12) & 0xFFFFFFFFL;
    long directoryStart = data.getInt(end + 16) & 0xFFFFFFFFL;
    // The number of this disk and of the disk where the central directory starts: split
    // archives are refused.
    int diskNumber = data.getShort(end + 4) & 0xFFFF;
    int centralDisk = data.getShort(end + 6) & 0xFFFF;
    long endRecord = from + end;
    // A ZIP64 locator right before the end record leads to the ZIP64 end record, which holds
    // the 64-bit counts and offsets.
    if (end >= 20 && data.getInt(end - 20) == MAGIC_LOCATOR_64) {
      // This is the locator's total number of disks.
      if (data.getInt(end - 4) > 1) {
        throw new Failure(2, null);
      }
      // The ZIP64 end record is looked for just before the locator; failing that, the offset
      // recorded in the locator is taken.
      endRecord = endRecord - 20 - 56;
      // A negative position is tested first, because read would refuse it as not a ZIP.
      if (endRecord < 0 || read(endRecord, 4).getInt(0) != 0x06064b50) {
        // The locator's offset is the recorded one, not shifted by any leading bytes.
        endRecord = data.getLong(end - 12);
      }
      ByteBuffer record = read(endRecord, 56);
      if (record.getInt(0) != 0x06064b50) {
        throw notZip();
      }
      diskNumber = record.getInt(16);
      centralDisk = record.getInt(20);
      records = record.getLong(32);
      directoryBytes = record.getLong(40);
      directoryStart = record.getLong(48);
    }
    if (diskNumber != 0 || centralDisk != 0) {
      throw new Failure(2, null);
    }
    // Bytes before the archive proper (a self-extractor stub, say) shift all recorded offsets.
    long expectedEnd = directoryStart + directoryBytes;
    // The count of bytes placed before the archive proper. For example, a directory recorded at
    // 5000 with 200 bytes, whose end record actually sits at 6200, gives 1000, so the directory is
    // read at 6000.
    long prefix = endRecord - expectedEnd;
    // A central record takes at least 46 bytes, so more records than that would not fit. The 64
    // MiB cap keeps the int casts of the size and of the record count in range.
    if (prefix < 0 || directoryBytes > (64 << 20) || records > directoryBytes / 46) {
      throw notZip();
    }
    long directoryAt = directoryStart + prefix;
    // The cast is within range because of the 64 MiB cap.
    ByteBuffer directory = read(directoryAt, (int) directoryBytes);
    List<Entry> entries = new ArrayList<>((int) records);
    // The signature of a file header in the central directory.
    final int MAGIC_CENTRAL = 0x02014b50;
    int at = 0;
    for (long i = 0; i < records; ++i) {
      // Each record must fit its fixed 46 bytes and start with the central signature.
      if (at + 46 > directory.limit() || directory.getInt(at) != MAGIC_CENTRAL) {
        throw notZip();
      }
      int flags = directory.getShort(at + 8) & 0xFFFF;
      int method = directory.getShort(at + 10) & 0xFFFF;
      long crc = directory.getInt(at + 16) & 0xFFFFFFFFL;
      long packedSize = directory.getInt(at + 20) & 0xFFFFFFFFL;
      long size = directory.getInt(at + 24) & 0xFFFFFFFFL;
      int nameLength = directory.getShort(at + 28) & 0xFFFF;
      int extraLength = directory.getShort(at + 30) & 0xFFFF;
      int commentLength = directory.getShort(at + 32) & 0xFFFF;
      long disk = directory.getShort(at + 34) & 0xFFFF;
      long header = directory.getInt(at + 42) & 0xFFFFFFFFL;
      // The next record of the central directory.
      int next = at + 46 + nameLength + extraLength + commentLength;
      if (next > directory.limit()) {
        throw notZip();
      }
      // The raw name is kept to check the Unicode name field against it.
      byte[] nameBytes = new byte[nameLength];
      ((Buffer) directory).position(at + 46);
      directory.get(nameBytes);
      String name = null;
      // The extra fields: ZIP64 values and the Unicode name.
      for (int field = at + 46 + nameLength, fieldEnd = field + extraLength;
          field + 4 <= fieldEnd;) {
        int id = directory.getShort(field) & 0xFFFF;
        int valueLength = directory.getShort(field + 2) & 0xFFFF;
        int value = field + 4;
        int valueEnd = value + valueLength;
        if (valueEnd > fieldEnd) {
          break;
        }
        // ZIP64 values appear only for fields saturated in the fixed record, always in the order
        // size, packed size, header offset, disk. A missing value leaves the field saturated.
        if (id == 1) {
          if (size == 0xFFFFFFFFL && value + 8 <= valueEnd) {
            size = directory.getLong(value);
            value += 8;
          }
          if (packedSize == 0xFFFFFFFFL && value + 8 <= valueEnd) {
            packedSize = directory.getLong(value);
            value += 8;
          }
          if (header == 0xFFFFFFFFL && value + 8 <= valueEnd) {
            header = directory.getLong(value);
            value += 8;
          }
          if (disk == 0xFFFF && value + 4 <= valueEnd) {
            disk = directory.getInt(value) & 0xFFFFFFFFL;
          }
        } else if (id == 0x7075 && valueLength > 5 && directory.get(value) == 1) {
          // The Unicode name field (0x7075): its UTF-8 name is taken only while its CRC32 of
          // the raw name still matches.
          CRC32 nameCrc = new CRC32();
          nameCrc.update(nameBytes);
          if ((directory.getInt(value + 1) & 0xFFFFFFFFL) == nameCrc.getValue()) {
            byte[] unicode = new byte[valueLength - 5];
            ((Buffer) directory).position(value + 5);
            directory.get(unicode);
            name = new String(unicode, StandardCharsets.UTF_8);
          }
        }
        field = valueEnd;
      }
      if (disk != 0) {
        throw new Failure(2, null);
      }
      // A 64-bit value with its top bit set reads as negative.
      if (packedSize < 0 || size < 0 || header < 0) {
        throw notZip();
      }
      if (name == null) {
        // The byte at offset 5 is the host system of the "version made by" field.
        name = decode(
            nameBytes, (flags & 1 << 11) != 0, directory.get(at + 5) & 0xFF);
      }
      entries.add(new Entry(
          // some archivers write backslashes as separators
          name.replace('\\', '/'), method, flags, crc, packedSize, size, header + prefix));
      at = next;
    }
    return Collections.unmodifiableList(entries);
  }

  /**
   * A name below an archive root, normalised: empty and "." parts dropped, so "./a//b/" gives
   * "a/b". Null for a ".." part or a NUL character, which would lead out of the target folder.
   */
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

  /** The DOS code page 437, or Latin-1 where the runtime lacks it. */
  private static Charset dosCharset() {
    try {
      return Charset.forName("IBM437");
    } catch (RuntimeException absent) {
      return StandardCharsets.ISO_8859_1;
    }
  }

  /** Decodes a record name. {@code host} is the host system byte of the record's
  "version made by" field. */
  static String decode(byte[] name, boolean utf8, int host) {
    // The record's UTF-8 flag is set.
    if (utf8) {
      return new String(name, StandardCharsets.UTF_8);
    }
    // Names from DOS, NTFS and VFAT hosts are taken as CP866 when they fit it.
    String ru = cp866(name);
    // Hosts 0, 11 and 14 are MS-DOS, NTFS and VFAT. A pure ASCII name always passes cp866, and
    // reads the same either way.
    if (ru != null
        && (host == 0 || host == 11 || host == 14)) {
      return ru;
    }
    // A name that is valid UTF-8 is most likely meant as such.
    try {
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(name))
          .toString();
    } catch (CharacterCodingException notUtf8) {
      // With neither fitting, code page 437 maps every byte, so decoding never fails.
      return ru != null ? ru : new String(name, DOS);
    }
  }

  /** Decodes the name as CP866 letters, or null if a byte lies outside the letters covered. */
  static String cp866(byte[] name) {
    StringBuilder decoded = new StringBuilder(name.length);
    for (byte one : name) {
      int b = one & 0xFF;
      if (b < 0x80) {
        decoded.append((char) b);
      } else if (b <= 0xAF) {
        // 0x80..0xAF map to U+0410..U+043F; for example, 0x80 becomes U+0410.
        decoded.append((char) (0x0410 + b - 0x80));
      } else if (b >= 0xE0 && b <= 0xEF) {
        // 0xE0..0xEF map to U+0440..U+044F. The box drawing bytes 0xB0..0xDF are refused.
        decoded.append((char) (0x0440 + b - 0xE0));
      } else if (b >= 0xF0 && b <= 0xF7) {
        decoded.append("ЁёЄєЇїЎў".charAt(b - 0xF0));
      } else {
        return null;
      }
    }
    return decoded.toString();
  }

  /** The name of a compression method — the known one, or its code. */
  public static String methodName(int method) {
    switch (method) {
      case STORED:
        return "Stored";
      case DEFLATE:
        return "Deflate";
      case DEFLATE64:
        return "Deflate64";
      case 12:
        return "BZip2";
      case 14:
        return "LZMA";
      case 93:
        return "Zstandard";
      case 95:
        return "XZ";
      case 98:
        return "PPMd";
      case 99:
        return "AES";
      default:
        // An unknown code is shown as "#" and the number, for example "#20".
        return "#" + method;
    }
  }

  /** Whether entries of the method can be unpacked. */
  public static boolean supported(int method) {
    return method == STORED || method == DEFLATE || method == DEFLATE64;
  }

  /** Opens the record for reading its unpacked contents. */
  public InputStream open(Entry entry) throws IOException {
    // Bit 0 of the flags marks encryption.
    if (entry.encrypted()) {
      throw new Failure(6, entry.name);
    }
    if (!supported(entry.method)) {
      throw new Failure(5, methodName(entry.method));
    }
    InputStream data = new Range(dataStart(entry), entry.packedSize);
    if (entry.method == STORED) {
      // A stored entry's packed and unpacked lengths must agree, or the data is refused.
      if (entry.packedSize != entry.size) {
        throw new Failure(7, entry.name);
      }
      return data;
    }
    return entry.method == DEFLATE ? new Inflating(data) : new Deflate64(data, true);
  }

  /** Where the packed data of the record starts in the archive, right after its local header. */
  long dataStart(Entry entry) throws IOException {
    // The local header's name and extra lengths may differ from the central directory's, so
    // the data offset is taken from the local header.
    ByteBuffer local = read(entry.header, 30);
    // The signature of the local file header.
    final int MAGIC_LOCAL = 0x04034b50;
    if (local.getInt(0) != MAGIC_LOCAL) {
      throw new Failure(7, entry.name);
    }
    // The local header is 30 bytes, with the name length at 26 and the extra length at 28.
    long dataStart =
        entry.header + 30 + (local.getShort(26) & 0xFFFF) + (local.getShort(28) & 0xFFFF);
    if (dataStart + entry.packedSize > length) {
      // The packed data would run past the end of the archive.
      throw new Failure(7, entry.name);
    }
    return dataStart;
  }

  /** A record of the archive from the central directory. */
  public static final class Entry {
    /** The name of the record in the archive — with the delimiters of paths in the UNIX style. */
    public final String name;
    /** The method of the compression of the record (a field of the central directory). */
    public final int method;
    /** The general purpose flags of the record. */
    public final int flags;
    /** The CRC32 of the unpacked contents of the record. */
    public final long crc;
    /** The length of the contents of the record in the archive. */
    public final long packedSize;
    /** The length of the contents of the record after unpacking. */
    public final long size;
    /** The position in the archive of the local header of the record. */
    public final long header;

    Entry(String name, int method, int flags, long crc, long packedSize, long size, long header) {
      this.name = name;
      this.method = method;
      this.flags = flags;
      this.crc = crc;
      this.packedSize = packedSize;
      this.size = size;
      this.header = header;
    }

    /** Whether this record is a directory: ZIP tells so only by the name. */
    public boolean directory() {
      // Backslashes are already turned into slashes, so either separator counts.
      return name.endsWith("/");
    }

    /** Whether the record is encrypted. */
    public boolean encrypted() {
      return (flags & 1) != 0;
    }
  }

  /** A stream over a span of the archive file. */
  private final class Range extends InputStream {
    private long at;
    private final long end;

    Range(long at, long length) {
      this.at = at;
      end = at + length;
    }

    @Override public int read() throws IOException {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
      if (length == 0) {
        return 0;
      }
      if (at >= end) {
        return -1;
      }
      // Each read is capped at what is left of the span. A positional read leaves the channel's
      // own position unchanged.
      int got =
          channel.read(ByteBuffer.wrap(buffer, offset, (int) Math.min(length, end - at)), at);
      // Zero bytes read is returned as is, and the caller reads again.
      if (got < 0) {
        // The file ends before the span does.
        throw new EOFException();
      }
      at += got;
      return got;
    }
  }

  /** The unpacking stream of DEFLATE over the part of the archive. */
  private static final class Inflating extends InputStream {
    /**
     * Raw DEFLATE, without the zlib header and checksum, which ZIP does not store.
     */
    private final Inflater inflater = new Inflater(true);
    private final InputStream in;
    private final byte[] buffer = new byte[64 << 10];
    private boolean padded;

    Inflating(InputStream in) {
      this.in = in;
    }

    @Override public int read() throws IOException {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
      if (length == 0) {
        return 0;
      }
      try {
        for (;;) {
          int got = inflater.inflate(buffer, offset, length);
          // Zero output may only mean more input is wanted, so the loop checks why.
          if (got > 0) {
            return got;
          }
          if (inflater.finished()) {
            return -1;
          }
          if (inflater.needsDictionary()) {
            throw new IOException("a preset dictionary");
          }
          if (inflater.needsInput()) {
            int read = in.read(this.buffer, 0, this.buffer.length);
            if (read > 0) {
              inflater.setInput(this.buffer, 0, read);
            } else if (padded) {
              throw new EOFException("the packed data ends early");
            } else {
              // A raw inflater may need one byte past the data to finish; a single zero byte
              // is fed once, and a second shortage means the data is cut short.
              padded = true;
              inflater.setInput(new byte[1], 0, 1);
            }
          }
        }
      } catch (DataFormatException broken) {
        // Only the message of the format error is kept.
        throw new IOException(broken.getMessage());
      }
    }

    @Override public void close() {
      // The inflater's native memory is released here. The range stream is not closed, and the
      // channel closes with the archive.
      inflater.end();
    }
  }
}
