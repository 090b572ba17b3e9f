package org.evnerix.port;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's part of the system file pickers: the documents UI that answers their intents, the
 * shared storage's documents provider
 * (com.android.externalstorage.documents, documents named "primary:<path>": a document's name and
 * size, its contents, its deletion) and the answer the system's picker gives to
 * ACTION_OPEN_DOCUMENT and ACTION_OPEN_DOCUMENT_TREE for a chosen path. {@link Linux} gives the
 * kernel's answers on the file behind an open descriptor.
 */
public class Documents extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";

    /** Puts the provider where the content resolver finds it, as the system has it. */
    static void install() {
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
    }

    /** Puts the system's picker, the documents UI, where the package manager finds it. */
    static void installPicker() throws Exception {
        ComponentName picker = new ComponentName("com.android.documentsui",
                "com.android.documentsui.picker.PickActivity");
        ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        manager.addActivityIfNotPresent(picker);
        IntentFilter file = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT, "*/*");
        file.addCategory(Intent.CATEGORY_DEFAULT);
        file.addCategory(Intent.CATEGORY_OPENABLE);
        manager.addIntentFilterForActivity(picker, file);
        IntentFilter folder = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE);
        folder.addCategory(Intent.CATEGORY_DEFAULT);
        manager.addIntentFilterForActivity(picker, folder);
    }

    /** Whether the intent asks the system's picker for a document or a folder. */
    static boolean asks(Intent intent) {
        return Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())
                || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction());
    }

    /** The picker's answer: the chosen file's document, or the chosen folder's tree. */
    static Intent answer(Intent request, File chosen) {
        String id = "primary:" + Environment.getExternalStorageDirectory().toPath()
                .relativize(chosen.getAbsoluteFile().toPath());
        Uri uri = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.getAction())
                ? DocumentsContract.buildTreeDocumentUri(AUTHORITY, id)
                : DocumentsContract.buildDocumentUri(AUTHORITY, id);
        return new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private static File file(Uri document) {
        String id = DocumentsContract.getDocumentId(document);
        return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
            String order) {
        File file = file(uri);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[] { Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE });
        if (file.exists()) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri))
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_SIZE, file.length());
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract's methods; of them the launchers use deleteDocument. */
    @Override
    public Bundle call(String method, String argument, Bundle extras) {
        File file = file(extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class));
        if (!method.equals(DocumentsContract.METHOD_DELETE_DOCUMENT)) {
            throw new UnsupportedOperationException(method);
        }
        if (!file.delete()) throw new IllegalStateException("Failed to delete " + file);
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return file(uri).isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    /** The kernel's readlink and fstat of a descriptor, which the host leaves blank. */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Linux extends ShadowLinux {
        @Implementation
        protected String readlink(String path) throws ErrnoException {
            try {
                return Files.readSymbolicLink(Paths.get(path)).toString();
            } catch (IOException | UnsupportedOperationException e) {
                throw new ErrnoException("readlink", OsConstants.EINVAL);
            }
        }

        @Override
        @Implementation
        protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
            return stat(readlink("/proc/self/fd/" + ReflectionHelpers.getField(descriptor, "fd")));
        }
    }
}
