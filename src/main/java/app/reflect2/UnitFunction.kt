package app.reflect2

import app.mapping.KotlinUnit

/**
 * A [Function] whose result is [KotlinUnit].
 */
internal interface UnitFunction<out V> : Function<KotlinUnit>
