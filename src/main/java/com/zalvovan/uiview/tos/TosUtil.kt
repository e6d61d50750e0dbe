/*
 * Helpers for the terms-of-service views: switching immersive mode on a window and detecting it,
 * converting between Calendar and strings in the yyyy/MM/dd pattern, and computing whole years of
 * age. Immersive handling branches on API level 30. Below it, the code uses the deprecated system
 * UI visibility flags; from 30 on, it uses the WindowInsets APIs. The date helpers build a new
 * SimpleDateFormat with the default locale on each call and return null rather than throwing when
 * input can't be handled.
 */
package com.zalvovan.uiview.tos

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

import com.zalvovan.Log

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal object TosUtil {

    private val TAG = TosUtil::class.java.simpleName

    private const val DATE_FORMAT = "yyyy/MM/dd"

    /**
     * Treats a null window as immersive. Below API 30 only LAYOUT_FULLSCREEN is checked. From API
     * 30 the window counts as non-immersive only when insets exist and both status and navigation
     * bars are visible, so null insets also yield true.
     */
    fun isImmersiveMode(window: Window?): Boolean {
        val decorView = window?.decorView
            ?: return true

        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT < 30) {
            (decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        } else {
            val rootWindowInsets = decorView.rootWindowInsets
            !(
                    rootWindowInsets != null
                            && rootWindowInsets.isVisible(WindowInsets.Type.statusBars())
                            && rootWindowInsets.isVisible(WindowInsets.Type.navigationBars())
                    )
        }
    }

    /**
     * isShow true enters immersive mode by hiding both bars, and false leaves it. Below API 30
     * that means setting all six flags together or clearing every flag to 0, which also drops any
     * unrelated visibility flags on the decor view.
     */
    @Suppress("DEPRECATION")
    fun setImmersiveMode(window: Window?, isShow: Boolean) {
        if (window == null) return

        if (Build.VERSION.SDK_INT < 30) {
            val decorView = window.decorView
            if (isShow) {
                val uiOptions =
                    (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                decorView.setSystemUiVisibility(uiOptions)
            } else {
                decorView.setSystemUiVisibility(0)
            }
        } else {
            val decorView = window.decorView
            val windowInsetsController = decorView.windowInsetsController
            if (isShow) {
                windowInsetsController?.apply {
                    hide(WindowInsets.Type.statusBars())
                    hide(WindowInsets.Type.navigationBars())
                }
            } else {
                windowInsetsController?.apply {
                    show(WindowInsets.Type.statusBars())
                    show(WindowInsets.Type.navigationBars())
                }
            }

            // Only the entering path lets content lay out behind the bars and lets a swipe show
            // them temporarily.
            if (isShow) {
                window.setDecorFitsSystemWindows(false)
                windowInsetsController?.apply {
                    systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        }
    }

    /**
     * Null or unparseable text yields null, while "2000/01/31" gives midnight of that day in the
     * default time zone.
     */
    fun parseCalendar(dateString: String?): Calendar? {
        if (dateString == null) return null
        return try {
            val date = SimpleDateFormat(
                DATE_FORMAT,
                Locale.getDefault()
            ).parse(dateString)

            date?.let { date ->
                Calendar.getInstance().apply {
                    this.time = date
                }
            }
        } catch (e: ParseException) {
            Log.w(TAG, "dateString : $dateString")
            null
        }
    }

    fun parseDateString(calendar: Calendar): String? {
        return try {
            SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(calendar.time)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "parseDateString failed")
            null
        }
    }

    fun parseAge(calendar: Calendar): Int {
        var age: Int

        val currentCalendar: Calendar = Calendar.getInstance()
        val currentYear: Int = currentCalendar.get(Calendar.YEAR)
        val currentMonth: Int = currentCalendar.get(Calendar.MONTH)
        val currentDay: Int = currentCalendar.get(Calendar.DAY_OF_MONTH)

        val birthYear: Int = calendar.get(Calendar.YEAR)
        val birthMonth: Int = calendar.get(Calendar.MONTH)
        val birthDay: Int = calendar.get(Calendar.DAY_OF_MONTH)

        age = currentYear - birthYear

        // Month (0 to 11) times 100 plus day orders dates by month, then day. Someone born May 20
        // gets 420, and on March 10 today gets 210, so 2024 minus 2000 drops to 23. On the
        // birthday itself both values match and no year is removed.
        val birthdayOfYear: Int = birthMonth * 100 + birthDay
        val currentDayOfYear: Int = currentMonth * 100 + currentDay
        if (birthdayOfYear > currentDayOfYear) {
            age--
        }

        return age
    }
}
