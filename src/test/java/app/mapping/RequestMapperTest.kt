/*
 * Checks that RequestMapper.map defers its initialiser until the first read, runs it once and then
 * serves the stored value, and that an initialiser which throws leaves nothing stored, so the next
 * read runs it again.
 */
package app.mapping

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestMapperTest {
    @Test
    fun mapInitialisesOnceOnFirstRead() {
        var calls = 0
        val mapped = RequestMapper.map { ++calls; "value" }
        assertFalse(mapped.isInitialized())
        val value by mapped
        assertEquals("value", value)
        assertEquals("value", value)
        assertEquals(1, calls)
    }

    @Test
    fun failedInitialiserRunsAgainOnNextRead() {
        var calls = 0
        // The first run throws from error(); the second returns calls, which is 2 by then.
        val mapped = RequestMapper.map { if (++calls == 1) error("first") else calls }
        assertThrows(IllegalStateException::class.java) { mapped.value }
        assertEquals(2, mapped.value)
    }
}
