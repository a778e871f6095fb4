/*
 * Declares a fun interface whose invoke takes one P1 and returns R.
 */
package app.http

fun interface Function1<in P1, out R> : Function<R> {
    public operator fun invoke(p1: P1): R
}
