/*
 * A property read by get(receiver), exposing its getter and a per-receiver delegate.
 */
package app.reflect2

import app.http.Function1

internal interface Property1<T, V> : Property<V>, Function1<T, V> {
    val getter: Getter<T, V>
    fun get(receiver: T): V

    interface Getter<T, V> : Property.Getter<V>, Function1<T, V>

    fun getDelegate(receiver: T): Any?
}
