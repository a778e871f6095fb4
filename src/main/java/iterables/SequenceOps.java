/*
 * Bridges a Kotlin Sequence back to Java: asIterable stays lazy, while toList walks the whole
 * sequence at once into a list.
 */
package iterables;

import java.util.List;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Superclass of IterableHelper: Kotlin's Sequence.asIterable() and toList().
 */
class SequenceOps {
    static Iterable asIterable(Sequence sequence) {
        return SequencesKt.asIterable(sequence);
    }

    static List toList(Sequence sequence) {
        return SequencesKt.toList(sequence);
    }
}
