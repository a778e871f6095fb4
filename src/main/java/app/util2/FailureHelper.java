/*
 * Passes a continuation and its throwable straight to FailureUtils.handleFailure.
 */
package app.util2;

import kotlin.coroutines.Continuation;

public final class FailureHelper {

    public static final void propagateFailure(Continuation<?> object, Throwable throwable) {
        FailureUtils.handleFailure(object, throwable);
    }
}
