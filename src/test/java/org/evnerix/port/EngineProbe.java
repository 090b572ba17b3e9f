package org.evnerix.port;

/**
 * What the engine stand-in (stubs/void.c, libvoid.so) was told, for tests. Its natives live in
 * the stand-in, which GameActivity loads, and answer from the stand-in's state; they are no part
 * of the game.
 */
final class EngineProbe {
    private EngineProbe() { }

    /** The last nativeMovement: forward, right. */
    static native float[] movement();

    /** The relative nativeMouseMove calls added up since the library loaded: x, y. */
    static native float[] look();

    /** Whether nativeMouseButton holds this button down. */
    static native boolean button(int index);
}
