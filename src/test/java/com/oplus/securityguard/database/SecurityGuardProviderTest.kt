/*
 * Checks SecurityGuardProvider's a_e table through the ContentResolver. Insert returns a Uri
 * ending in the new row id, update and delete return counts, and applyBatch runs its operations as
 * one unit. Failures surface as SQLite's own SQLiteException, a path naming no table included. A
 * batch with one failing operation keeps none of its rows.
 */
package com.oplus.securityguard.database

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteException
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecurityGuardProviderTest {
    private val authority = "com.oplus.securityguard.SecurityGuardProvider"
    private val uri = Uri.parse("content://$authority/a_e")
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    /**
     * Every column except id is filled; the failure test shows that a row holding only auth_code
     * is refused.
     */
    private fun entry(code: String, uid: Int) = ContentValues().apply {
        put("auth_code", code); put("is_enable", 1); put("uid", uid); put("packageName", "com.example")
        put("capability_name", "cap"); put("expiration", 0L); put("last_update_time", 0L); put("cache_time", 0L)
    }

    /**
     * Reads auth_code values in id order. The sequence ends when moveToNext returns false, and use
     * closes the cursor.
     */
    private fun codes(): List<String> = resolver.query(uri, arrayOf("auth_code"), null, null, "id")!!.use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }

    @Test
    fun insertQueryUpdateDeleteAndBatch() {
        // In a fresh database the first row gets id 1.
        assertEquals(1L, ContentUris.parseId(resolver.insert(uri, entry("a", 1))!!))
        assertEquals(1, resolver.update(uri, ContentValues().apply { put("is_enable", 0) }, "auth_code = ?", arrayOf("a")))
        resolver.query(uri, arrayOf("is_enable"), "uid = ?", arrayOf("1"), null)!!.use { c ->
            assertTrue(c.moveToFirst()); assertEquals(0, c.getInt(0))
        }
        // The batch insert gets id 2 and the delete removes row a, which leaves only b.
        val results = resolver.applyBatch(authority, arrayListOf(
            ContentProviderOperation.newInsert(uri).withValues(entry("b", 2)).build(),
            ContentProviderOperation.newDelete(uri).withSelection("auth_code = ?", arrayOf("a")).build()))
        assertEquals(2L, ContentUris.parseId(results[0].uri!!))
        assertEquals(1, results[1].count)
        assertEquals(listOf("b"), codes())
        // A null selection deletes every row; the count is 1 because only b was left.
        assertEquals(1, resolver.delete(uri, null, null))
        assertEquals(emptyList<String>(), codes())
    }

    @Test
    fun failuresAsSqliteSaysAndBatchRollsBack() {
        // The path segment is treated as a table name, so an unknown one fails with SQLite's "no
        // such table".
        val unknown = assertThrows(SQLiteException::class.java) {
            resolver.query(Uri.parse("content://$authority/nosuch"), null, null, null, null)
        }
        assertTrue(unknown.message!!.contains("no such table"))
        // a row without its NOT NULL columns is refused, and a batch holding it leaves nothing behind
        assertThrows(SQLiteException::class.java) { resolver.insert(uri, ContentValues().apply { put("auth_code", "x") }) }
        // The first insert is valid and the second lacks required columns; the whole batch throws
        // and c is not kept either.
        assertThrows(SQLiteException::class.java) {
            resolver.applyBatch(authority, arrayListOf(
                ContentProviderOperation.newInsert(uri).withValues(entry("c", 3)).build(),
                ContentProviderOperation.newInsert(uri).withValue("auth_code", "d").build()))
        }
        assertEquals(emptyList<String>(), codes())
    }
}
