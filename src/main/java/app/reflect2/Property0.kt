/*
 * A property whose value is read by get() with no receiver.
 */
package app.reflect2

import app.http.Function0

internal interface Property0<out V> : Property<V>, Function0<V> {
    fun get(): V
}
