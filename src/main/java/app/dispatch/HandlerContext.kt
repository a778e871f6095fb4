/*
 * Coroutine dispatcher that posts work to an Android Handler. The plain instance always posts. Its
 * immediate twin, built once when the property is initialised, skips the post when the caller is
 * already on the handler's looper. Delays go through postDelayed and resume the continuation
 * undispatched on the handler's thread.
 */
package app.dispatch

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlin.coroutines.CoroutineContext

/**
 * Runs blocks and delayed resumes on the handler's thread. The immediate variant runs a block in
 * place when already on the handler's looper.
 */
@OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)
internal class HandlerContext private constructor(
    private val handler: Handler,
    private val invokeImmediately: Boolean
) : HandlerDispatcher() {
    constructor(handler: Handler) : this(handler, false)

    /**
     * The immediate instance returns itself here, so following immediate stops after one step.
     */
    override val immediate: HandlerContext =
        if (invokeImmediately) this else HandlerContext(handler, true)

    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        handler.postDelayed({ with(continuation) { resumeUndispatched(Unit) } }, timeMillis)
    }
}
