/*
 * Border properties a layout exposes: color, corner radius, stroke width, and visibility switched
 * per anchor value.
 */
package com.zalvovan.uiview.internal.view;

public interface BorderLayout {

    int getBorderColor();

    float getBorderRadius();

    float getBorderWidth();

    boolean isBorderVisible(int anchor);

    void setBorderColor(int color);

    void setBorderRadius(float radius);

    void setBorderVisible(int anchor, boolean isBorderVisible);

    void setBorderWidth(float width);
}
