/*
 * Maps a Kotlin class to its Java class and swaps each primitive type for its boxed wrapper class,
 * so the result can be used where an object class is required.
 */
package app.reflect

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.toJavaObjectClass(): java.lang.Class<T> {
    var clazz: java.lang.Class<*> = this.java

    if (clazz.isPrimitive) {
        // For example, Int::class.java is the primitive int, which maps to java.lang.Integer.
        clazz = when (clazz.name) {
            "boolean" -> Boolean::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "void" -> Void::class.java
            else -> clazz
        }
    }

    return clazz as java.lang.Class<T>
}
