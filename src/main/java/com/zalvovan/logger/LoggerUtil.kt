/*
 * Provides logger helpers: a device label built from build properties, the locale from a context
 * or the JVM default, upper-case log level names, and day arithmetic. calculateDateAddingDate uses
 * getCurrentLocale for its formatter.
 */
package com.zalvovan.logger

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object LoggerUtil {
    fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER
        var model = Build.MODEL
        // Manufacturer "M" with model "X1" gives "M X1". A model that already contains the
        // manufacturer is kept as it is.
        if (!model.contains(manufacturer)) model = String.format("%s %s", manufacturer, model)
        return model
    }

    fun getCurrentLocale(context: Context?): Locale {
        return if (context != null) {
            context.resources.configuration.locales.get(0)
        } else {
            Locale.getDefault()
        }
    }

    fun convertLogLevel(level: LogLevel): String = when (level) {
        LogLevel.Info -> "INFO"
        LogLevel.Verbose -> "VERBOSE"
        LogLevel.Debug -> "DEBUG"
        LogLevel.Warning -> "WARNING"
        LogLevel.Error -> "ERROR"
    }

    @SuppressLint("SimpleDateFormat")
    fun calculateDateAddingDate(
        context: Context,
        targetDate: Long,
        adding: Int
    ): Long {
        val dateFormat: DateFormat = SimpleDateFormat(
            "yyyyMMdd", getCurrentLocale(context)
        )
        // Shifts by whole days in milliseconds, so a negative adding moves back. Formatting and
        // then parsing drops the time of day, which yields midnight in the default time zone.
        return dateFormat.parse(dateFormat.format(Date(targetDate + adding * 24L * 60 * 60 * 1000))).time
    }
}
