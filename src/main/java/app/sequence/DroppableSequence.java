/*
 * Extends the iterable sequence contract with a drop operation taking an int.
 */
package app.sequence;

public interface DroppableSequence extends IterableSequence {
    IterableSequence drop(int i);
}
