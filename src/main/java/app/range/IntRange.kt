/*
 * A closed Int interval with step 1, where both start and end are included.
 */
package app.range

public class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1), ClosedRange<Int> {
    override val start: Int get() = first
    override val endInclusive: Int get() = last

    override fun contains(value: Int): Boolean =
            first <= value && value <= last

    override fun isEmpty(): Boolean = first > last

    /**
     * All empty ranges count as equal whatever their bounds, so IntRange(5, 2) equals EMPTY
     * (1..0), and hashCode returns -1 for each of them to match.
     */
    public override fun equals(other: Any?): Boolean =
            other is IntRange && (isEmpty() && other.isEmpty() ||
                    first == other.first && last == other.last)

    public override fun hashCode(): Int =
            if (isEmpty()) -1 else (31 * first + last)

    override fun toString(): String = "$first..$last"

    public companion object {
        /** An empty range of values of type `Int`. */
        public val EMPTY: IntRange = IntRange(1, 0)
    }
}
