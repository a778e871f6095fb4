/*
 * Read-only description of a callable member, shaped like Kotlin reflection: call and callBy
 * invoke it, and the properties report its parameters, return type, type parameters and modifiers.
 */
package app.reflect2

import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.KType

internal interface Callable<out R> : KAnnotatedElement {
    fun call(vararg args: Any): R
    fun callBy(args: Map<Any, Any>): R
    val parameters: List<Any>
    val returnType: KType
    val isSuspend: Boolean
    val typeParameters: List<Any>
    /**
     * Nullable, so an implementation may report no Visibility constant.
     */
    val visibility: Visibility?
    val isFinal: Boolean
    val isOpen: Boolean
    val isAbstract: Boolean
}
