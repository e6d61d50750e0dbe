/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.zalvovan.uiview.internal.template;

public abstract class TemplateBaseMarker {
}
