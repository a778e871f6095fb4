/*
 * Holds the process-wide Room instance for securityguard.db, with the event and risk-app tables,
 * opened through SQLCipher's SupportFactory. The UTF-8 bytes of key are the cipher key given to
 * the factory. key must therefore match the passphrase the file was created under, or the file
 * cannot be opened. getPassphrase hands the same value to other code.
 */
package com.oplus.securityguard.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.db.EventDao
import app.db.RiskAppDao
import app.risk.model.RiskApp
import app.risk.model.SecurityEvent
import net.sqlcipher.database.SupportFactory

/**
 * The events and risk apps in securityguard.db, opened through SQLCipher with the passphrase that
 * DbEncryptUtil exports the file under.
 */
@Database(entities = [SecurityEvent::class, RiskApp::class], version = 1, exportSchema = false)
abstract class SecurityGuardDatabase : RoomDatabase() {

    abstract fun eventDao(): EventDao

    abstract fun recordDao(): RiskAppDao

    companion object {
        private const val DB_NAME = "securityguard.db"

        @Volatile
        private var instance: SecurityGuardDatabase? = null

        /** The SQLCipher passphrase of securityguard.db. */
        val key: String = "securityguard"

        fun getPassphrase(): String = key

        /**
         * Double-checked: the volatile read avoids the lock once the instance exists, and the
         * second check under the lock stops two first callers from building two databases.
         */
        fun getInstance(context: Context): SecurityGuardDatabase =
            instance ?: synchronized(SecurityGuardDatabase::class.java) {
                instance ?: Room.databaseBuilder(context.applicationContext, SecurityGuardDatabase::class.java, DB_NAME)
                    .openHelperFactory(SupportFactory(key.toByteArray()))
                    .build()
                    .also { instance = it }
            }

        /** Later getInstance calls open the file again. */
        fun closeDatabase(context: Context) {
            synchronized(SecurityGuardDatabase::class.java) {
                // When no database has been opened yet, the safe call makes this a no-op; the
                // field is cleared under the same lock that getInstance builds under.
                instance?.close()
                instance = null
            }
        }
    }
}
