package org.evnerix.port;

import java.io.File;
import java.util.Arrays;

import org.evnerix.port.launcher.TextureBackend;

/**
 * Binds the launcher's texture backend to libtexconv.so.
 */
public final class LauncherTextures implements TextureBackend {
    @Override
    public Scan scan(File data) {
        Textures.Status status = Textures.scan(data);

        Scan result = new Scan();
        result.textures = status.textures;
        result.bytes = status.bytes;
        // Conversion counts are only passed on when the scan reports the data as current;
        // otherwise they show as 0.
        result.converted = status.current ? status.converted : 0;
        result.convertedTextures = status.convertedTextures;
        result.convertedBytes = status.convertedBytes;
        result.failure = status.failure;

        return result;
    }

    @Override
    public int convert(File data, int mode,
            int maxSize) {
        if (!Textures.available()) {
            return -1;
        }
        // Convert and undo share one lock, so only one runs at a time. Cancel and progress take no
        // lock and can run during a conversion.
        synchronized (Textures.nativeOperation) {
            return Textures.nativeConvert(
                    data.getAbsolutePath(), mode, maxSize);
        }
    }

    @Override
    public int undo(File data) {
        if (!Textures.available()) {
            return -1;
        }
        synchronized (Textures.nativeOperation) {
            return Textures.nativeRemove(
                    data.getAbsolutePath());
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
        long[] native_progress = Textures.available()
                ? Textures.nativeProgress() : null;

        // Drops the first native element and returns elements 1 to 4. Fewer than 5 elements, or no
        // library, gives four zeros.
        return native_progress != null
                && native_progress.length >= 5
                ? Arrays.copyOfRange(
                        native_progress, 1, 5)
                : new long[4];
    }

    @Override
    public String message() {
        // Without the library, the message is its file name.
        return Textures.available()
                ? Textures.nativeMessage()
                : "libtexconv.so";
    }
}
