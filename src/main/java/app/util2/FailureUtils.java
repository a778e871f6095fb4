/*
 * Java entry point for failing a suspended call: the throwable is wrapped in a Kotlin Result
 * failure before resuming.
 */
package app.util2;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

final class FailureUtils {
    private FailureUtils() {
    }

    /**
     * Resumes the continuation with a failed Result, so the suspended caller gets the throwable.
     */
    static void handleFailure(Continuation<?> receiver, Throwable throwable) {
        receiver.resumeWith(ResultKt.createFailure(throwable));
    }
}
