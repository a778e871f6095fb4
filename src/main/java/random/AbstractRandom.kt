/*
 * Implements the RandomSource draws by delegating each call to the java.util.Random that a
 * subclass returns from getRandom.
 */
package random

import java.util.Random

internal abstract class AbstractRandom : RandomSource() {
    abstract fun getRandom(): Random
    
    override fun nextFloat(): Float {
        return getRandom().nextFloat()
    }
    
    override fun nextInt(): Int {
        return getRandom().nextInt()
    }
    
    override fun nextIntBounded(bound: Int): Int {
        // java.util.Random.nextInt(bound) throws IllegalArgumentException when bound is zero or
        // negative.
        return getRandom().nextInt(bound)
    }
}
