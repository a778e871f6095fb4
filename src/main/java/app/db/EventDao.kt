package app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.risk.model.SecurityEvent

@Dao
interface EventDao {
    /**
     * Types 4, 6 and 7 never come back here; grouping by localId gives one row per localId.
     */
    @Query("SELECT * from events where type = :type and status = 0 and type not in (4,6,7) group by localId")
    suspend fun getPendingByType(type: Int): List<SecurityEvent>


    /**
     * Returns the new row ids, in the same order as the list.
     */
    @Insert
    fun insertAll(events: List<SecurityEvent>): List<Long>

    /**
     * Get the [SecurityEvent] item by local id
     *
     * @param localId local id of the event, from [SecurityEvent.localId]
     * @return Actual [SecurityEvent] instance from the database, or null if does not exist
     */
    @Query("SELECT * from events where status != 1 and localId = :localId group by localId")
    suspend fun getByLocalId(localId: String): SecurityEvent?

    @Update(entity = SecurityEvent::class)
    suspend fun update(event: SecurityEvent)

    /**
     * Deletes the events with the given local ids
     *
     * @param eventLocalIds List of local ids of the events to delete
     */
    @Query("DELETE FROM events WHERE localId IN (:eventLocalIds)")
    suspend fun deleteByLocalIds(eventLocalIds: List<String>)

    /**
     * Status 2 takes these types out of the status 0 set that getPendingByType reads.
     */
    @Query("UPDATE events SET status = 2 where type in (4,6,7) and status = 0")
    suspend fun markSkipped()

    /**
     * Updates nothing when no row has this localId.
     */
    @Query("UPDATE events SET initialData = :initialData where localId = :localId")
    suspend fun updateInitialData(localId: String, initialData: String)

    @Query("delete from events where localId = :localId")
    suspend fun deleteByLocalId(localId: String)

    /**
     * Removes the status 1 rows, which getByLocalId already skips.
     */
    @Query("DELETE from events where status = 1")
    suspend fun deleteDone()

    @Insert
    fun insert(event: SecurityEvent): Long
}
