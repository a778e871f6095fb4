/*
 * Supplies AbstractRandom with the Random that its RandomStorage field returns.
 */
package random

import java.util.Random

internal class DefaultRandom : AbstractRandom() {
    private val implStorage = RandomStorage()
    
    override fun getRandom(): Random {
        return implStorage.get()
    }
}
