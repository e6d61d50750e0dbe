/*
 * Exposes static entry points that each forward their arguments unchanged to SequenceFactories or
 * SequenceOperations and add no logic of their own. fromIterator and constrainOnce go to the
 * factories, while the conversion, drop, join, map and list helpers go to the operations. Because
 * the class also extends SequenceOperations, callers can reach those helpers under either name.
 */
package app.sequence;

import functions.BooleanCallback;

import java.util.Iterator;
import java.util.List;

public abstract class SequenceUtils extends SequenceOperations {
    public static IterableSequence fromIterator(Iterator it) {
        return SequenceFactories.fromIterator(it);
    }

    public static IterableSequence constrainOnce(IterableSequence sequence) {
        return SequenceFactories.constrainOnce(sequence);
    }

    public static Iterable asIterable(IterableSequence sequence) {
        return SequenceOperations.asIterable(sequence);
    }

    public static IterableSequence drop(IterableSequence sequence, int n) {
        return SequenceOperations.drop(sequence, n);
    }

    /**
     * All nine arguments pass through in order, so limit, truncated, mask and marker are
     * interpreted only by SequenceOperations.joinToString.
     */
    public static String joinToString(IterableSequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, BooleanCallback transform, int mask, Object marker) {
        return SequenceOperations.joinToString(sequence, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

    public static IterableSequence map(IterableSequence sequence, BooleanCallback transform) {
        return SequenceOperations.map(sequence, transform);
    }

    public static List toList(IterableSequence sequence) {
        return SequenceOperations.toList(sequence);
    }
}
