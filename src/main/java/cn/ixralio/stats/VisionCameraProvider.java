/*
 * Opens capture JPEG files from the vision-camera cache directory through content URIs, in
 * whatever mode the caller passes. A URI must have one segment that resolves to an existing file
 * directly in that directory; anything else gives FileNotFoundException. query returns null,
 * getType always answers image/jpeg, and insert, delete and update throw.
 */
package cn.ixralio.stats;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public final class VisionCameraProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        String name = uri.getLastPathSegment();
        // The name must be capture-, then letters, digits or hyphens, then .jpg.
        // "capture-1a2b.jpg" matches; "capture_1.jpg" does not.
        if (segments.size() != 1 || name == null || !name.matches("capture-[A-Za-z0-9-]+\\.jpg")) {
            throw new FileNotFoundException();
        }
        File directory = new File(getContext().getCacheDir(), "vision-camera");
        File file = new File(directory, name);
        try {
            if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                || !file.isFile()) {
                throw new FileNotFoundException();
            }
        } catch (IOException error) {
            throw new FileNotFoundException();
        }
        // parseMode turns strings such as "r" or "rw" into mode flags and throws
        // IllegalArgumentException for unknown ones.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
