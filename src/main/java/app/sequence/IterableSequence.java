/*
 * Defines a sequence contract whose one method supplies a raw Iterator.
 */
package app.sequence;

import java.util.Iterator;

public interface IterableSequence {
    Iterator iterator();
}
