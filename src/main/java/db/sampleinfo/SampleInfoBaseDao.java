/*
 * An empty Room DAO interface; SampleInfoDaoConfig implements it.
 */
package db.sampleinfo;

import androidx.room.Dao;

@Dao
public interface SampleInfoBaseDao {
}
