/*
 * Draws a rounded, colored border around a ViewGroup and clips its children to the same rounded
 * shape. onSizeChanged and every border setter rebuild the shared path and rect, and the setters
 * then invalidate the layout. In each draw pass, onPreDispatchDraw saves the canvas and clips it,
 * and onPostDispatchDraw strokes the border and restores that save, so the two calls must be
 * paired in that order. Padding requested through calculatePadding is stored without the border,
 * and the border width is added on each visible side.
 */
package com.zalvovan.uiview.internal.view;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovan.webview.R;

public final class BorderLayoutHelper {

    public static final Companion Companion = new Companion(null);

    private static final String TAG = BorderLayoutHelper.class.getName();

    /**
     * Clip outline, rebuilt in onSizeChanged from rect and borderRadius.
     */
    private final Path path;
    /**
     * Border bounds, inset by half the stroke width so the whole stroke lands inside the view.
     */
    private final RectF rect;
    private final Paint paint;
    /**
     * Visibility of each side, keyed by Gravity constants; a side that was never stored reads as
     * visible.
     */
    private final SparseBooleanArray borderVisible;
    /**
     * Padding as requested without the border, keyed by side, so refreshPadding can reapply it and
     * the border width can be added again.
     */
    private final SparseIntArray paddingOriginal;

    private int borderColor;
    private float borderRadius;
    private float borderWidth;
    /**
     * Save count taken in onPreDispatchDraw and restored in onPostDispatchDraw.
     */
    private int canvasSave;
    private ViewGroup layout;

    public BorderLayoutHelper(ViewGroup layout, AttributeSet attrs, int defStyleAttr) {
        Intrinsics.checkParameterIsNotNull(layout, "layout");

        path = new Path();
        rect = new RectF();
        paint = new Paint();

        borderVisible = new SparseBooleanArray();
        paddingOriginal = new SparseIntArray();

        initialize(layout, attrs, defStyleAttr);
    }

    public BorderLayoutHelper(ViewGroup layout, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Intrinsics.checkParameterIsNotNull(layout, "layout");
        Intrinsics.checkParameterIsNotNull(attrs, "attrs");

        path = new Path();
        rect = new RectF();
        paint = new Paint();

        borderVisible = new SparseBooleanArray();
        paddingOriginal = new SparseIntArray();

        initialize(layout, attrs, defStyleAttr);
    }

    private final void initialize(ViewGroup layout, AttributeSet attrs, int defStyleAttr) {
        // Below API 18, clipping to a path needs software rendering, so the whole layout drops
        // hardware acceleration there.
        if (Build.VERSION.SDK_INT < 18) {
            layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        borderVisible.put(Gravity.LEFT, true);
        borderVisible.put(Gravity.TOP, true);
        borderVisible.put(Gravity.RIGHT, true);
        borderVisible.put(Gravity.BOTTOM, true);

        paddingOriginal.put(Gravity.LEFT, layout.getPaddingLeft());
        paddingOriginal.put(Gravity.TOP, layout.getPaddingTop());
        paddingOriginal.put(Gravity.RIGHT, layout.getPaddingRight());
        paddingOriginal.put(Gravity.BOTTOM, layout.getPaddingBottom());

        this.layout = layout;

        // Runs refreshPadding after the current message, once construction has finished; new
        // Handler() binds to the calling thread's Looper.
        new Handler().post(new Runnable() {
            public final void run() {
                BorderLayoutHelper.this.refreshPadding();
            }
        });

        // With no attrs, the radius, width and color all stay 0, so nothing visible is drawn until
        // a setter is called.
        if (attrs != null) {
            TypedArray typedArray = layout.getContext().obtainStyledAttributes(attrs, R.styleable.BorderRelativeLayout, defStyleAttr, 0);
            setBorderRadius(typedArray.getDimension(R.styleable.BorderRelativeLayout_borderRadius, 0));
            setBorderWidth(typedArray.getDimension(R.styleable.BorderRelativeLayout_borderWidth, 0));
            setBorderColor(typedArray.getColor(R.styleable.BorderRelativeLayout_borderColor, 0));
            typedArray.recycle();
        }
    }

    /**
     * Does nothing until initialize has set layout.
     */
    private final void refreshPadding() {
        if (layout != null) {
            layout.setPadding(paddingOriginal.get(Gravity.LEFT, 0), paddingOriginal.get(Gravity.TOP, 0),
                    paddingOriginal.get(Gravity.RIGHT, 0), paddingOriginal.get(Gravity.BOTTOM, 0));
        }
    }

    /**
     * Stores the requested padding as the original, then returns it in left, top, right, bottom
     * order, with the border width added on each visible side.
     */
    public final int[] calculatePadding(int left, int top, int right, int bottom) {
        paddingOriginal.put(Gravity.LEFT, left);
        paddingOriginal.put(Gravity.TOP, top);
        paddingOriginal.put(Gravity.RIGHT, right);
        paddingOriginal.put(Gravity.BOTTOM, bottom);

        int borderWidth = (int)this.borderWidth;
        if (Build.VERSION.SDK_INT <= 16) {
            borderWidth /= 3; // smaller border padding on API 16 and below
        }

        // Example: with a border width of 6 and left padding of 10, a visible left side gives 16
        // and a hidden one gives 10.
        int[] padding = new int[]{left + (isBorderVisible(Gravity.LEFT) ? borderWidth : 0),
                top + (isBorderVisible(Gravity.TOP) ? borderWidth : 0),
                right + (isBorderVisible(Gravity.RIGHT) ? borderWidth : 0),
                bottom + (isBorderVisible(Gravity.BOTTOM) ? borderWidth : 0)};

        return padding;
    }

    public final int getBorderColor() {
        return borderColor;
    }

    public final float getBorderRadius() {
        return borderRadius;
    }

    public final float getBorderWidth() {
        return borderWidth;
    }

    public final boolean isBorderVisible(int anchor) {
        return borderVisible.get(anchor, true);
    }

    public final void onPostDispatchDraw(Canvas canvas) {
        Intrinsics.checkParameterIsNotNull(canvas, "canvas");

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(borderColor);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
        // Undoes the clip applied in onPreDispatchDraw.
        canvas.restoreToCount(canvasSave);
    }

    public final void onPreDispatchDraw(Canvas canvas) {
        Intrinsics.checkParameterIsNotNull(canvas, "canvas");

        canvasSave = canvas.save();
        canvas.clipPath(path);
    }

    public final void onSizeChanged(int w, int h) {
        path.reset();

        // Half the stroke, truncated: for a width of 8 and w = 100, the rect spans 4 to 96, so the
        // stroke covers 0 to 100.
        int borderWidth = (int)(this.borderWidth/2);
        // A hidden side is pushed 10000 px past the view edge, so its stroke and rounded corners
        // fall outside the visible area.
        rect.set(isBorderVisible(Gravity.LEFT) ? borderWidth : -10000, isBorderVisible(Gravity.TOP) ? borderWidth : -10000,
                 isBorderVisible(Gravity.RIGHT) ? w-borderWidth : w+10000, isBorderVisible(Gravity.BOTTOM) ? h-borderWidth : h+10000);

        path.addRoundRect(rect, borderRadius, borderRadius, Path.Direction.CW);
        path.close();
    }

    /**
     * Color only affects painting, so the path is not rebuilt.
     */
    public final void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        if (layout != null) {
            layout.invalidate();
        }
    }

    public final void setBorderRadius(float borderRadius) {
        this.borderRadius = borderRadius;
        if (layout != null) {
            onSizeChanged(layout.getWidth(), layout.getHeight());
            layout.invalidate();
        }
    }

    /**
     * Padding is reapplied so that side's border width is added or removed, and the path is
     * rebuilt for the new edges.
     */
    public final void setBorderVisible(int anchor, boolean visible) {
        borderVisible.put(anchor, visible);
        refreshPadding();
        if (layout != null) {
            onSizeChanged(layout.getWidth(), layout.getHeight());
            layout.invalidate();
        }
    }

    public final void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        if (layout != null) {
            onSizeChanged(layout.getWidth(), layout.getHeight());
            // Posted to the layout's queue, so the padding is refreshed after this call returns
            // and picks up the new width.
            layout.post(new Runnable() {
                public final void run() {
                    BorderLayoutHelper.this.refreshPadding();
                }
            });
            layout.invalidate();
        }
    }

    public static final class Companion {
        private Companion() {}

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
