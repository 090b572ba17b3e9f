package org.evnerix.port;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's media store (authority "media"), as far as apps add pictures to it: an inserted item
 * is the file DISPLAY_NAME under the shared storage's RELATIVE_PATH, written through the URI the
 * insert returns and deleted with it; when it stops being pending it is printed.
 */
public class Media extends ContentProvider {
    /** The inserted items' files, by id less one. */
    private static final List<File> ITEMS = new ArrayList<>();

    /** Puts the provider where the content resolver finds it, as the system has it. */
    static void install() {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    private static File file(Uri item) {
        return ITEMS.get((int) ContentUris.parseId(item) - 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File folder = new File(Environment.getExternalStorageDirectory(),
                values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        folder.mkdirs();
        ITEMS.add(new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        return ContentUris.withAppendedId(uri, ITEMS.size());
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        if (pending != null && pending == 0) {
            File file = file(uri);
            System.out.println("media: " + Environment.getExternalStorageDirectory().toPath()
                    .relativize(file.toPath()) + " (" + file.length() + " bytes)");
        }
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] arguments) {
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
            String order) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }
}
