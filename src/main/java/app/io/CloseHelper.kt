/*
 * Closes a resource, attaching any close failure to an existing error as suppressed.
 */
package app.io

fun closeWithSuppressed(closeable: AutoCloseable?, mainError: Throwable?) {
    if (closeable == null) return

    if (mainError == null) {
        closeable.close()
    } else {
        runCatching { closeable.close() }.onFailure(mainError::addSuppressed)
    }
}
