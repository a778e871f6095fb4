/*
 * Static pass-throughs that hand Kotlin sequence work to SequenceFactory or the inherited
 * SequenceOps: building a sequence from an iterator, viewing one as Iterable, or collecting it
 * into a List.
 */
package iterables;

import java.util.Iterator;
import java.util.List;

import kotlin.sequences.Sequence;

public final class IterableHelper extends SequenceOps {
    public static Sequence fromIterator(Iterator iterator) {
        return SequenceFactory.fromIterator(iterator);
    }

    public static Iterable asIterable(Sequence sequence) {
        return SequenceOps.asIterable(sequence);
    }

    public static List toList(Sequence sequence) {
        return SequenceOps.toList(sequence);
    }
}
