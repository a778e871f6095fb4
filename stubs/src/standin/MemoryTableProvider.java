// Shared part of the stand-in providers under stubs/src (other apps' providers the app calls): each keeps in memory
// what it is sent and answers queries from it. A stand-in given columns keeps the rows inserted into it as one table;
// the others keep their own state and override insert/query. All of them change or delete nothing else.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public abstract class MemoryTableProvider extends ContentProvider {
    private final String[] columns;
    private final List<Object[]> rows = new ArrayList<>();

    /** The columns of the table insert() fills; none when the stand-in keeps no table. */
    protected MemoryTableProvider(String... columns) {
        this.columns = columns;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Keeps the row made from values; its id is its place in the table, counted from 1. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (columns.length == 0) return null;
        rows.add(row(rows.size() + 1, values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    /** The row kept for values inserted under id: each column's value as given. */
    protected Object[] row(long id, ContentValues values) {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = values.get(columns[i]);
        }
        return row;
    }

    /** Every row held, all columns. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        return cursor(columns, rows);
    }

    protected static Cursor cursor(String[] columns, Iterable<Object[]> rows) {
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
