/*
 * Installs replacement scripts from the app's assets into userdata/overrides, but only where the
 * game's original script still hashes to the value the index expects. The index JSON is read once,
 * and each source is hashed either as a loose file under game/data or as an entry inside an LP2C
 * .vfs archive, whose directory is parsed once per archive. Each matching item for the current UI
 * language is then written out. Override files for index paths that did not qualify are deleted,
 * and the returned set names the active paths.
 */
package org.evnerix.port;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Applies optional script replacements listed in the bundled overrides index. */
final class ScriptOverrides {
	private ScriptOverrides() {
	}

	/** Returns override paths active for this release. */
	static Set<String> install(Context context, File game, File userdata) {
		Set<String> active = new HashSet<>();
		File overrideRoot = new File(userdata, "overrides");
		// Any failure ends the whole pass, from a missing asset to a malformed index or an
		// unreadable archive. The warning is logged and the paths activated so far are returned,
		// without the stale-file cleanup.
		try {
			JSONArray index = new JSONArray(new String(
					asset(context, "overrides/index.json"), "UTF-8"));
			// Caches each parsed archive directory by lowercased archive name, so an archive
			// shared by many sources is parsed once; a missing archive is cached as an empty map.
			Map<String, Map<String, long[]>> vfsDirs = new HashMap<>();
			Map<String, String> sourceHashes = new HashMap<>();
			Set<String> installed = new HashSet<>();
			Set<String> sources = new HashSet<>();
			Set<String> untagged = new HashSet<>();
			for (int i = 0; i < index.length(); i++) {
				JSONObject item = index.getJSONObject(i);
				installed.add(item.getString("path"));
				sources.add(item.optString("source", item.getString("path")));
				// Records hash+path for items tagged with the current UI language so that the
				// untagged item for the same original is skipped later. For example, with
				// portLanguage "de", an untagged item and a "de" item on the same path and hash
				// leave only the "de" one installing. An empty portLanguage records nothing.
				if (Settings.portLanguage.equals(item.optString("ui_language", ""))
						&& !Settings.portLanguage.isEmpty()) {
					untagged.add(item.getString("original_sha256")
							+ item.getString("path"));
				}
			}
			for (String source : sources) {
				// A source without a backslash can only be a loose file under game/data. A source
				// starting with a backslash gets no hash, so its items never install.
				int split = source.indexOf('\\');
				if (split < 0) {
					File loose = file(new File(game, "data"), source);
					if (loose.isFile()) {
						sourceHashes.put(source, sha256(readAll(loose)));
					}
					continue;
				}
				if (split == 0) {
					continue;
				}
				// A loose file wins over the archive copy when both exist.
				File loose = file(new File(game, "data"), source);
				if (loose.isFile()) {
					sourceHashes.put(source, sha256(readAll(loose)));
					continue;
				}
				String vfs = source.substring(0, split).toLowerCase(Locale.ROOT);
				File archive = file(new File(game, "data"), vfs + ".vfs");
				Map<String, long[]> dir = vfsDirs.get(vfs);
				if (dir == null) {
					dir = archive.isFile()
							? directory(archive, vfs)
							: new HashMap<String, long[]>();
					vfsDirs.put(vfs, dir);
				}
				// entry[0] is the offset and entry[1] the length; a missing entry leaves the
				// source unhashed.
				long[] entry = entry(dir, vfs + source.substring(split));
				if (entry != null) {
					sourceHashes.put(source, sha256(read(archive, entry[0],
							(int) entry[1])));
				}
			}
			for (int i = 0; i < index.length(); i++) {
				JSONObject item = index.getJSONObject(i);
				String path = item.getString("path");
				String original = sourceHashes.get(
						item.optString("source", path));
				// A source that could not be hashed maps to null, so its items fail this check and
				// stay inactive.
				if (!item.getString("original_sha256").equals(original)) {
					continue;
				}
				String language = item.optString("ui_language", "");
				if (language.isEmpty() && untagged.contains(item.getString(
						"original_sha256") + path)) {
					continue;
				}
				// Tagged items install only for a matching, non-empty portLanguage.
				if (!language.isEmpty() && !language.equals(Settings.portLanguage)) {
					continue;
				}
				File out = new File(overrideRoot, path.replace('\\', '/'));
				byte[] replacement = asset(context, "overrides/"
						+ item.getString("file"));
				// Rewrites only when the installed copy is missing or its content hash differs
				// from the asset's.
				if (!out.isFile() || !sha256(readAll(out)).equals(
						sha256(replacement))) {
					out.getParentFile().mkdirs();
					try (FileOutputStream stream = new FileOutputStream(out)) {
						stream.write(replacement);
					}
				}
				active.add(path);
			}
			// Index paths that did not qualify on this run lose any file installed earlier.
			for (String path : installed) {
				File out = new File(overrideRoot, path.replace('\\', '/'));
				if (!active.contains(path) && out.exists()) {
					out.delete();
				}
			}
		} catch (Exception failure) {
			Log.w("TheVoid", "script overrides: " + failure);
		}
		Log.i("TheVoid", "script overrides for this release: " + active);
		return active;
	}

	/**
	 * Resolves each component of a backslash- or slash-separated path against the real directory
	 * listing, ignoring case. A component with no match, or one under an unlistable directory, is
	 * kept as written, so the result may name a file that does not exist.
	 */
	static File file(File dir, String path) {
		for (String name : path.replace('\\', '/').split("/")) {
			String[] items = dir.list();
			if (items != null) {
				for (String item : items) {
					if (item.equalsIgnoreCase(name)) {
						name = item;
						break;
					}
				}
			}
			dir = new File(dir, name);
		}
		return dir;
	}

	/** Exact then DOS-style case-insensitive entry lookup. */
	static long[] entry(Map<String, long[]> dir, String path) {
		long[] value = dir.get(path);
		if (value != null) {
			return value;
		}
		// The fallback is a linear scan that returns the first case-insensitive hit in HashMap
		// order.
		for (Map.Entry<String, long[]> item : dir.entrySet()) {
			if (item.getKey().equalsIgnoreCase(path)) {
				return item.getValue();
			}
		}
		return null;
	}

	/** Reads the LP2C directory tree; at each depth, files precede subdirectories. */
	static Map<String, long[]> directory(File archive, String vfs)
			throws IOException {
		Map<String, long[]> out = new HashMap<>();
		try (RandomAccessFile stream = new RandomAccessFile(archive, "r")) {
			byte[] tag = new byte[4];
			stream.readFully(tag);
			if (!new String(tag, "ISO-8859-1").equals("LP2C")) {
				throw new IOException(archive + ": not LP2C");
			}
			// Arguments are evaluated left to right, so the first int is the root's directory
			// count and the second its file count.
			level(stream, vfs, readLeInt(stream), readLeInt(stream), out, 0);
		}
		return out;
	}

	private static void level(RandomAccessFile stream, String base, int dirs,
			int files, Map<String, long[]> out, int depth) throws IOException {
		// Bounds recursion so a corrupt nesting of counts cannot exhaust the stack.
		if (depth > 32) {
			throw new IOException("too deep");
		}
		for (int i = 0; i < files; i++) {
			String name = readName(stream);
			// Each file record is a length-prefixed name and six little-endian ints. Only the
			// first, kept as the length, and the third, kept as the offset, are used, and both are
			// widened as unsigned.
			int[] values = new int[6];
			for (int j = 0; j < values.length; j++) {
				values[j] = readLeInt(stream);
			}
			out.put(base + "\\" + name, new long[] {
					values[2] & 0xffffffffL, values[0] & 0xffffffffL
			});
		}
		for (int i = 0; i < dirs; i++) {
			String name = readName(stream);
			level(stream, base + "\\" + name, readLeInt(stream), readLeInt(stream),
					out, depth + 1);
		}
	}

	private static String readName(RandomAccessFile stream) throws IOException {
		// A name is one length byte (0 to 255) followed by that many Latin-1 bytes.
		byte[] bytes = new byte[stream.readUnsignedByte()];
		stream.readFully(bytes);
		return new String(bytes, "ISO-8859-1");
	}

	private static int readLeInt(RandomAccessFile stream) throws IOException {
		// Little-endian: bytes 10 00 00 00 give 16, and a top byte of 80 or more yields a negative
		// int.
		return stream.readUnsignedByte() | stream.readUnsignedByte() << 8
				| stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 24;
	}

	private static byte[] read(File file, long offset, int length)
			throws IOException {
		try (RandomAccessFile stream = new RandomAccessFile(file, "r")) {
			byte[] out = new byte[length];
			stream.seek(offset);
			stream.readFully(out);
			return out;
		}
	}

	private static byte[] readAll(File file) throws IOException {
		// The length is cast to int, so whole-file reads assume files below 2 GiB.
		return read(file, 0, (int) file.length());
	}

	private static byte[] asset(Context context, String name) throws IOException {
		try (InputStream stream = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[65536];
			for (int read; (read = stream.read(buffer)) > 0; ) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
	}

	/**
	 * Produces lowercase hex, two digits per byte. Because comparisons with original_sha256 are
	 * case-sensitive, the index must use lowercase too.
	 */
	static String sha256(byte[] value) throws Exception {
		StringBuilder out = new StringBuilder();
		for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) {
			out.append(String.format(Locale.ROOT, "%02x", item));
		}
		return out.toString();
	}
}
