/*
 * A callable property reporting whether it is lateinit or const.
 */
package app.reflect2

internal interface Property<out V> : Callable<V> {
    val isLateinit: Boolean
    val isConst: Boolean

    interface Getter<out V> : Function<V>
}
