/*
 * Serves read-only image files from the order-images cache directory through content URIs.
 * buildUri names a file by the package's .order-images authority plus its bare name. resolveFile
 * maps a URI back, accepting only a single .png or .jpg segment that resolves to an existing
 * direct child of that directory. openFile and query go through resolveFile, getType looks only at
 * the extension, and insert, delete and update throw.
 */
package cn.ixralio.stats;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class OrderImageProvider extends ContentProvider {
    /**
     * Only the file name is kept, so the file must sit directly in order-images for resolveFile to
     * find it again.
     */
    public static Uri buildUri(Context context, File file) {
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".order-images")
                .appendPath(file.getName())
                .build();
    }

    private File resolveFile(Uri uri) throws FileNotFoundException {
        // Requires exactly one path segment. A name containing either kind of slash, or with
        // another extension, is refused.
        if (uri.getPathSegments().size() != 1) throw new FileNotFoundException("Invalid image");
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.contains("\\")
                || (!name.endsWith(".png") && !name.endsWith(".jpg"))) {
            throw new FileNotFoundException("Invalid image");
        }
        File directory = new File(getContext().getCacheDir(), "order-images");
        File file = new File(directory, name);
        try {
            // A name whose canonical parent is not the directory, such as a symbolic link pointing
            // elsewhere, is refused, as is a missing file. An IOException is reported the same
            // way.
            if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()) || !file.isFile()) {
                throw new FileNotFoundException("Image not found");
            }
        } catch (IOException ignored) {
            throw new FileNotFoundException("Image not found");
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted; "w", "rw" and the rest throw.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // A null name, or any name not ending in .jpg, is reported as image/png without checking
        // that the file exists.
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".jpg")
                ? "image/jpeg" : "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = resolveFile(uri);
            // A null projection gives the display name and size columns.
            if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            // Columns other than name and size stay null in the row.
            for (int index = 0; index < projection.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) values[index] = file.getName();
                else if (OpenableColumns.SIZE.equals(projection[index])) values[index] = file.length();
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // An invalid or missing image gives a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
