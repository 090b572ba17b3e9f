/*
 * Runs a native shader compiler inside the process hosting this service, started by the first bind
 * whose intent carries all four path extras. onBind starts at most one serving thread per process,
 * guarded by a static flag that is never cleared, and returns an empty Binder. When the caller
 * unbinds, the whole process ends, so the bind connection sets how long the compiler lives.
 */
package org.evnerix.port;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Shader compiler bound by the game process. The first complete bind loads the
 * native library and serves from native code on a background thread.
 */
public final class ShaderCompilerService extends Service {
    static final String GAME = "game";
    static final String DATA = "data";
    static final String IMAGES = "images";
    static final String PAGE = "page";
    static final String LIBRARY = "library";

    /**
     * Set once under the class lock, so later binds, complete or not, start no second thread.
     */
    private static boolean serving;

    @Override
    public IBinder onBind(Intent intent) {
        var game = intent.getStringExtra(GAME);
        var data = intent.getStringExtra(DATA);
        var images = intent.getStringExtra(IMAGES);
        var page = intent.getStringExtra(PAGE);
        // Falls back to the library name "void" when the extra is absent.
        var library = intent.getStringExtra(LIBRARY) != null ?
                intent.getStringExtra(LIBRARY) : "void";
        synchronized (ShaderCompilerService.class) {
            if (!serving && game != null && data != null && images != null && page != null) {
                serving = true;
                new Thread(() -> serve(library, game, data, images, page), "void-shaders").start();
            }
        }
        // The Binder carries no interface; the caller gains only the connection, whose end
        // triggers onUnbind.
        return new Binder();
    }

    private void serve(String library, String game, String data, String images, String page) {
        try {
            NativeLibrary.load(this, library);
            // This is a positive Linux niceness, so serving runs below the default priority.
            android.os.Process.setThreadPriority(4);
            Log.w("TheVoid", "shader compile service stopped (" +
                    nativeServe(game, data, images, page) + ")");
        } catch (IOException | LinkageError e) {
            Log.e("TheVoid", "shader compile service failed", e);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Ends the whole process once the game unbinds.
        System.exit(0);
        // Never reached, since System.exit does not return.
        return false;
    }

    private static native int nativeServe(String game, String data, String images, String page);
}
