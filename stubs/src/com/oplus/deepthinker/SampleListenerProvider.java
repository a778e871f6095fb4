// Stand-in for com.oplus.deepthinker's SampleListenerProvider (authority
// com.oplus.deepthinker.SampleListenerProvider): holds the listener events (typeId, timeStamp,
// result, extend) inserted into it; a query names the event id as its only projection entry and
// gets that id's events, newest first.
package com.oplus.deepthinker;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import standin.MemoryTableProvider;

public class SampleListenerProvider extends MemoryTableProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (typeId INTEGER, timeStamp INTEGER, result TEXT, extend TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("events", new String[]{"typeId", "timeStamp", "result", "extend"},
                "typeId=?", new String[]{projection[0]}, null, null, "timeStamp DESC");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long row = db.insert("events", null, values);
        return Uri.withAppendedPath(uri, String.valueOf(row));
    }
}
