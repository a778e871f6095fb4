/*
 * Describes a callable function by its suspend, inline, external, operator and infix flags.
 */
package app.reflect2

import kotlin.Function as KotlinFunction

internal interface Function<out R> : Callable<R>, KotlinFunction<R> {
    override val isSuspend: Boolean
    val isInline: Boolean
    val isExternal: Boolean
    val isOperator: Boolean
    val isInfix: Boolean
}
