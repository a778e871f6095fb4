/*
 * Room DAO that reads every secureApps row in one query.
 */
package com.oplus.securityguard.data

import androidx.room.Dao
import androidx.room.Query

@Dao
interface SecureAppDao {
    @Query("select * from secureApps")
    fun getAll(): List<SecureApp>
}
