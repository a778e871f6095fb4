/*
 * Covers IntRange as a closed, iterable range of ints. The tests check membership, iteration order
 * and the "start..end" text. They also check that iteration ends at Integer.MAX_VALUE without
 * wrapping, and that a range whose start exceeds its end equals the shared EMPTY instance, hashes
 * like it and yields nothing.
 */
package app.range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntRangeTest {
    /**
     * The for-each goes through IntRange's own iterator, so this list shows exactly what it
     * yields.
     */
    private static List<Integer> values(IntRange range) {
        List<Integer> list = new ArrayList<>();
        for (int i : range) {
            list.add(i);
        }
        return list;
    }

    @Test
    public void containsAndIterates() {
        IntRange range = new IntRange(1, 3);
        assertTrue(range.contains(3));
        assertFalse(range.contains(4));
        assertEquals(Arrays.asList(1, 2, 3), values(range));
        assertEquals("1..3", range.toString());
        // Stops at Int.MAX_VALUE instead of overflowing.
        assertEquals(Arrays.asList(Integer.MAX_VALUE - 1, Integer.MAX_VALUE),
                values(new IntRange(Integer.MAX_VALUE - 1, Integer.MAX_VALUE)));
    }

    @Test
    public void emptyRangesAreEqualAndYieldNothing() {
        IntRange empty = new IntRange(5, 3);
        // Java reaches the Kotlin companion property through Companion.getEMPTY(); the range 5..3
        // must equal it although its bounds differ.
        assertEquals(IntRange.Companion.getEMPTY(), empty);
        assertEquals(IntRange.Companion.getEMPTY().hashCode(), empty.hashCode());
        assertNotEquals(new IntRange(1, 2), new IntRange(1, 3));
        assertFalse(empty.contains(4));
        Iterator<Integer> it = empty.iterator();
        assertFalse(it.hasNext());
        // An iterator with nothing left throws NoSuchElementException instead of returning a
        // value.
        assertThrows(NoSuchElementException.class, it::next);
    }
}
