/*
 * Marks a five-input type with result R but declares no invoke.
 */
package app.http

interface Function5<in P1, in P2, in P3, in P4, in P5, out R> : Function<R>
