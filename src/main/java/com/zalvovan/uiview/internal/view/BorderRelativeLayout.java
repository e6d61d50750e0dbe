/*
 * RelativeLayout that implements BorderLayout by handing every border property and drawing step to
 * a BorderLayoutHelper built in its constructor. dispatchDraw calls the helper before and after
 * the children draw, onSizeChanged passes it the new size, and setPadding lets it replace the
 * requested padding. Each delegate checks the helper for null and falls back to color 0, radius
 * and width 0f, and visible true, so calls made before the constructor body assigns the helper do
 * not fail.
 */
package com.zalvovan.uiview.internal.view;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public final class BorderRelativeLayout extends RelativeLayout implements BorderLayout {

    /**
     * Null from the super(...) call until the assignment that follows it; every use guards against
     * that window.
     */
    private BorderLayoutHelper helper;

    public BorderRelativeLayout(Context context) {
        this(context, null);
    }

    public BorderRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BorderRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Intrinsics.checkParameterIsNotNull(context, "context");
        helper = new BorderLayoutHelper(this, attrs, defStyleAttr);
    }

    public BorderRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attrs, "attrs");
        // Unlike the other constructors, this one rejects a null attrs.
        helper = new BorderLayoutHelper(this, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Intrinsics.checkParameterIsNotNull(canvas, "canvas");

        // The pre step runs before the children draw and the post step after them, so anything the
        // post step paints lies on top of the children.
        if (helper != null) {
            helper.onPreDispatchDraw(canvas);
        }
        super.dispatchDraw(canvas);
        if (helper != null) {
            helper.onPostDispatchDraw(canvas);
        }
    }

    @Override
    public int getBorderColor() {
        return helper != null ? helper.getBorderColor() : 0;
    }

    @Override
    public float getBorderRadius() {
        return helper != null ? helper.getBorderRadius() : 0f;
    }

    @Override
    public float getBorderWidth() {
        return helper != null ? helper.getBorderWidth() : 0f;
    }

    @Override
    public boolean isBorderVisible(int anchor) {
        return helper != null ? helper.isBorderVisible(anchor) : true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (helper != null) {
            // Passes only the new width and height; the old size is not forwarded.
            helper.onSizeChanged(w, h);
        }
    }

    @Override
    public void setBorderColor(int borderColor) {
        if (helper != null) {
            helper.setBorderColor(borderColor);
        }
    }

    @Override
    public void setBorderRadius(float radius) {
        if (helper != null) {
            helper.setBorderRadius(radius);
        }
    }

    @Override
    public void setBorderVisible(int anchor, boolean isBorderVisible) {
        if (helper != null) {
            helper.setBorderVisible(anchor, isBorderVisible);
        }
    }

    @Override
    public void setBorderWidth(float width) {
        if (helper != null) {
            helper.setBorderWidth(width);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // calculatePadding may return replacement padding in left, top, right, bottom order. A
        // null result, or no helper yet, applies the requested values unchanged.
        int[] padding = null;
        if (helper != null) {
            padding = helper.calculatePadding(left, top, right, bottom);
        }
        if (padding == null) {
            padding = new int[]{left, top, right, bottom};
        }
        super.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }
}
