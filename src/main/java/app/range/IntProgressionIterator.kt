/*
 * Walks an Int progression from first toward last by step, yielding nothing when step points away
 * from last.
 */
package app.range

import java.util.NoSuchElementException

internal class IntProgressionIterator(
    first: Int,
    last: Int,
    private val step: Int
) : IntIterator() {
    private val finalElement = last
    private var hasNext: Boolean =
        if (step > 0) first <= last else first >= last
    private var next = if (hasNext) first else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next
        // Ends only when the value equals last, so last must lie on the step grid from first, e.g.
        // 1, 3, 5 for first 1, last 5, step 2.
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value
    }
}
