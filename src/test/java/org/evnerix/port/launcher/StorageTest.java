/*
 * Checks how Storage maps Android document IDs and tree URIs to file paths and back, and how it
 * judges the app's own folders and free space. Paths are built on
 * Environment.getExternalStorageDirectory(), so the primary-volume cases follow whatever root
 * Robolectric reports.
 */
package org.evnerix.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private static final String EXTERNAL = "com.android.externalstorage.documents";
    private final File root = Environment.getExternalStorageDirectory();

    @Test
    public void documentIdsMapToPathsAndBack() {
        // On the external storage provider, "primary:" names the main volume and a volume ID such
        // as 1A2B-3C4D maps to /storage/1A2B-3C4D. The "home:" prefix means the Documents folder
        // of the main volume.
        assertEquals(new File(root, "Download/a.zip"), Storage.documentPath(EXTERNAL, "primary:Download/a.zip"));
        assertEquals(new File("/storage/1A2B-3C4D/Games"), Storage.documentPath(EXTERNAL, "1A2B-3C4D:Games"));
        assertEquals(new File(root, "Documents/Notes"), Storage.documentPath(EXTERNAL, "home:Notes"));
        assertEquals(new File("/sdcard/Download/a.zip"), Storage.documentPath(
                "com.android.providers.downloads.documents", "raw:/sdcard/Download/a.zip"));
        // Download IDs other than "raw:" have no file path, and neither do other providers, so
        // both give null.
        assertNull(Storage.documentPath("com.android.providers.downloads.documents", "msf:12"));
        assertNull(Storage.documentPath("com.example.cloud", "primary:a"));

        assertEquals(new File(root, "TheVoid"),
                Storage.treePath(DocumentsContract.buildTreeDocumentUri(EXTERNAL, "primary:TheVoid")));
        // Only tree URIs are accepted; a single document URI gives null.
        assertNull(Storage.treePath(Uri.parse("content://" + EXTERNAL + "/document/primary%3Aa")));

        assertEquals("primary:TheVoid",
                DocumentsContract.getDocumentId(Storage.documentOf(new File(root, "TheVoid"))));
        // A volume root maps to its ID with nothing after the colon.
        assertEquals("1A2B-3C4D:", DocumentsContract.getDocumentId(Storage.documentOf(new File("/storage/1A2B-3C4D"))));
        assertNull(Storage.documentOf(new File("/storage/emulated/1/x")));
    }

    @Test
    public void ownFoldersAndFreeSpace() {
        Context context = RuntimeEnvironment.getApplication();
        // Folders under getFilesDir count as the app's own, and shared storage does not.
        assertTrue(Storage.own(context, new File(context.getFilesDir(), "game")));
        assertFalse(Storage.own(context, new File(root, "TheVoid")));
        File missing = new File(context.getFilesDir(), "a/b");
        // A folder that does not exist yet reports the usable space of filesDir above it.
        assertEquals(context.getFilesDir().getUsableSpace(), Storage.free(missing));
    }
}
