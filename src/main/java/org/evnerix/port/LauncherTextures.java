/*
 * Adapts the launcher's texture backend interface onto the Textures native bindings. A scan result
 * is copied field by field into a launcher Scan, and convert, undo, cancel, progress and message
 * call native code directly. Each native call is skipped when Textures.available() is false.
 * Convert and undo hold the Textures.nativeOperation lock, so those two native operations never
 * overlap each other.
 */
package org.evnerix.port;

import java.io.File;
import java.util.Arrays;

import org.evnerix.port.launcher.TextureBackend;

/**
 * Binds the launcher's texture backend to libtexconv.so.
 */
public final class LauncherTextures implements TextureBackend {
    @Override
    public Scan scan(File root) {
        Textures.Status status = Textures.scan(root);

        Scan result = new Scan();
        result.textures = status.textures;
        result.bytes = status.bytes;
        // The converted count is passed on only when the scan marks the conversion as current;
        // otherwise the launcher sees 0.
        result.converted = status.current ? status.converted : 0;
        result.convertedTextures = status.convertedTextures;
        result.convertedBytes = status.convertedBytes;
        result.failure = status.failure;

        return result;
    }

    @Override
    public int convert(File root, int target,
            int threads) {
        if (!Textures.available()) {
            // Returns -1 without touching native code when the library cannot be used.
            return -1;
        }
        synchronized (Textures.nativeOperation) {
            return Textures.nativeConvert(
                    root.getAbsolutePath(), target, threads);
        }
    }

    @Override
    public int undo(File root) {
        if (!Textures.available()) {
            return -1;
        }
        synchronized (Textures.nativeOperation) {
            return Textures.nativeRemove(
                    root.getAbsolutePath());
        }
    }

    @Override
    public void cancel() {
        if (Textures.available()) {
            Textures.nativeCancel();
        }
    }

    @Override
    public long[] progress() {
        long[] values = Textures.available()
                ? Textures.nativeProgress() : null;

        // The leading native value is dropped, and elements 1 to 4 become the launcher's four
        // values, so {a, b, c, d, e} yields {b, c, d, e}; a missing or shorter array gives four
        // zeros.
        return values != null
                && values.length >= 5
                ? Arrays.copyOfRange(
                        values, 1, 5)
                : new long[4];
    }

    @Override
    public String message() {
        // Without the library, its file name is returned as the message.
        return Textures.available()
                ? Textures.nativeMessage()
                : "libtexconv.so";
    }
}
