// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (SQLCipher for Android, an SDK whose
// native library cannot load on a JVM): the error its database calls throw.
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {
    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
