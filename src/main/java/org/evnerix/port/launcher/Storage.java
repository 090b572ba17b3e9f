package org.evnerix.port.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared storage: the permissions it needs, and the files behind the URIs that pickers return.
 */
public final class Storage {
    private static final String EXTERNAL = "com.android.externalstorage.documents";
    private static final String DOWNLOADS = "com.android.providers.downloads.documents";

    private Storage() {}

    /**
     * All-files access: from Android 11 the special access, before it both storage permissions.
     */
    public static boolean allFiles(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Opens the settings screen for all-files access, or asks for both storage permissions before
     * Android 11. The answer arrives in onResume or onRequestPermissionsResult.
     */
    public static void requestAllFiles(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        try {
            activity.startActivity(new Intent(
                    android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        } catch (ActivityNotFoundException e) {
            // Some devices have only the list of all apps.
            activity.startActivity(new Intent(
                    android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /** Whether the folder lies in the app's own storage, which needs no all-files access. */
    public static boolean own(Context context, File folder) {
        List<File> roots = new ArrayList<>();
        roots.add(context.getDataDir());
        for (File files : context.getExternalFilesDirs(null)) {
            // Android/data/<package> holds the files folder and the app's other folders.
            if (files != null && files.getParentFile() != null) {
                roots.add(files.getParentFile());
            }
        }
        String path = folder.getAbsolutePath();
        for (File root : roots) {
            String own = root.getAbsolutePath();
            if (path.equals(own) || path.startsWith(own + "/")) {
                return true;
            }
        }
        return false;
    }

    public static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether this release of Android defines the permission at all. */
    public static boolean known(Context context, String permission) {
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the descriptor can seek; a pipe cannot. */
    public static boolean seekable(ParcelFileDescriptor descriptor) {
        try {
            Os.lseek(descriptor.getFileDescriptor(), 0, OsConstants.SEEK_CUR);
            return true;
        } catch (ErrnoException e) {
            return false;
        }
    }

    /**
     * Free bytes where the target will be made: at the target, or else at its nearest existing
     * parent.
     */
    public static long free(File target) {
        File existing = target.getAbsoluteFile();
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        return existing != null ? existing.getUsableSpace() : 0;
    }

    // --- URIs <-> paths -------------------------------------------------------------------

    /** The folder that a tree URI names, or null. */
    public static File treePath(Uri tree) {
        // getTreeDocumentId throws for a URI that is not a tree; any such failure means no path.
        try { return documentPath(tree.getAuthority(), DocumentsContract.getTreeDocumentId(tree)); }
        catch (RuntimeException e) { return null; }
    }

    /** The path of a document of the downloads or the external storage provider, or null. */
    public static File documentPath(String authority, String document) {
        if (document == null) return null;
        // Only raw: ids of the downloads provider carry a path, e.g.
        // raw:/storage/emulated/0/Download/a.zip gives that file; its other ids give null.
        if (DOWNLOADS.equals(authority) && document.startsWith("raw:"))
            return new File(document.substring(4));
        if (!EXTERNAL.equals(authority)) return null;   // other providers give no path
        // Examples: primary:Download/a.zip becomes <external storage>/Download/a.zip, and
        // 1A2B-3C4D:Games becomes /storage/1A2B-3C4D/Games. home:Notes becomes <external
        // storage>/Documents/Notes. An id with no colon names the volume's root.
        int colon = document.indexOf(':');
        String volume = colon < 0 ? document : document.substring(0, colon);
        String path = colon < 0 ? "" : document.substring(colon + 1);
        // primary and home are names, not directories; any other volume id is taken as the
        // directory of that name under /storage.
        File root = volume.equals("primary") ? Environment.getExternalStorageDirectory()
                : volume.equals("home") ? new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS)
                : new File("/storage", volume);
        return path.isEmpty() ? root : new File(root, path);
    }

    /** The external storage document of a path, so that a picker opens there; null if there is none. */
    public static Uri documentOf(File path) {
        String root = Environment.getExternalStorageDirectory().getPath();
        String id;
        String full = path.getPath();
        // This is the inverse of documentPath for external storage. The root itself is primary:
        // with an empty path, and <external storage>/TheVoid becomes primary:TheVoid.
        if (full.equals(root)) id = "primary:";
        else if (full.startsWith(root + "/")) id = "primary:" + full.substring(root.length() + 1);
        else {
            // another volume, named by its id
            Matcher volume = Pattern.compile("^/storage/([^/]+)(?:/(.*))?$").matcher(full);
            // emulated and self under /storage are not volume ids, so such paths give null and the
            // picker opens wherever it likes. /storage/1A2B-3C4D/Games becomes 1A2B-3C4D:Games,
            // and /storage/1A2B-3C4D becomes 1A2B-3C4D:.
            if (!volume.matches() || volume.group(1).equals("emulated") || volume.group(1).equals("self")) return null;
            id = volume.group(1) + ":" + (volume.group(2) != null ? volume.group(2) : "");
        }
        return DocumentsContract.buildDocumentUri(EXTERNAL, id);
    }

    /** The file behind an open descriptor: from the provider's document id or the descriptor's link in /proc,
     * taken only if its size is the descriptor's. */
    public static File fileOf(Uri uri, ParcelFileDescriptor descriptor) {
        // expected is the size of the open file. It is -1 when fstat fails, and the size check
        // below is then skipped, so the first existing regular file among the candidates wins.
        long expected;
        try { expected = Os.fstat(descriptor.getFileDescriptor()).st_size; } catch (Exception e) { expected = -1; }
        List<String> found = new ArrayList<String>();
        try {            // where the provider says the document lives
            File document = documentPath(uri.getAuthority(), DocumentsContract.getDocumentId(uri));
            if (document != null) found.add(document.getPath());
        } catch (RuntimeException ignored) {}
        try {                // where the kernel says the descriptor points
            // The kernel's path for the descriptor is often a lower-level mount rather than the
            // public one, so each known form is also added in its /storage spelling below.
            String link = Os.readlink("/proc/self/fd/" + descriptor.getFd());
            found.add(link);
            // the same file under its public /storage path
            Matcher dataMedia = Pattern.compile("^/data/media/(\\d+)/(.*)$").matcher(link);
            // Example: /data/media/0/Download/a.zip also yields
            // /storage/emulated/0/Download/a.zip.
            if (dataMedia.matches()) found.add("/storage/emulated/" + dataMedia.group(1) + "/" + dataMedia.group(2));

            // Example: /mnt/user/0/emulated/0/Download/a.zip also yields
            // /storage/emulated/0/Download/a.zip. The mount name and the number before emulated
            // are dropped; the user number after it is kept.
            Matcher emulated = Pattern.compile("^/mnt/[a-z_]+/\\d+/emulated/(\\d+)/(.*)$").matcher(link);
            if (emulated.matches())
                found.add("/storage/emulated/" + emulated.group(1) + "/" + emulated.group(2));

            // Only a volume name of two groups of four hex digits matches here, e.g.
            // /mnt/user/0/1A2B-3C4D/Games/a.zip yields /storage/1A2B-3C4D/Games/a.zip.
            Matcher removable = Pattern.compile("^/mnt/[a-z_]+/\\d+/([0-9A-Fa-f]{4}-[0-9A-Fa-f]{4})/(.*)$").matcher(link);
            if (removable.matches()) found.add("/storage/" + removable.group(1) + "/" + removable.group(2));

            // Example: /mnt/media_rw/1A2B-3C4D/a.zip yields /storage/1A2B-3C4D/a.zip.
            Matcher mediaRw = Pattern.compile("^/mnt/media_rw/([^/]+)/(.*)$").matcher(link);
            if (mediaRw.matches()) found.add("/storage/" + mediaRw.group(1) + "/" + mediaRw.group(2));
        } catch (Exception ignored) {}

        // Candidates are tried in the order added: the provider's path, then the raw link, then
        // its /storage forms. The size check rejects a path that exists but names a different
        // file, so a wrong guess gives null rather than the wrong archive.
        for (String candidate : found) {
            File file = new File(candidate);
            if (file.isFile() && (expected < 0 || file.length() == expected)) return file;
        }
        return null;
    }
}
