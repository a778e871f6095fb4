/*
 * Java-callable wrappers over emptyList and listOf; @JvmStatic lets Java call them without going
 * through INSTANCE.
 */
package collections

/**
 * The list helpers the stores and DataParser call, handed on to Kotlin's own lists.
 */
object Lists {
    @JvmStatic
    fun <T> empty(): List<T> = emptyList()

    @JvmStatic
    fun <T> of(element: T): List<T> = listOf(element)

    // Kotlin's twin of this is internal to its standard library.
    @JvmStatic
    fun throwIndexOverflow(): Nothing = throw ArithmeticException("Index overflow has happened.")
}
