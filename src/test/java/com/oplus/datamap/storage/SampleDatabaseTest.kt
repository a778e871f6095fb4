/*
 * Exercises SampleDatabase's sample DAO on an IO dispatcher. It covers the row count, the latest
 * row per data id, rows after a given time, replacement when an id is set, and how the id sequence
 * behaves across deleteAll and resetSequence.
 */
package com.oplus.datamap.storage

import app.sample2.SampleInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SampleDatabaseTest {

    /**
     * The result text "r<time>" lets assertions tell rows apart by their time stamp.
     */
    private fun sample(dataId: Int, time: Long) = SampleInfo().apply { this.dataId = dataId; timeStamp = time; result = "r$time" }

    @Test
    fun sampleDaoJobs() = runBlocking(Dispatchers.IO) {
        val dao = SampleDatabase.getInstance(RuntimeEnvironment.getApplication()).sampleDao
        // the database lives as long as the process, so start from an empty table
        dao.deleteAll(); dao.resetSequence()
        dao.insert(sample(7, 100)); dao.insert(sample(7, 200)); dao.insert(sample(8, 300))
        assertEquals(3, dao.count)
        assertEquals("r200", dao.getLatestByDataId(7).result)
        assertNull(dao.getLatestByDataId(9))
        // The time bound is strict: 100 excludes the first row and 99 includes it. The rows come
        // back in descending order, 2 then 1.
        assertEquals(listOf(2), dao.queryByDataIdAfter(7, 100).map { it.sampleId })
        assertEquals(listOf(2, 1), dao.queryByDataIdAfter(7, 99).map { it.sampleId })
        // a set id replaces its row
        dao.insert(sample(8, 400).apply { sampleId = 1 })
        // Row 1 now holds data id 8, so the count stays at 3 and data id 7 keeps only row 2.
        assertEquals(3, dao.count)
        assertEquals(listOf(2), dao.queryByDataIdAfter(7, 0).map { it.sampleId })
        // ids keep counting after deleteAll until the sequence is reset
        dao.deleteAll()
        assertEquals(0, dao.count)
        dao.insert(sample(7, 500))
        // Ids 1 to 3 were used before deleteAll, so the next insert gets 4.
        assertEquals(4, dao.getLatestByDataId(7).sampleId)
        dao.deleteAll(); dao.resetSequence()
        dao.insert(sample(7, 600))
        assertEquals(1, dao.getLatestByDataId(7).sampleId)
    }
}
