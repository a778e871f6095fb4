package app.reflect2

/**
 * A [Function] whose result is [Unit].
 */
internal interface UnitFunction<out V> : Function<Unit>
