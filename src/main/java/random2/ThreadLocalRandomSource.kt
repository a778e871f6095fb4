package random2

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.AbstractRandom

class ThreadLocalRandomSource : AbstractRandom() {
    /**
     * Fetched on every access so each calling thread gets its own generator; do not cache it.
     */
    override val random: Random
        get() = ThreadLocalRandom.current()
}
