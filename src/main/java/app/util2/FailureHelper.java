package app.util2;

public final class FailureHelper {

    /**
     * Forwards the receiver and throwable unchanged to FailureUtils.handleFailure.
     */
    public static final void propagateFailure(FailureReceiver<?> object, Throwable throwable) {
        FailureUtils.handleFailure(object, throwable);
    }
}
