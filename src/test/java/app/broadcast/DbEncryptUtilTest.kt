/*
 * Robolectric tests of DbEncryptUtil.encryptDatabase on securityguard.db. The first test writes a
 * row through the event store and closes it, then checks several things: the export replaces the
 * file on disk, keeps the version and rows, counts one run in the database_encrypt_times
 * preference, is skipped on a second call, and runs again when forced. The second test checks that
 * a missing file stays missing, with nothing counted and no temporary files left. Stores are
 * closed before and after each test so no connection holds the file.
 */
package app.broadcast

import android.database.sqlite.SQLiteDatabase
import app.prefs.PreferenceStore
import app.risk.model.SecurityEvent
import com.oplus.securityguard.data.SecurityGuardDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DbEncryptUtilTest {
    private val context = RuntimeEnvironment.getApplication()
    private val file = context.getDatabasePath("securityguard.db")

    @Before @After
    fun closeStores() = SecurityStores.closeStores(context)

    /**
     * The unix inode number identifies the file on disk, so a changed value shows the file was
     * replaced rather than rewritten in place.
     */
    private fun inode() = Files.getAttribute(file.toPath(), "unix:ino")

    private fun encrypt(force: Boolean = false) =
        DbEncryptUtil.encryptDatabase(context, "securityguard.db", SecurityGuardDatabase.key, force)

    @Test
    fun exportsExistingDatabaseWithRowsAndVersionOnce() = runBlocking(Dispatchers.IO) {
        SecurityStores.getEventStore(context).saveEvent(SecurityEvent().apply { localId = "L1"; type = 2 })
        // Closing releases every connection, so the export works on a file that nothing holds
        // open.
        SecurityStores.closeStores(context)
        val original = inode()
        encrypt()
        assertEquals(1, PreferenceStore(context).getInt("database_encrypt_times", 0))
        val exported = inode()
        assertNotEquals(original, exported)
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            assertEquals(1, db.version)
            db.rawQuery("select localId from events", null).use { c -> c.moveToFirst(); assertEquals("L1", c.getString(0)) }
        }
        // the flag stops a second export; force runs it again
        encrypt()
        // The unchanged inode shows the unforced call did no work once the counter was set.
        assertEquals(exported, inode())
        encrypt(force = true)
        assertNotEquals(exported, inode())
        // After two exports the store reopens the file and still finds L1.
        assertNotNull(SecurityStores.getEventStore(context).findEventById("L1"))
    }

    @Test
    fun missingFileIsLeftAlone() {
        encrypt()
        assertFalse(file.exists())
        assertEquals(0, PreferenceStore(context).getInt("database_encrypt_times", 0))
        // A null directory listing counts as zero leftover temporary files.
        assertEquals(0, context.cacheDir.listFiles { f -> f.name.startsWith("sqlcipherutils") }?.size ?: 0)
    }
}
