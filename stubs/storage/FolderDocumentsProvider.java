// Stand-in for the system's storage provider behind the document picker, which Robolectric does
// not have: it serves a folder tree of this machine, with plain file paths as document ids.
package storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public class FolderDocumentsProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        File doc = new File(DocumentsContract.getDocumentId(uri));
        MatrixCursor rows = new MatrixCursor(projection);
        // A children URI ends in "children"; a document URI asks for that document alone.
        File[] files = "children".equals(uri.getLastPathSegment()) ? doc.listFiles()
                : new File[] { doc };
        if (files == null)
            return rows;
        for (File f : files)
        {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
            {
                if (Document.COLUMN_DOCUMENT_ID.equals(projection[i]))
                    row[i] = f.getPath();
                else if (Document.COLUMN_DISPLAY_NAME.equals(projection[i]))
                    row[i] = f.getName();
                else if (Document.COLUMN_MIME_TYPE.equals(projection[i]))
                    row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
            }
            rows.addRow(row);
        }
        return rows;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // The mode is ignored and the file always opens read-only, unlike the system storage
        // provider, which also opens documents for writing.
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri)
    {
        // Gives null for every URI, where the system storage provider returns the document's MIME
        // type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}
