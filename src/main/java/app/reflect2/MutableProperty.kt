package app.reflect2

import app.http.Function2

internal interface MutableProperty<T, V> : Property1<T, V>, Property<V> {
    /**
     * The setter takes a receiver and a new value and returns Unit.
     */
    val setter: Setter<T, V>

    /**
     * The setter of a mutable property, returned by [setter].
     */
    interface Setter<T, V> : UnitFunction<V>, Function2<T, V, Unit>
}
