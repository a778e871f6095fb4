/*
 * Every create call builds a new DefaultRandom and exposes it only through the RandomSource type.
 */
package random

/**
 * Makes the generator behind the RandomSource companion.
 */
internal object PlatformRandomSource {
    fun create(): RandomSource = DefaultRandom()
}
