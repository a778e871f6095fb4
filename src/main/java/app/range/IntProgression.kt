/*
 * Arithmetic progression of Ints whose last value is fixed once, at construction.
 */
package app.range

/**
 * Ints from first by step; last is the final value the steps reach within endInclusive, where
 * IntProgressionIterator stops.
 */
public open class IntProgression internal constructor(start: Int, endInclusive: Int, private val step: Int) : Iterable<Int> {
    public val first: Int = start

    public val last: Int = when {
        // Steps back from endInclusive to a value reachable from start: start 0, end 10, step 3
        // gives (1 - 0).mod(3) = 1, so last is 9.
        step > 0 && start < endInclusive -> endInclusive - (endInclusive.mod(step) - start.mod(step)).mod(step)
        // Mirror case: 10 down to 0 by -3 gives 0 + (1 - 0).mod(3) = 1.
        step < 0 && start > endInclusive -> endInclusive + (start.mod(-step) - endInclusive.mod(-step)).mod(-step)
        else -> endInclusive
    }

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)
}
