/*
 * Checks that FailureHelper.propagateFailure resumes a suspended continuation with the given
 * throwable. The caller's runCatching must receive that same instance, not a wrapper or a copy.
 */
package app.util2

import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FailureHelperTest {
    @Test
    fun throwableReachesTheSuspendedCaller() {
        val failure = IllegalStateException("failed")
        val caught = runBlocking {
            runCatching { suspendCoroutine<Int> { FailureHelper.propagateFailure(it, failure) } }
        }
        assertSame(failure, caught.exceptionOrNull())
    }
}
