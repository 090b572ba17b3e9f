package org.evnerix.port;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

import org.evnerix.port.launcher.Gpu;
import org.evnerix.port.launcher.WorkProgress;

/**
 * Texture conversion: GPU capability probing, scans of a game tree, and the
 * background conversion job, backed by the JNI entry points of {@code libtexconv}.
 * {@link TextureService} mirrors the progress of a job into a notification.
 */
final class Textures {
    /**
     * Job states; nativeProgress reports one of them in values[0].
     */
    static final int IDLE = 0;
    static final int SCANNING = 1;
    static final int CONVERTING = 2;
    static final int FINISHING = 3;
    static final int DONE = 4;
    static final int FAILED = 5;
    static final int CANCELLED = 6;
    /**
     * Target formats for nativeConvert; 0 instead selects removal.
     */
    static final int ETC2 = 1;
    static final int ASTC = 2;

    /** Serializes the native scan, convert and remove calls. */
    static final Object nativeOperation = new Object();
    /** The most recently started job. */
    static volatile Job current;

    /**
     * Null means no load attempted yet; a failed load is cached and never retried.
     */
    private static Boolean loaded;

    static synchronized boolean available() {
        if (loaded == null) {
            try {
                System.loadLibrary("texconv");
                loaded = true;
            } catch (Throwable e) {
                Log.w("TheVoid", "textures: no converter: " + e);
                loaded = false;
            }
        }
        return loaded;
    }

    static final class Status {
        File game;
        /** Set when the scan failed. */
        String failure;
        long textures;
        long bytes;
        /** Size estimates for each target format. */
        long estimateEtc2;
        long estimateAstc;
        int converted;
        long free;
        long convertedTextures;
        long convertedBytes;
        boolean current;
    }

    /** Compressed formats the GPU supports, probed once by the launcher's Gpu, which both share. */
    static Gpu gpu() {
        return Gpu.probe();
    }

    static Status scan(File game) {
        var status = new Status();
        status.game = game;
        // The failure text is the library file name when the converter could not be loaded.
        if (!available()) { status.failure = "libtexconv.so"; return status; }
        synchronized (nativeOperation) {
            var values = nativeScan(game.getAbsolutePath());
            // Needs at least nine values, in the order listed at nativeScan.
            if (values == null || values.length < 9) {
                status.failure = nativeMessage();
                return status;
            }
            status.textures = values[0];
            status.bytes = values[1];
            status.estimateEtc2 = values[2];
            status.estimateAstc = values[3];
            status.free = values[4];
            status.converted = (int) values[5];
            status.convertedTextures = values[6];
            status.convertedBytes = values[7];
            status.current = values[8] != 0;
        }
        return status;
    }

    /**
     * Starts a conversion (or, with 0 as the target, a removal) in the
     * background, and for conversions also {@link TextureService}. Returns null
     * while another job is still running.
     */
    static Job start(Context context, File game, int target) {
        // Refuses while the previous job has not finished.
        if (current != null && !current.finished) return null;
        var job = new Job(game, target);
        // Published before the thread starts, so the service's first tick finds this job.
        current = job;
        new Thread(job, "textures").start();
        // Removals run without a progress notification.
        if (target != 0) context.startForegroundService(
                new Intent(context, TextureService.class));
        return job;
    }

    static final class Job implements Runnable {
        final File game;
        /** 0 means removal; otherwise the target format. */
        final int format;
        final long started = System.currentTimeMillis();
        final WorkProgress meter = new WorkProgress();
        volatile boolean finished;
        volatile boolean cancelled;
        volatile String failure;
        /** Last progress values read from native code. */
        volatile long[] last = new long[] { 0, 0, 0, 0, 0 };

        Job(File game, int format) {
            this.game = game;
            this.format = format;
        }

        @Override
        public void run() {
            try {
                // Held for the whole job, so a scan waits until the conversion or removal ends.
                synchronized (nativeOperation) {
                    var outcome = format == 0 ?
                            nativeRemove(game.getAbsolutePath()) :
                            nativeConvert(game.getAbsolutePath(), format,
                                    Runtime.getRuntime().availableProcessors());
                    // Captures the final counters so progress() still returns them once finished
                    // is set.
                    var values = nativeProgress();
                    if (values != null) last = values;
                    if (values != null && values[0] == CANCELLED) {
                        // A stop is not a failure.
                        cancelled = true;
                    } else if (outcome != 0) {
                        failure = nativeMessage();
                    }
                }
            } catch (Throwable t) {
                failure = t.toString();
            } finally {
                // Set even after a Throwable, so the progress service always stops.
                finished = true;
            }
        }

        /** Current counters; once the job has finished, the last ones read. */
        long[] progress() {
            // Once finished, native code is no longer queried and the last values are frozen.
            if (!finished) {
                var values = nativeProgress();
                if (values != null) last = values;
            }
            return last;
        }

        void cancel() {
            // The flag alone does not stop the job; native code must report CANCELLED for run() to
            // record it.
            cancelled = true;
            // Not under nativeOperation, which the running job holds.
            nativeCancel();
        }
    }

    static native long[] nativeProgress();

    // values: textures, bytes, etc2 estimate, astc estimate, free, converted,
    // converted textures, converted bytes, current
    static native long[] nativeScan(String game);

    // 0 ok, nonzero error
    static native int nativeConvert(String game, int target, int threads);

    static native int nativeRemove(String game);

    static native void nativeCancel();

    static native String nativeMessage();
}
