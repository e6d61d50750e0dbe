/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.zalvovan.uiview.internal.util;

public abstract class UtilBaseMarker { }
