/*
 * Room row for the riskApps table, keyed by package name, holding a risk's name, description,
 * level and certificate MD5 value.
 */
package app.risk.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "riskApps", indices = [])
data class RiskApp(
    @PrimaryKey @ColumnInfo(name = "packageName") val pkgName: String,
    @ColumnInfo(name = "riskName") val riskName: String,
    @ColumnInfo(name = "riskDesc") val riskDesc: String,
    @ColumnInfo(name = "riskLevel") val riskLevel: Int,
    @ColumnInfo(name = "certMd5") val certMd5: String
)
