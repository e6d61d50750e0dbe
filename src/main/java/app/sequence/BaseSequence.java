/*
 * Declares an empty package-private abstract base type for sequence classes.
 */
package app.sequence;

abstract class BaseSequence {
}
