/*
 * Finds out, once per process, which compressed texture formats GLES reads and which renderer and
 * vendor the GPU reports, by making a throwaway EGL context and reading its GL strings. probe
 * keeps its result in a static field, and later calls return that same object. get adds the Vulkan
 * version from the package manager's features. It writes that version onto the cached object, so
 * every holder of the probe sees the same version.
 */
package org.evnerix.port.launcher;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import java.util.Locale;

/**
 * What the GPU offers: the compressed formats GLES reads and the GL names, probed once per process
 * with a throwaway context (the classic Textures shares the probe), and the Vulkan version the
 * package manager reports.
 */
public final class Gpu {
    public boolean s3tc;
    public boolean astc;
    /**
     * Set only when the extensions string was read. While it is false, s3tc and astc are also
     * false without having been checked.
     */
    public boolean probed;
    public String renderer = "";
    public String vendor = "";
    /** The Vulkan version, packed as Vulkan packs it; 0 without Vulkan. */
    public int vulkan;

    /**
     * Filled by probe even when the probe found nothing, so a failed probe is never retried.
     */
    private static Gpu gpu;

    /** The probe and the Vulkan version. It never throws: what fails is left unknown. */
    public static Gpu get(Context context) {
        Gpu gpu;
        try {
            // eglGetDisplay runs outside probe's own try, so a failure there ends up here. The
            // fresh Gpu made in that case is not cached.
            gpu = probe();
        } catch (Throwable e) {
            Log.w("TheVoid", "launcher: GPU probe: " + e);
            gpu = new Gpu();
        }
        try {
            for (FeatureInfo feature : context.getPackageManager().getSystemAvailableFeatures()) {
                // When several features match, the last one's version wins.
                if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name)) {
                    gpu.vulkan = feature.version;
                }
            }
        } catch (RuntimeException e) {
            Log.w("TheVoid", "launcher: Vulkan version: " + e);
        }
        return gpu;
    }

    /** 0x403000 gives "1.3.0"; 0 gives "—". */
    public static String version(int vulkan) {
        // Major is bits 22-28, minor bits 12-21 and patch bits 0-11; the & 0x7f drops the top
        // three bits. For 0x403000: 0x403000 >>> 22 is 1, 0x403 & 0x3ff is 3, and 0x000 is 0.
        return vulkan == 0 ? "—"
                : (vulkan >>> 22 & 0x7f) + "." + (vulkan >>> 12 & 0x3ff) + "." + (vulkan & 0xfff);
    }

    /** Qualcomm's Adreno, the GPU the Turnip driver serves. */
    public boolean qualcomm() {
        return vendor.toLowerCase(Locale.ROOT).contains("qualcomm")
                || renderer.toLowerCase(Locale.ROOT).contains("adreno");
    }

    public static synchronized Gpu probe() {
        // Being synchronized, concurrent first callers wait here, and only one of them makes a
        // context.
        if (Gpu.gpu != null) return Gpu.gpu;
        var gpu = new Gpu();
        // Probe with a throwaway 1x1 pbuffer context.
        var display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        var context = EGL14.EGL_NO_CONTEXT;
        var surface = EGL14.EGL_NO_SURFACE;
        try {
            var version = new int[2];
            // eglInitialize writes the EGL major version into version[0] and the minor into
            // version[1].
            if (display != EGL14.EGL_NO_DISPLAY &&
                    EGL14.eglInitialize(display, version, 0, version, 1)) {
                // The config must render ES3 and support pbuffer surfaces. Only one matching
                // config is asked for.
                var attributes = new int[] {
                        EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
                var configs = new EGLConfig[1];
                var count = new int[1];
                if (EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
                        && count[0] > 0) {
                    // The client version 3 matches the ES3 renderable bit requested in the config.
                    context = EGL14.eglCreateContext(display, configs[0],
                            EGL14.EGL_NO_CONTEXT,
                            new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE }, 0);
                    surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                            new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1,
                                    EGL14.EGL_NONE }, 0);
                    // glGetString answers only with a current context. Without one it gives null,
                    // and the fields keep their defaults.
                    if (context != EGL14.EGL_NO_CONTEXT &&
                            surface != EGL14.EGL_NO_SURFACE &&
                            EGL14.eglMakeCurrent(display, surface, surface, context)) {
                        var extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
                        var renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                        var vendor = GLES20.glGetString(GLES20.GL_VENDOR);
                        if (extensions != null) {
                            gpu.probed = true;
                            // Either the full S3TC extension or DXT1 plus the ANGLE DXT3/DXT5 ones.
                            gpu.s3tc = extensions.contains("GL_EXT_texture_compression_s3tc") ||
                                    (extensions.contains("GL_EXT_texture_compression_dxt1") &&
                                            extensions.contains("GL_ANGLE_texture_compression_dxt3") &&
                                            extensions.contains("GL_ANGLE_texture_compression_dxt5"));
                            gpu.astc = extensions.contains("GL_KHR_texture_compression_astc_ldr");
                        }
                        if (renderer != null) gpu.renderer = renderer;
                        if (vendor != null) gpu.vendor = vendor;
                    }
                }
            }
        } catch (Throwable e) {
            Log.w("TheVoid", "textures: GPU probe: " + e);
        } finally {
            // Unbinding comes first so the surface and context are not current when they are
            // destroyed. Each is destroyed only if it was created.
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
                if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
            }
        }
        Log.i("TheVoid", "textures: GPU " + gpu.renderer + " s3tc " + gpu.s3tc + " astc " + gpu.astc);
        // The result is stored even when nothing could be read, so every later call returns it
        // without probing again.
        return Gpu.gpu = gpu;
    }
}
