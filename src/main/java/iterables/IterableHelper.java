package iterables;

import java.util.Iterator;
import java.util.List;

/**
 * Static forwarders only: each call passes its argument unchanged to SequenceFactory or
 * SequenceOps.
 */
public final class IterableHelper extends SequenceOps {
    public static ElementSequence fromIterator(Iterator iterator) {
        return SequenceFactory.fromIterator(iterator);
    }

    public static Iterable asIterable(ElementSequence sequence) {
        return SequenceOps.asIterable(sequence);
    }

    public static List toList(ElementSequence sequence) {
        return SequenceOps.toList(sequence);
    }
}
