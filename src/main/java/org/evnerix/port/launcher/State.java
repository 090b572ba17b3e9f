package org.evnerix.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * The launcher's small state files: Properties files in the app's private folder, such as
 * "choices" with the user's choices and one launch record per distribution. A file that does not
 * exist reads as empty.
 */
final class State {
    private State() {}

    /** The private folder of the state files, also holding the mount indexes and sidecars. */
    static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "launcher");
        folder.mkdirs();
        return folder;
    }

    /** The name of the state file that records the last launch of a distribution. */
    static String launch(String distribution) {
        return "launch-" + distribution;
    }

    static synchronized Properties read(Context context, String name) {
        Properties properties = new Properties();
        File file = file(context, name);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }

    static String get(Context context, String name, String key, String fallback) {
        return read(context, name).getProperty(key, fallback);
    }

    /** Sets one key, or removes it when the value is null. */
    static void put(Context context, String name, String key, String value) {
        update(context, name, properties -> {
            if (value == null) {
                properties.remove(key);
            } else {
                properties.setProperty(key, value);
            }
        });
    }

    /**
     * Reads the file, lets change edit it and writes it back, with no other update in between.
     * The new file is written beside the old one and renamed over it, so a reader sees either
     * the old file or the new one whole.
     */
    static synchronized void update(Context context, String name, Consumer<Properties> change) {
        Properties properties = read(context, name);
        change.accept(properties);
        File file = file(context, name);
        File temp = new File(file.getPath() + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                properties.store(out, null);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("cannot replace " + file);
            }
        } catch (IOException e) {
            temp.delete();
            throw new UncheckedIOException(e);
        }
    }

    private static File file(Context context, String name) {
        return new File(folder(context), name + ".properties");
    }
}
