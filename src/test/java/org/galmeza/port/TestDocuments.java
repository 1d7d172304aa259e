/*
 * Serves a local folder through DocumentsContract URIs, so code that reads picker results can run
 * against plain files. document and tree build URIs whose id is an absolute path. query answers
 * both a single document and a children listing by reading that path back out of the URI's last
 * segments. openFile opens the path read-only, and insert, update and delete change nothing.
 */
package org.galmeza.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** A document provider over a folder, as the system picker hands the app: ids are file paths. */
public final class TestDocuments extends ContentProvider {
    static final String AUTHORITY = "test.documents";

    static Uri document(File file) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, file.getAbsolutePath());
    }

    static Uri tree(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    /**
     * Nothing to set up; returning true reports the provider as loaded.
     */
    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                                  String order) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor = new MatrixCursor(projection);
        // The id is encoded into one segment, so its slashes survive. A document URI gives
        // segments [document, id] and the last is taken; a children URI gives [tree, treeId,
        // document, id, children], so the one before "children" is taken.
        File file = new File(path.get(path.size() - (path.get(path.size() - 1).equals("children") ? 2 : 1)));
        // A children query lists the folder's entries in the order listFiles returns them, which
        // is not sorted; any other query gives one row for the file itself.
        File[] rows = path.get(path.size() - 1).equals("children") ? file.listFiles() : new File[] {file};
        for (File row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                switch (projection[i]) {
                    case DocumentsContract.Document.COLUMN_DOCUMENT_ID: values[i] = row.getAbsolutePath(); break;
                    case DocumentsContract.Document.COLUMN_DISPLAY_NAME: values[i] = row.getName(); break;
                    case DocumentsContract.Document.COLUMN_SIZE: values[i] = row.length(); break;
                    // Every column not matched above gets the MIME type, so the caller's
                    // projection sets the column order and any extra column reads as the type.
                    default: values[i] = row.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR
                        : "application/octet-stream";
                }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        // The mode is ignored, and the document id is always the last segment, which holds for
        // both plain document URIs and tree document URIs.
        return ParcelFileDescriptor.open(new File(path.get(path.size() - 1)),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
