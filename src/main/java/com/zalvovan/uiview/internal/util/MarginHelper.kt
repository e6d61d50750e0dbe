/*
 * Keeps per-view margin state so a view can be pushed inward by display cutout safe insets without
 * the insets piling up. with() stores one helper in the view's tag, replacing any other tag value,
 * so repeated calls on a view share the saved margins. originMargin holds the margins from before
 * any cutout adjustment, and currentMargin holds the margins after the latest one. onChangedCutout
 * resets the view to the origin, adds the insets, and then saves the result as current.
 */
package com.zalvovan.uiview.internal.util

import android.graphics.Rect
import android.view.DisplayCutout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

class MarginHelper private constructor(private val view: View) {

    private var originMargin: Rect? = null
    private var currentMargin: Rect? = null

    /**
     * Does nothing when the rect is null or the view's params carry no margins.
     */
    private fun applyMargins(rect: Rect?) {
        rect?.let {
            val layoutParam: ViewGroup.MarginLayoutParams? = view.layoutParams as? ViewGroup.MarginLayoutParams
            layoutParam?.setMargins(it.left, it.top, it.right, it.bottom)
        }
    }

    /**
     * Adds the deltas to the existing margins and reassigns layoutParams so the change is applied.
     * Unlike applyMargins, this casts without a check, so the view's params must be
     * MarginLayoutParams.
     */
    fun addMargin(dLeft: Int, dTop: Int, dRight: Int, dBottom: Int) {
        (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
            leftMargin += dLeft
            topMargin += dTop
            rightMargin += dRight
            bottomMargin += dBottom
        }.also {
            view.layoutParams = it
        }
    }

    /**
     * Only the LEFT, TOP, RIGHT and BOTTOM gravities are read, and other values are ignored.
     * Example: safe insets of left 80 and top 0, with gravities LEFT and TOP and origin margins of
     * 10 on every side, give margins of 90, 10, 10, 10. A null cutout changes nothing.
     */
    fun onChangedCutout(cutout: DisplayCutout?, vararg gravities: Int) {
        cutout?.let {
            // On the first call this only records the present margins as the origin. Later calls
            // put the origin back before the insets are added.
            restoreOriginMargin()

            val margins: IntArray = IntArray(4)
            gravities.forEach { gravity: Int ->
                when (gravity) {
                    Gravity.LEFT -> {
                        margins[0] = it.safeInsetLeft
                    }
                    Gravity.TOP -> {
                        margins[1] = it.safeInsetTop
                    }
                    Gravity.RIGHT -> {
                        margins[2] = it.safeInsetRight
                    }
                    Gravity.BOTTOM -> {
                        margins[3] = it.safeInsetBottom
                    }
                }
            }
            addMargin(margins[0], margins[1], margins[2], margins[3])

            saveCurrentMargin()
        }
    }

    /**
     * Falls back to originMargin when no current margin was saved; with neither saved it does
     * nothing.
     */
    fun restoreCurrentMargin() {
        val marginRect: Rect? = currentMargin ?: originMargin

        applyMargins(marginRect)
    }

    fun restoreOriginMargin() {
        if (originMargin == null) {
            saveOriginMargin()
        } else {
            applyMargins(originMargin)
        }
    }

    /**
     * The default reads the view's margins at call time; a null value leaves the stored one
     * unchanged.
     */
    fun saveCurrentMargin(currentMargin: Rect? = view.layoutParams.run {
        toMargin(this)
    }) {
        currentMargin?.let {
            this.currentMargin = it
        }
    }


    /**
     * Also sets currentMargin, so restoreCurrentMargin returns to this origin until a newer
     * current margin is saved.
     */
    fun saveOriginMargin(originMargin: Rect? = view.layoutParams.run {
        toMargin(this)
    }) {
        originMargin?.let {
            this.originMargin = it

            saveCurrentMargin(it)
        }
    }

    companion object {

        /**
         * Returns null for layout params without margins.
         */
        fun toMargin(params: ViewGroup.LayoutParams?): Rect? {
            return (params as? ViewGroup.MarginLayoutParams)?.let {
                Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
            }
        }

        fun with(view: View): MarginHelper {
            return if (view.tag is MarginHelper) {
                view.tag as MarginHelper
            } else {
                val marginWrapper: MarginHelper = MarginHelper(view)

                view.tag = marginWrapper

                marginWrapper
            }
        }
    }
}
