/*
 * report builds a plain-text, line-by-line summary of the app version, the game, the Android
 * version and ABIs, and the graphics values passed in. copy places any text on the clipboard and
 * tells the caller whether it succeeded, never throwing a runtime exception.
 */
package org.evnerix.port.launcher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/** Builds a short launcher and device report and copies it to the clipboard. */
public final class Diagnostics {
    public static String report(Context context, String game, String gpu, String renderer,
                         String textures, String lastError) {
        // The version stays "?" when the package lookup fails.
        String version = "?";
        try {
            PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists only from Android 9 (API 28). Older versions use the int
            // versionCode field.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
            version = info.versionName + " (" + code + ')';
        } catch (PackageManager.NameNotFoundException ignored) {}

        // The game, gpu, renderer and textures values are printed as given, so null shows as
        // "null". Only lastError maps null or empty to "none".
        return "Package: " + context.getPackageName() + '\n'
            + "Version: " + version + '\n'
            + "Game: " + game + '\n'
            + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
            + "ABI: " + String.join(", ", Build.SUPPORTED_ABIS) + '\n'
            + "GPU: " + gpu + '\n'
            + "Renderer: " + renderer + '\n'
            + "Textures: " + textures + '\n'
            + "Last error: " + (lastError == null || lastError.isEmpty() ? "none" : lastError);
    }

    /**
     * Returns false when the clipboard service is missing or throws a runtime exception, and true
     * after setting the clip.
     */
    public static boolean copy(Context context, String text) {
        try {
            ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
            if (clipboard == null) return false;
            // The label describes the clip. The report itself is the clip text.
            clipboard.setPrimaryClip(ClipData.newPlainText("Launcher diagnostics", text));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
