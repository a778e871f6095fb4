/*
 * Room queries over the riskApps table: read every row, insert rows that replace any existing row
 * with the same package name, and delete one package or in bulk.
 */
package app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.risk.model.RiskApp

@Dao
interface RiskAppDao {
    @Query("select * from riskApps")
    fun getAll(): List<RiskApp>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(riskApp: RiskApp)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(riskApps: List<RiskApp>)

    @Query("DELETE from riskApps where packageName = :pkgName")
    fun deleteByPackage(pkgName: String)

    /**
     * Returns how many rows were deleted.
     */
    @Query("DELETE from riskApps where packageName not null")
    fun deleteNonNull(): Int
}
