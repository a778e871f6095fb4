/*
 * Declares a fun interface with a no-argument invoke returning R.
 */
package app.http

fun interface Function0<out R> : Function<R> {
    public operator fun invoke(): R
}
