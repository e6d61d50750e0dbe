/*
 * Declares an empty package-private abstract subtype of BaseSequence that adds no members.
 */
package app.sequence;

abstract class DerivedBaseSequence extends BaseSequence {
}
