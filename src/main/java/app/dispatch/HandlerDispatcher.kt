/*
 * Declares a sealed base for main-thread coroutine dispatchers that can also schedule delays
 * through Delay.
 */
package app.dispatch

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

@OptIn(InternalCoroutinesApi::class)
sealed class HandlerDispatcher() : MainCoroutineDispatcher(), Delay {
}
