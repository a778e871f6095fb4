// Stand-in for the rom update app's provider (authority com.oplus.romupdate.provider.db): holds
// the update_list rows (filtername, version, md5, xml) inserted into it and answers queries from
// them.
package com.oplus.romupdate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import standin.MemoryTableProvider;

public class RomUpdateProvider extends MemoryTableProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE update_list (filtername TEXT PRIMARY KEY, version INTEGER, md5 TEXT, xml TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("update_list", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Adds or replaces the row of a filtername. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long row = db.insertWithOnConflict("update_list", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return Uri.withAppendedPath(uri, String.valueOf(row));
    }
}
