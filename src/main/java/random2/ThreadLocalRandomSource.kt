/*
 * Supplies the calling thread's ThreadLocalRandom as the Random behind AbstractRandom.
 */
package random2

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.AbstractRandom

internal class ThreadLocalRandomSource : AbstractRandom() {
    override fun getRandom(): Random =
        ThreadLocalRandom.current()
}
