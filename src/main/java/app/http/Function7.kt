/*
 * Marks a seven-input type with result R but declares no invoke.
 */
package app.http

interface Function7<in P1, in P2, in P3, in P4, in P5, in P6, in P7, out R> : Function<R>
