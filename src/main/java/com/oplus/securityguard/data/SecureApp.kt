package com.oplus.securityguard.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A package kept out of the app-switch observation (FilterUtils skips secure-app packages).
 */
@Entity(tableName = "secureApps")
data class SecureApp(@PrimaryKey val packageName: String)
