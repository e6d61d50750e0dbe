/*
 * A LinearLayout that clips both its own drawing and its children to a rounded rectangle. The
 * two-argument constructor reads the corner radius from an XML attribute "radius" that has no
 * namespace. onSizeChanged rebuilds the clip path whenever the size changes, and onDraw and
 * dispatchDraw clip the canvas to that path.
 */
package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zalvovan.util.Utils;

public class RoundLinearLayout extends LinearLayout {

    /**
     * Stays 0, giving square corners, when the one-argument constructor is used or attrs is null;
     * otherwise it defaults to 15dp.
     */
    private float radius;
    private RectF rect = new RectF();
    private Path path = new Path();

    public RoundLinearLayout(Context context) {
        super(context);
    }

    public RoundLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (context == null || attrs == null) return;

        // A value ending in "dp" or "dip" is converted from dp, so "8dp" becomes dpToPixel(8); a
        // value ending in "px" is used as pixels. Any other suffix, or a number that cannot be
        // parsed, leaves the 15dp default.
        String radiusText = attrs.getAttributeValue(null, "radius");
        radius = Utils.dpToPixel(15.0f, context);
        if (TextUtils.isEmpty(radiusText)) return;

        if (radiusText.endsWith("dp")) {
            try {
                radius = Utils.dpToPixel(Float.parseFloat(radiusText.replace("dp", "")), context);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (radiusText.endsWith("dip")) {
            try {
                radius = Utils.dpToPixel(Float.parseFloat(radiusText.replace("dip", "")), context);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (radiusText.endsWith("px")) {
            try {
                radius = Float.parseFloat(radiusText.replace("px", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring keeps the clip from carrying over to later drawing on the same
        // canvas.
        int saveCount = canvas.save();
        canvas.clipPath(this.path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.clipPath(this.path);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * The path is rebuilt at each new size, because the rounded rectangle must match the current
     * width and height while the radius stays fixed from construction.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.path.reset();
        this.rect.set(0, 0, w, h);
        this.path.addRoundRect(this.rect, this.radius, this.radius, Path.Direction.CW);
        this.path.close();
    }
}
