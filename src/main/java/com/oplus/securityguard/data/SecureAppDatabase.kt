/*
 * Room database over secureapp.db that holds only SecureApp rows and is exposed as one lazily
 * built instance. getInstance checks the volatile field, then checks it again under the class
 * lock, so concurrent first callers share one database.
 */
package com.oplus.securityguard.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [SecureApp::class], version = 1, exportSchema = false)
abstract class SecureAppDatabase : RoomDatabase() {

    abstract fun secureAppDao(): SecureAppDao

    companion object {
        @Volatile
        private var instance: SecureAppDatabase? = null

        fun getInstance(context: Context): SecureAppDatabase =
            instance ?: synchronized(SecureAppDatabase::class.java) {
                instance ?: Room.databaseBuilder(context.applicationContext, SecureAppDatabase::class.java, "secureapp.db")
                    .build()
                    .also { instance = it }
            }
    }
}
