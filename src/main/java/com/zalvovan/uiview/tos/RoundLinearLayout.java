/*
 * A LinearLayout that clips both its own drawing and its children to a rounded rectangle. The
 * constructor parses the corner radius once from an un-namespaced "radius" XML attribute.
 * onSizeChanged rebuilds the clip path to the view's bounds, and onDraw and dispatchDraw clip to
 * that path around the superclass drawing.
 */
package com.zalvovan.uiview.tos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RoundLinearLayout extends LinearLayout {

    /**
     * Holds the corner radius in pixels. It stays 0, which gives square corners, when the view is
     * made in code through the one-argument constructor or without attributes.
     */
    private float radius;
    private Path path = new Path();
    private RectF rect = new RectF();

    public RoundLinearLayout(Context context) {
        super(context);
    }

    public RoundLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context == null || attrs == null) {
            return;
        }

        // A null namespace matches the attribute as written in XML, with no android: or app:
        // prefix.
        String radius = attrs.getAttributeValue(null, "radius");
        if (TextUtils.isEmpty(radius)) {
            this.radius = RoundLinearLayout.dpToPixel(15, context);
            return ;
        }

        // Accepts "12dp" or "12dip", which are converted to pixels, and "12px", which is used as
        // is. Anything else, or a number that fails to parse, falls through to the 15dp default at
        // the end.
        if (radius.endsWith("dp")) {
            try {
                float rd = Float.parseFloat(radius.replace("dp", ""));
                this.radius = RoundLinearLayout.dpToPixel(rd, context);
                return;

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        } else if (radius.endsWith("dip")) {
            try {
                float rd = Float.parseFloat(radius.replace("dip", ""));
                this.radius = RoundLinearLayout.dpToPixel(rd, context);
                return;

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        } else if (radius.endsWith("px")) {
            try {
                this.radius = Float.parseFloat(radius.replace("px", ""));
                return;

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }

        this.radius = RoundLinearLayout.dpToPixel(15, context);

    }

    /**
     * Scales by densityDpi / 160 and truncates to an int. For example, 15dp at 480 dpi gives 15 ×
     * 3 = 45 px, and at 420 dpi gives 15 × 2.625 = 39.375, which becomes 39.
     */
    public static int dpToPixel(float dpValue, Context context) {
        return (int) (dpValue * ((float) context.getResources().getDisplayMetrics().densityDpi / 160));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and then restoring to the same count keeps the clip from affecting anything drawn
        // after this view.
        int count = canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);


        // Resetting first stops round rects from earlier sizes from piling up in the path. The new
        // rect spans the full view bounds.
        path.reset();
        rect.set(0, 0, w, h);
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        path.close();
    }

}
