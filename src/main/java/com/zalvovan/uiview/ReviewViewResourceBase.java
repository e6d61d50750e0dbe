/*
 * Empty abstract base class with no members.
 */
package com.zalvovan.uiview;

public abstract class ReviewViewResourceBase {

}
