/*
 * Keeps one SQLite file at schema version 1 whose only table, a_e, is created the first time the
 * file is opened. The insert, query, update and delete methods each fetch the writable database
 * and pass their arguments through unchanged, so the caller supplies the table name and any
 * selection. SQLiteOpenHelper caches the opened database, so repeated calls reuse one connection,
 * and nothing here closes it.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind SecurityGuardProvider: the a_e table of security.auth.AuthEntry.
 */
public class SecurityGuardDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "security_guard.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for existing files instead of onCreate,
     * and onUpgrade makes no schema change.
     */
    private static final int DB_VERSION = 1;

    public SecurityGuardDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run against a file that already has the table. Five columns are
        // NOT NULL with no default, so an insert that omits any of them fails and insert returns
        // -1.
        db.execSQL("CREATE TABLE IF NOT EXISTS a_e (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, auth_code TEXT, "
                + "is_enable INTEGER NOT NULL, uid INTEGER NOT NULL, packageName TEXT, capability_name TEXT, "
                + "expiration INTEGER NOT NULL, permission BLOB, last_update_time INTEGER NOT NULL, "
                + "cache_time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return getWritableDatabase().insert(table, nullColumnHack, values);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
        // Reads also go through getWritableDatabase, which creates the file on first use. The
        // caller owns the returned Cursor and must close it.
        return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the number of rows changed. A null whereClause matches every row, and the same
        // holds for delete.
        return getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }
}
