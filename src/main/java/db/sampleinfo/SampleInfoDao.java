/*
 * Room DAO for the sampleInfo table: inserts that replace on conflict, lookups by dataId with the
 * highest id first, a row count, and clearing of the table and its sqlite_sequence entry.
 */
package db.sampleinfo;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.sample2.SampleInfo;

import java.util.List;

@Dao
public interface SampleInfoDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SampleInfo sampleInfo);

    @Query("SELECT * FROM sampleInfo WHERE dataId = :dataId AND timeStamp > :timeStamp ORDER BY id DESC")
    List<SampleInfo> queryByDataIdAfter(int dataId, long timeStamp);

    @Query("DELETE FROM sampleInfo")
    void deleteAll();

    @Query("SELECT COUNT(*) FROM sampleInfo")
    int getCount();

    /**
     * SQLite keeps AUTOINCREMENT counters in sqlite_sequence; this deletes only the sampleInfo row
     * there.
     */
    @Query("DELETE FROM sqlite_sequence WHERE name= 'sampleInfo'")
    void resetSequence();

    @Query("SELECT * FROM sampleInfo WHERE dataId = :dataId ORDER BY id DESC LIMIT 1")
    SampleInfo getLatestByDataId(int dataId);

}
