package org.evnerix.port.launcher;

import java.io.File;

/**
 * The texture converter behind the launcher's textures section, named in the spec
 * ("textureBackend" in "app") and loaded by reflection. Convert, undo and removeOriginals run on a
 * job's thread and return 0 on success, or else a code with message() telling why; cancel and
 * progress are called from other threads meanwhile.
 */
public interface TextureBackend {
    /** What the folder holds: its convertible textures and its converted copy. */
    Scan scan(File root);

    /** Converts into target 1 (ETC2) or 2 (ASTC) with that many threads. */
    int convert(File root, int target, int threads);

    /** Deletes the converted copy. */
    int undo(File root);

    /** Deletes the originals that the converted copy replaces. A backend without it refuses. */
    default int removeOriginals(File root) {
        return -1;
    }

    /** Asks a running convert or undo to stop. */
    void cancel();

    /** Items done, items, bytes done, bytes. */
    long[] progress();

    /** The last failure's message. */
    String message();

    /** The result of scan. */
    final class Scan {
        public long textures;
        public long bytes;
        /** 0 when not converted, 1 for ETC2, 2 for ASTC. */
        public int converted;
        public long convertedTextures;
        public long convertedBytes;
        /** Why the scan failed, or null. */
        public String failure;
        /** Bytes of originals that removeOriginals would delete. */
        public long removable;
        public boolean originalsRemoved;
    }
}
