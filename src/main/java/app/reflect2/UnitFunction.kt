package app.reflect2

import kotlin.Unit as KotlinUnit

/**
 * A [Function] whose result is [KotlinUnit].
 */
internal interface UnitFunction<out V> : Function<KotlinUnit>
