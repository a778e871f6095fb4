// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android, an SDK whose
// native library cannot load on a JVM). It hands on to Android's own SQLite: ATTACH ... KEY attaches
// the file (Android's SQLite parses the KEY clause and ignores it) and sqlcipher_export copies the
// schema and rows of main into the attached database. No encryption takes place.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    private static final Pattern EXPORT =
            Pattern.compile("\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)\\s*;?\\s*",
                    Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE =
            Pattern.compile("^(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+)", Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; Android's SQLite is already loaded. */
    public static void loadLibs(Context context) {
    }

    /**
     * The password is never used, unlike SQLCipher, which uses it as the key to open the file;
     * here the file is opened as plain SQLite through Android's own openDatabase, so any password
     * opens any unencrypted file.
     */
    public static SQLiteDatabase openDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void rawExecSQL(String sql) {
        try {
            // Only the one-argument form of sqlcipher_export is recognised. SQLCipher also takes a
            // second argument naming the source database; that form does not match here and goes
            // to Android's SQLite as plain SQL, which has no such function and so fails.
            Matcher export = EXPORT.matcher(sql);
            if (export.matches()) {
                export(export.group(1).replace("''", "'"));
            } else {
                db.execSQL(sql);
            }
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /** Tables with their rows and the sqlite_sequence counters first, then indexes, views and triggers. */
    private void export(String target) {
        String schema = quote(target);
        List<String[]> objects = new ArrayList<>();
        boolean hasSequence = false;
        try (Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL", null)) {
            while (c.moveToNext()) {
                if ("sqlite_sequence".equals(c.getString(1))) {
                    hasSequence = true;
                } else if (!c.getString(1).startsWith("sqlite_")) {
                    objects.add(new String[] {c.getString(0), c.getString(1), c.getString(2)});
                }
            }
        }
        for (String[] object : objects) {
            if ("table".equals(object[0])) {
                db.execSQL(qualify(object[2], schema));
                db.execSQL("INSERT INTO " + schema + "." + quote(object[1]) + " SELECT * FROM main." + quote(object[1]));
            }
        }
        if (hasSequence) {
            db.execSQL("DELETE FROM " + schema + ".sqlite_sequence");
            db.execSQL("INSERT INTO " + schema + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
        }
        for (String[] object : objects) {
            if (!"table".equals(object[0])) {
                db.execSQL(qualify(object[2], schema));
            }
        }
    }

    private static String qualify(String createSql, String schema) {
        return CREATE.matcher(createSql).replaceFirst("$1" + Matcher.quoteReplacement(schema + "."));
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void close() {
        db.close();
    }
}
