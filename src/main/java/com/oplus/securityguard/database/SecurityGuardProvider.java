/*
 * Serves content-provider requests by turning each URI into a table name with UriTableParser and
 * passing the call to SecurityGuardDbHelper. onCreate must run first, since it builds the helper
 * and the resolver that every other method relies on. Each operation checks the helper and its
 * writable database, then does the work under this process's Binder identity instead of the
 * caller's. Writes notify observers of the URI afterwards, and query cursors are registered on
 * that same URI, so open cursors learn of later inserts, updates and deletes. applyBatch runs a
 * whole batch in one transaction.
 */
package com.oplus.securityguard.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Binder;
import android.util.Log;

import java.util.ArrayList;

import db.SecurityGuardDbHelper;
import db.UriTableParser;

/**
 * Both fields stay null until onCreate runs, which is why every operation tests the helper before
 * using it.
 */
public class SecurityGuardProvider extends ContentProvider {

    private SecurityGuardDbHelper dbHelper = null;
    private ContentResolver contentResolver = null;


    /**
     * Returns null, not an empty array, when there is no database or the batch is null or empty.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        ContentProviderResult[] results;
        if (dbHelper == null || dbHelper.getWritableDatabase() == null || operations == null || operations.size() == 0) {
            return null;
        } else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The base applyBatch sends each operation back through insert, update or delete, so
            // all of them share this one transaction.
            db.beginTransaction();

            // If any operation throws, setTransactionSuccessful is skipped and endTransaction
            // rolls the whole batch back.
            try {
                Binder.clearCallingIdentity();
                results = super.applyBatch(operations);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return results;
        }
    }

    /**
     * Returns -1 when the database is unavailable, so callers can tell that case apart from a
     * delete that matched 0 rows.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        if (dbHelper == null || dbHelper.getWritableDatabase() == null) {
            Log.e("SecurityGuardProvider", "delete() DatabaseHelper is null pointer!");
            return -1;
        } else {
            String tableName = UriTableParser.getTableName(uri);
            int numOfDel = 0;

            // Clears the caller's identity so the helper's database work runs as this process.
            Binder.clearCallingIdentity();
            numOfDel = dbHelper.delete(tableName, where, whereArgs);
            // Observers are notified even when no rows were deleted.
            if (contentResolver != null) {
                contentResolver.notifyChange(uri, null);
            }

            return numOfDel;
        }
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike delete and update, insert signals an unavailable database by throwing instead of
        // returning a sentinel value.
        if (dbHelper == null || dbHelper.getWritableDatabase() == null) {
            throw new SQLiteException("Unable to insert " + values + " for db is null.");
        } else {
            String tableName = UriTableParser.getTableName(uri);

            Binder.clearCallingIdentity();
            long rowId = dbHelper.insert(tableName, null, values);
            // A negative row id from the helper means the insert failed, so it is raised as an
            // exception rather than returned as a URI.
            if (rowId < 0L) {
                throw new SQLiteException("Unable to insert " + values + " for " + uri);
            }


            // Appends the new row id to the request URI; for example, rowId 7 on a table URI
            // yields that URI with "/7" added.
            Uri newUri = ContentUris.withAppendedId(uri, rowId);
            if (newUri != null) {
                contentResolver.notifyChange(newUri, null);
            }

            return newUri;
        }
    }

    @Override
    public boolean onCreate() {
        Context context = this.getContext();
        Log.i("SecurityGuardProvider", "onCreate()");
        dbHelper = new SecurityGuardDbHelper(context);
        contentResolver = context.getContentResolver();
        return true;
    }

    /**
     * Returns null when the database is unavailable, so callers must check for null before using
     * the cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        if (dbHelper == null || dbHelper.getWritableDatabase() == null) {
            Log.e("SecurityGuardProvider", "query() DatabaseHelper is null pointer!");
        } else {
            String tableName = UriTableParser.getTableName(uri);

            Binder.clearCallingIdentity();
            // No grouping or having clause is applied; only the selection and sort order come from
            // the caller.
            cursor = dbHelper.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);

            if (contentResolver != null) {
                // Ties the cursor to the request URI so that notifyChange from the write methods
                // reaches it.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns -1 when the database is unavailable, which is distinct from an update that
        // matched no rows.
        if (dbHelper == null || dbHelper.getWritableDatabase() == null) {
            Log.e("SecurityGuardProvider", "update() DatabaseHelper is null pointer!");
            return -1;
        } else {
            String tableName = UriTableParser.getTableName(uri);
            int numOfUpdated = 0;

            Binder.clearCallingIdentity();
            numOfUpdated = dbHelper.update(tableName, values, selection, selectionArgs);

            // Observers are notified whatever the row count, including zero.
            if (contentResolver != null) {
                contentResolver.notifyChange(uri, null);
            }

            return numOfUpdated;
        }
    }

}
