/*
 * Robolectric tests of the coroutine dispatcher in MainHandlerHolder, with the main looper
 * advanced by hand through idle and idleFor. The first test checks that a launched block and its
 * resume after delay both run on the main looper, and that the immediate variant runs in place.
 * The second checks that MainExceptionHandler takes a thrown exception and the job ends cancelled.
 */
package app.dispatch

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandlerContextTest {
    private val main = Looper.getMainLooper()
    private val dispatcher = MainHandlerHolder.mainDispatcher!!

    @Test
    fun runsBlockAndDelayedResumeOnMainLooper() {
        val seen = ArrayList<String>()
        CoroutineScope(dispatcher).launch {
            seen += "run " + (Looper.myLooper() == main)
            delay(500)
            seen += "resumed " + (Looper.myLooper() == main)
        }
        // launch only posts the block to the looper, so nothing runs until the looper is idled.
        assertTrue(seen.isEmpty())
        shadowOf(main).idle()
        assertEquals(listOf("run true"), seen)
        // The delay resumes through a delayed message, so the looper clock must move forward by
        // the full 500 ms.
        shadowOf(main).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("run true", "resumed true"), seen)
        // The immediate variant runs in place when already on the main looper.
        CoroutineScope(dispatcher.immediate).launch { seen += "immediate" }
        assertEquals("immediate", seen.last())
    }

    @Test
    fun mainExceptionHandlerTakesTheException() {
        val job = CoroutineScope(dispatcher + MainExceptionHandler()).launch { throw IllegalStateException("boom") }
        shadowOf(main).idle()
        assertTrue(job.isCancelled)
    }
}
