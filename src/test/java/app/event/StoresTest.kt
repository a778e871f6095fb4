/*
 * Robolectric tests of the event and record stores handed out by SecurityStores over the Room
 * database. Stores are closed before and after every test so each test starts with fresh
 * instances. The event test moves events through saving, lookup by type, status change, an
 * initial-data update and deletion. A separate test calls a store from the main thread, and the
 * record test checks replace-by-package semantics.
 */
package app.event

import app.broadcast.SecurityStores
import app.risk.model.RiskApp
import app.risk.model.SecurityEvent
import com.oplus.securityguard.data.SecurityGuardDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before @After
    fun closeStores() = SecurityStores.closeStores(context)

    private fun event(id: String, type: Int) = SecurityEvent().apply { localId = id; this.type = type }

    private fun riskApp(pkg: String, level: Int) = RiskApp(pkg, "name", "desc", level, "md5")

    @Test
    fun eventRepositoryJobs() = runBlocking(Dispatchers.IO) {
        val store = SecurityStores.getEventStore(context)
        assertTrue(store.saveEvent(event("A", 2)).isSuccess)
        assertTrue(store.saveEventForId(event("B", 2)) > 0)
        // Returns one id per saved event, and the !! treats a null list as a test failure.
        assertEquals(2, store.saveEventsForIds(listOf(event("C", 4), event("D", 3)))!!.size)
        assertEquals(setOf("A", "B"), store.getUnhandledEventsByType(2).map { it.localId }.toSet())
        // The lookup for type 4 is empty even though C was saved with that type.
        assertTrue(store.getUnhandledEventsByType(4).isEmpty())
        // status 1 takes an event out of both lookups
        store.updateEventStatus(store.findEventById("A")!!.apply { status = 1 })
        assertNull(store.findEventById("A"))
        assertEquals(listOf("B"), store.getUnhandledEventsByType(2).map { it.localId })
        store.updateEventInitialDataByLocalId("B", "{\"identify\":\"x\"}")
        // parseInitialData must run before initialIdentify is read, since it fills the field from
        // the stored JSON.
        assertEquals("x", store.findEventById("B")!!.apply { parseInitialData() }.initialIdentify)
        // Deleting B and D leaves C, so only the listed ids are removed.
        store.deleteEventByLocalIdList(listOf("B", "D"))
        assertNull(store.findEventById("B"))
        assertNull(store.findEventById("D"))
        assertNotNull(store.findEventById("C"))
    }

    @Test
    fun illegalStateOnFirstCallSkipsRecovery() {
        // Room refuses the main thread with IllegalStateException: no retry, id 0, nothing stored
        assertEquals(0L, SecurityStores.getEventStore(context).saveEventForId(event("M", 2)))
        // Checked off the main thread to show the refused save stored nothing.
        runBlocking(Dispatchers.IO) { assertNull(SecurityStores.getEventStore(context).findEventById("M")) }
    }

    @Test
    fun recordStoreAddRemoveReplace() = runBlocking(Dispatchers.IO) {
        val records = SecurityStores.getRecordStore(context)
        val dao = SecurityGuardDatabase.getInstance(context).recordDao()
        // Reads the DAO directly, bypassing the store, as a map from package to risk level.
        fun levels() = dao.getAll().associate { it.pkgName to it.riskLevel }
        records.addRiskApp(riskApp("p1", 1))
        records.addRiskApp(riskApp("p2", 1))
        // Adding p1 again replaces its row, so each package keeps one row with the latest level.
        records.addRiskApp(riskApp("p1", 3))
        assertEquals(mapOf("p1" to 3, "p2" to 1), levels())
        records.removeRiskApp("p2")
        assertEquals(mapOf("p1" to 3), levels())
        records.replaceRiskApps(listOf(riskApp("p3", 2), riskApp("p4", 1)))
        assertEquals(mapOf("p3" to 2, "p4" to 1), levels())
        // An empty list clears the table rather than being ignored.
        records.replaceRiskApps(emptyList())
        assertEquals(emptyMap<String, Int>(), levels())
    }
}
