/*
 * Converts an existing app database into an encrypted SQLCipher file in place. It exports the
 * opened database into an attached, keyed temp file, copies the schema version across, and then
 * swaps the temp file in for the original. A PreferenceStore counter is set to 1 only after
 * success, which makes later calls return early unless forced. A failure inside the conversion is
 * logged and leaves the counter unchanged, so the next call tries again.
 */
package app.broadcast

import android.content.Context
import android.util.Log

import java.io.File

import app.prefs.PreferenceStore

import net.sqlcipher.database.SQLiteDatabase

object DbEncryptUtil {

    @JvmStatic
    fun encryptDatabase(context: Context?, databaseName: String?, password: String?, forceEncrypt: Boolean = false) {
        if (context == null) {
            Log.e("DBEncryptUtil", "[encrypt] context is null")
            return
        }

        // Only the exact value 1 skips the work. Passing forceEncrypt as true runs the conversion
        // again even after a recorded success.
        val encryptTimes = PreferenceStore(context).getInt("database_encrypt_times", 0)
        if (!forceEncrypt && encryptTimes == 1) {
            Log.i("DBEncryptUtil", "[encrypt] db file is already encrypt")
            return
        }
        val originalFile = context.getDatabasePath(databaseName)
        if (originalFile.exists()) {
            val result = runCatching {
                Log.d("DBEncryptUtil", "[encrypt] db file is exist, start encrypt ")
                // The encrypted copy is built in the cache dir and replaces the original only
                // after the export and the version copy have finished.
                val newFile = File.createTempFile("sqlcipherutils", "tmp", context.cacheDir)
                // The native SQLCipher libraries must be loaded before the first openDatabase
                // call.
                SQLiteDatabase.loadLibs(context.applicationContext)
                val db = SQLiteDatabase.openDatabase(originalFile.absolutePath, "", null, SQLiteDatabase.OPEN_READWRITE)
                // Quotes are doubled so that they stay inside the SQL string literals
                var attach = String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';",
                        newFile.absolutePath.replace("'", "''"), password?.replace("'", "''"))
                try {
                    db.rawExecSQL(attach)
                    // sqlcipher_export copies the schema and data of the main database into the
                    // attached one, which is keyed with password.
                    db.rawExecSQL("SELECT sqlcipher_export('encrypted')")
                    db.rawExecSQL("DETACH DATABASE encrypted;")
                } catch (e: Exception) {
                    // The handle and the temp file are released before runCatching takes the error.
                    db.close()
                    newFile.delete()
                    throw e
                }
                // The version is read from the source and written onto the encrypted file, opened
                // with password, so version-based upgrade code sees the same number.
                val version = db.version
                db.close()
                val encryptedDb = SQLiteDatabase.openDatabase(newFile.absolutePath, password, null, SQLiteDatabase.OPEN_READWRITE)
                encryptedDb.version = version
                encryptedDb.close()
                originalFile.delete()
                newFile.renameTo(originalFile)
            }
            if (result.isSuccess) {
                PreferenceStore(context).putInt("database_encrypt_times", 1)
                Log.i("DBEncryptUtil", "[encrypt] db file encrypt success")
            }
            result.exceptionOrNull()?.let {
                Log.i("DBEncryptUtil", "[encrypt] db file encrypt fail: ${it.message}")
            }
        } else {
            Log.i("DBEncryptUtil", "[encrypt] db file is not exist")
        }
    }
}
