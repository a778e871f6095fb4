/*
 * Wraps a Java iterator as a Kotlin Sequence for Java callers, using raw types so any element type
 * passes through.
 */
package iterables;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

final class SequenceFactory {
    private SequenceFactory() {
    }

    /**
     * Kotlin's Iterator.asSequence(): the sequence can be iterated only once.
     */
    static Sequence fromIterator(Iterator iterator) {
        return SequencesKt.asSequence(iterator);
    }
}
