package org.evnerix.port.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;

/**
 * The pickers of folders and files: the system's documents UI, or the built-in PickerActivity,
 * which answers with a "path" extra. Kinds: 1 a folder, 2 an archive, 3 a file that must come back
 * as a path.
 */
final class Pickers {
    /** A system picker that answers within this time after opening was cancelled at once. */
    private static final long INSTANT_MS = 1500;
    /** The packages of the system documents UI that can be disabled, as state() checks them. */
    private static final String[] DOCUMENTS_UI = {
            "com.google.android.documentsui", "com.android.documentsui" };

    private static volatile String disabled;
    /** When the last system picker was opened; 0 after a built-in one. */
    private static volatile long opened;
    private static volatile int instantCancels;

    private Pickers() {}

    /** Whether a picker was opened; startActivityForResult brings the answer with requestCode. */
    static boolean pick(Activity activity, int kind, int requestCode, File start, boolean builtIn) {
        if (builtIn || kind == 3 || preferBuiltIn(activity)) {
            opened = 0;
            Intent intent = new Intent(activity, PickerActivity.class)
                    .putExtra(PickerActivity.KIND, kind)
                    .putExtra(PickerActivity.START, start != null ? start.getAbsolutePath() : null);
            activity.startActivityForResult(intent, requestCode);
            return true;
        }
        Intent intent;
        if (kind == 1) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Without a document for the folder, the picker opens wherever it likes.
            Uri initial = start != null ? Storage.documentOf(start) : null;
            if (initial != null) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
            }
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            // octet-stream is included so that a ZIP not labelled with a zip type can still be picked.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                    "application/zip", "application/x-zip-compressed", "application/x-zip", "application/octet-stream",
            });
            // A write grant is asked for too, so that the archive can be deleted after an import.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        opened = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * 0 when the system picker can be used, 1 when its documents UI is installed but disabled
     * (disabledPackage() then names it), 2 when there is none.
     */
    static int state(Context context) {
        PackageManager manager = context.getPackageManager();
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        if (!manager.queryIntentActivities(open, 0).isEmpty()) {
            disabled = null;
            return 0;
        }
        for (String name : DOCUMENTS_UI) {
            try {
                ApplicationInfo info = manager.getApplicationInfo(name,
                        PackageManager.MATCH_DISABLED_COMPONENTS);
                if (!info.enabled) {
                    disabled = name;
                    return 1;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        disabled = null;
        return 2;
    }

    /** The disabled documents UI that the last state() found, or null. */
    static String disabledPackage() {
        return disabled;
    }

    /** The app's settings screen, where a disabled app can be enabled again. */
    static void openSettings(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS)
                    .addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * The built-in picker is used when the user chose it, when there is no usable system picker,
     * and after the system picker cancelled at once twice in a row.
     */
    static boolean preferBuiltIn(Context context) {
        return "1".equals(State.get(context, "choices", "builtInBrowser", "0"))
                || instantCancels >= 2 || state(context) != 0;
    }

    /** For an empty answer: whether a system picker cancelled at once. Such cancels are counted. */
    static boolean instantCancel() {
        long at = opened;
        opened = 0;
        if (at == 0 || SystemClock.elapsedRealtime() - at >= INSTANT_MS) {
            return false;
        }
        instantCancels++;
        return true;
    }

    /** A real answer came: the system picker works after all. */
    static void resetInstantCancels() {
        instantCancels = 0;
    }
}
