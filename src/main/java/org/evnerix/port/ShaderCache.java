/*
 * Copies three bundled asset sets into a destination folder: warmup recipes, an optional shader
 * pack and the shader cache entries with their aliases. Each set is checked against listed sizes
 * and SHA-256 hashes. The warmup and cache sets keep a marker file holding a versioned index hash
 * plus a hash of the installed files' names, sizes and times, so an unchanged install is detected
 * without reading content. Every file is written to a .part file and then moved into place.
 * Interrupting the calling thread aborts with InterruptedIOException. NativeWork is a separate
 * helper that decides when stalled frames with moving progress count as visible work.
 */
package org.evnerix.port;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/** Prepares the bundled shader cache, warmup recipes and optional shader pack. */
final class ShaderCache {
	/**
	 * Receives done/total counts: install reports 0 before copying and then once after each entry,
	 * or total/total once when nothing changed.
	 */
	interface Progress {
		void update(int done, int total);
	}

	private ShaderCache() {}

	/** Installs warmup recipes and the shader pack, then the cache entries and their aliases. */
	static void install(Context context, File destination, Progress progress)
			throws IOException {
		// Warmup and pack do not depend on the cache index; a failure in either stops install
		// before the cache is touched.
		installWarmup(context, destination);
		installPack(context, destination);

		File folder = new File(destination, "shadercache");
		String index = new String(read(context, "shadercache/index.txt"),
				StandardCharsets.UTF_8);
		List<String[]> entries = new ArrayList<>();
		// Each line is either a name alone, a name with size and sha256, or those three plus a
		// target name. Four-part lines are aliases of another entry's file and must not name
		// themselves.
		for (String line : index.split("\n")) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			String[] parts = line.split("\\s+");
			if (!parts[0].matches("[0-9a-f]{16}\\.(bin|err)")
					|| (parts.length != 1 && parts.length != 3
							&& parts.length != 4)) {
				throw new IOException("invalid shader cache entry: " + line);
			}
			if (parts.length >= 3) {
				try {
					if (Long.parseLong(parts[1]) <= 0
							|| !parts[2].matches("[0-9a-f]{64}")) {
						throw new NumberFormatException();
					}
				} catch (NumberFormatException failure) {
					throw new IOException(
							"invalid shader cache metadata: " + line, failure);
				}
			}
			if (parts.length == 4 && (!parts[3].matches(
					"[0-9a-f]{16}\\.(bin|err)")
					|| parts[3].equals(parts[0]))) {
				throw new IOException("invalid shader cache alias: " + line);
			}
			entries.add(parts);
		}

		File marker = new File(folder, "apk");
		// The marker holds this identity plus a hash of every listed file's name, size and
		// modification time. The prefix 4 changes the identity apart from the index, and a touched
		// or deleted file also breaks the match, forcing a full pass.
		String status = "4:" + sha256(index.getBytes(StandardCharsets.UTF_8));
		if (stamped(marker, status, folder, entries)) {
			progress.update(entries.size(), entries.size());
			return;
		}
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		progress.update(0, entries.size());
		int added = 0;
		int done = 0;
		// Content entries are written first so that aliases, handled in the next loop, find their
		// target; link throws if the target is missing.
		for (String[] item : entries) {
			if (item.length == 4) {
				continue;
			}
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedIOException(
						"shader cache preparation cancelled");
			}
			String name = item[0];
			File file = new File(folder, name);
			if (!matches(file, item)) {
				byte[] data = read(context, "shadercache/" + name);
				// A bundled one-part entry only has to be non-empty, while three-part ones must
				// match the listed size and hash.
				if (data.length == 0 || item.length == 3
						&& (data.length != Long.parseLong(item[1])
								|| !sha256(data).equals(item[2]))) {
					throw new IOException("invalid bundled shader cache entry: "
							+ name);
				}
				write(file, data);
				added++;
			}
			// done also counts aliases, so it reaches entries.size() only after both loops.
			progress.update(++done, entries.size());
		}
		for (String[] item : entries) {
			if (item.length != 4) {
				continue;
			}
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedIOException(
						"shader cache preparation cancelled");
			}
			File alias = new File(folder, item[0]);
			// An alias already holding the listed size and hash is left alone. link either returns
			// true or throws, so added counts every alias it replaces.
			if (!matches(alias, item) && link(new File(folder, item[3]), alias)) {
				added++;
			}
			progress.update(++done, entries.size());
		}
		// The stamp is taken after all writes so it records the finished files' times. A cancelled
		// or failed run writes no marker, and the next call redoes the checks.
		write(marker, (status + "\n" + stamp(folder, entries))
				.getBytes(StandardCharsets.UTF_8));
		Log.i("TheVoid", "shader cache: " + added + " of " + entries.size()
				+ " added to " + folder);
	}

	/**
	 * With no warmup index asset there is nothing to do. Otherwise every line must be name, size
	 * and sha256, with sizes from 1 to 525328; a size too long for a long also fails through
	 * NumberFormatException.
	 */
	private static void installWarmup(Context context, File destination)
			throws IOException {
		String index;
		try {
			index = new String(read(context, "shaderwarm/index.txt"),
					StandardCharsets.UTF_8);
		} catch (FileNotFoundException absent) {
			return;
		}
		File folder = new File(destination, "shaderwarm");
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		List<String[]> entries = new ArrayList<>();
		for (String line : index.split("\n")) {
			if (line.trim().isEmpty()) continue;
			String[] parts = line.trim().split("\\s+");
			if (parts.length != 3 || !parts[0].matches("[0-9a-f]{16}\\.bin")
					|| !parts[1].matches("[1-9][0-9]*")
					|| !parts[2].matches("[0-9a-f]{64}")) {
				throw new IOException("invalid shader warmup entry: " + line);
			}
			try {
				if (Long.parseLong(parts[1]) > 525328)
					throw new NumberFormatException();
			} catch (NumberFormatException failure) {
				throw new IOException("invalid shader warmup size: " + line,
						failure);
			}
			entries.add(parts);
		}
		// Uses the same marker scheme as the cache, with its own apk.txt file and prefix 1.
		File marker = new File(folder, "apk.txt");
		String status = "1:" + sha256(index.getBytes(StandardCharsets.UTF_8));
		if (stamped(marker, status, folder, entries)) return;
		for (String[] item : entries) {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedIOException("shader warmup cancelled");
			}
			File file = new File(folder, item[0]);
			if (matches(file, item)) continue;
			byte[] data = read(context, "shaderwarm/" + item[0]);
			// Unlike the cache, every warmup recipe is checked against its size and hash.
			if (data.length != Long.parseLong(item[1])
					|| !sha256(data).equals(item[2]))
				throw new IOException("invalid shader warmup recipe: " + item[0]);
			write(file, data);
		}
		write(marker, (status + "\n" + stamp(folder, entries))
				.getBytes(StandardCharsets.UTF_8));
	}

	/** Copies the bundled shader pack when its size and note differ from the installed one. */
	private static void installPack(Context context, File destination)
			throws IOException {
		String pack;
		try {
			pack = new String(read(context, "shaderpack.txt"),
					StandardCharsets.UTF_8).trim();
		} catch (FileNotFoundException absent) {
			return;
		}
		// The note must be exactly a decimal byte count and a lowercase sha256, separated by
		// whitespace.
		String[] parts = pack.split("\\s+");
		if (parts.length != 2 || !parts[0].matches("[0-9]+")
				|| !parts[1].matches("[0-9a-f]{64}")) {
			throw new IOException("invalid shader pack note: " + pack);
		}
		long size = Long.parseLong(parts[0]);
		File file = new File(destination, "shaderpack.bin");
		File marker = new File(destination, "shaderpack.txt");
		// This shortcut compares only the file size and the saved note, without rehashing the
		// installed pack.
		if (file.isFile() && file.length() == size && marker.isFile()
				&& new String(readFile(marker), StandardCharsets.UTF_8).trim()
						.equals(pack)) {
			return;
		}
		File part = new File(file.getPath() + ".part");
		long copied = 0;
		// Streams the asset into shaderpack.bin.part while hashing it, so the pack is never held
		// in memory. Only a copy with the expected size and hash is moved into place, and the
		// finally block removes any .part left by a failure or cancellation.
		try {
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException failure) {
				throw new IOException(failure);
			}
			try (InputStream input = context.getAssets().open("shaderpack.bin");
					FileOutputStream output = new FileOutputStream(part)) {
				byte[] chunk = new byte[65536];
				for (int read; (read = input.read(chunk)) > 0; ) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedIOException("shader pack copy cancelled");
					}
					output.write(chunk, 0, read);
					digest.update(chunk, 0, read);
					copied += read;
				}
			}
			StringBuilder hash = new StringBuilder();
			for (byte value : digest.digest())
				hash.append(String.format("%02x", value));
			if (copied != size || !hash.toString().equals(parts[1]))
				throw new IOException("invalid bundled shader pack");
			Files.move(part.toPath(), file.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} finally {
			part.delete();
		}
		// The note is written only after the move, so a matching note always follows a completed,
		// verified copy.
		write(marker, (pack + "\n").getBytes(StandardCharsets.UTF_8));
		Log.i("TheVoid", "shader pack: " + size + " bytes installed");
	}

	private static boolean matches(File file, String[] item) throws IOException {
		// For one-part entries, existence and a non-zero length are enough; otherwise the file is
		// read whole and hashed.
		return file.isFile() && file.length() > 0 && (item.length == 1
				|| file.length() == Long.parseLong(item[1])
						&& sha256(readFile(file)).equals(item[2]));
	}

	private static String stamp(File folder, List<String[]> entries)
			throws IOException {
		// A missing file contributes length 0 and time 0, so deleting any listed file changes the
		// stamp.
		StringBuilder stamp = new StringBuilder(entries.size() * 48);
		for (String[] item : entries) {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedIOException(
						"shader cache preparation cancelled");
			}
			File file = new File(folder, item[0]);
			stamp.append(item[0]).append(' ').append(file.length())
					.append(' ').append(file.lastModified()).append('\n');
		}
		return sha256(stamp.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static boolean stamped(File marker, String identity, File folder,
			List<String[]> entries) throws IOException {
		if (!marker.isFile()) return false;
		String[] saved = new String(readFile(marker),
				StandardCharsets.UTF_8).split("\n");
		// write stores identity and stamp with one newline and no trailing one, so a valid marker
		// splits into exactly two parts.
		return saved.length == 2 && saved[0].equals(identity)
				&& saved[1].equals(stamp(folder, entries));
	}

	private static String sha256(byte[] value) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
			StringBuilder hex = new StringBuilder(64);
			for (byte item : digest)
				hex.append(Character.forDigit((item & 0xff) >> 4, 16))
						.append(Character.forDigit(item & 15, 16));
			return hex.toString();
		} catch (NoSuchAlgorithmException failure) {
			throw new AssertionError(failure);
		}
	}

	/**
	 * The symbolic link stores only the target's file name, so it resolves relative to the alias's
	 * own folder, where install places both. The link is built at alias.part and moved over the
	 * alias so the old alias stays until the new one is ready. If the link cannot be made, the
	 * alias gets a full copy instead.
	 */
	private static boolean link(File target, File alias) throws IOException {
		if (!target.isFile())
			throw new IOException("missing shader cache content: "
					+ target.getName());
		File part = new File(alias.getPath() + ".part");
		part.delete();
		try {
			try {
				Files.createSymbolicLink(part.toPath(), target.toPath().getFileName());
			} catch (UnsupportedOperationException | IOException failure) {
				// Fall back to a plain copy where symbolic links are unavailable.
				write(alias, readFile(target));
				return true;
			}
			Files.move(part.toPath(), alias.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			return true;
		} finally {
			part.delete();
		}
	}

	private static void write(File destination, byte[] data)
			throws IOException {
		// Moving the finished .part over the destination means a failed write leaves any earlier
		// file intact; the finally block removes a leftover .part.
		File part = new File(destination.getPath() + ".part");
		try {
			try (FileOutputStream output = new FileOutputStream(part)) {
				output.write(data);
			}
			Files.move(part.toPath(), destination.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} finally {
			part.delete();
		}
	}

	private static byte[] read(Context context, String path) throws IOException {
		try (InputStream input = context.getAssets().open(path)) {
			return drain(input);
		}
	}

	private static byte[] readFile(File file) throws IOException {
		try (InputStream input = new FileInputStream(file)) {
			return drain(input);
		}
	}

	private static byte[] drain(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] chunk = new byte[16384];
		// Stops when read returns 0 or -1.
		for (int read; (read = input.read(chunk)) > 0;)
			output.write(chunk, 0, read);
		return output.toByteArray();
	}

	/** Tracks native work progress against frame updates to decide when work is visible. */
	static final class NativeWork {
		/**
		 * Set to the time of the last frame change when work turns visible.
		 */
		long beganAt;
		private long frameAt;
		private int movingFrames;
		private long progress;
		private boolean visible;
		private long workAt;
		private boolean worked;
		private long frame = -1;

		/**
		 * Leaves progress and timestamps unchanged; the frame of -1 makes the next update reseed
		 * them.
		 */
		void reset() {
			frame = -1;
			visible = false;
			worked = false;
			movingFrames = 0;
		}

		boolean settled(long now) {
			// Settled means the last two updates both saw frame movement and progress has not
			// changed for 600 ms.
			return movingFrames >= 2 && now - workAt >= 600;
		}

		boolean update(long now, long nextFrame, long nextProgress, boolean quiet) {
			// The first call after construction or reset only records the baseline and reports not
			// visible.
			if (frame == -1) {
				frame = nextFrame;
				progress = nextProgress;
				workAt = now;
				frameAt = now;
				return false;
			}
			boolean moved = nextFrame != frame;
			if (moved) {
				frame = nextFrame;
				frameAt = now;
				// Capped at 2 because settled needs only two consecutive moving updates; any
				// update without a frame change resets it.
				movingFrames = Math.min(2, movingFrames + 1);
				if (!visible) {
					worked = false;
				}
			} else {
				movingFrames = 0;
			}
			if (nextProgress != progress) {
				progress = nextProgress;
				workAt = now;
				// Progress that advances while the frame counter stands still is what marks work.
				if (!moved) {
					worked = true;
				}
			}
			if (quiet && moved) {
				worked = false;
				visible = false;
			}
			// Work turns visible once frames have stalled for 800 ms after progress was seen. For
			// example, a frame stuck since t=0 with progress changing at t=100 turns visible at
			// the update at t=800, with beganAt 0.
			if (!visible && worked && now - frameAt >= 800) {
				visible = true;
				beganAt = frameAt;
			}
			// For example, if progress last changed at t=700 and frames move at t=1300 and t=1350,
			// visibility clears at 1350, because 650 ms have passed and two updates in a row
			// moved.
			if (visible && settled(now)) {
				worked = false;
				visible = false;
			}
			return visible;
		}
	}
}
