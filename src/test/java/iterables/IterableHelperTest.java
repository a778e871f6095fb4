/*
 * Checks IterableHelper: a sequence built from an iterator converts to a list, or through
 * asIterable to a for-each source, with the same elements in order. Because the sequence wraps a
 * single iterator, consuming it a second time throws IllegalStateException.
 */
package iterables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.sequences.Sequence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IterableHelperTest {
    @Test
    public void iteratorBecomesSequenceListAndIterable() {
        assertEquals(Arrays.asList(1, 2, 3), IterableHelper.toList(IterableHelper.fromIterator(Arrays.asList(1, 2, 3).iterator())));
        List<Object> seen = new ArrayList<>();
        for (Object o : IterableHelper.asIterable(IterableHelper.fromIterator(Arrays.asList("a", "b").iterator()))) {
            seen.add(o);
        }
        assertEquals(Arrays.asList("a", "b"), seen);
    }

    @Test
    public void sequenceFromIteratorRunsOnlyOnce() {
        Sequence sequence = IterableHelper.fromIterator(Arrays.asList(1).iterator());
        IterableHelper.toList(sequence);
        // The first toList already used the iterator, so a second pass over the sequence throws.
        assertThrows(IllegalStateException.class, () -> IterableHelper.toList(sequence));
    }
}
