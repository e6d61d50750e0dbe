/*
 * Shows a full-screen dialog that asks for a birth date and passes the date and the computed age
 * to a listener. The companion creates the dialog on the main looper and keeps the live instance
 * in a SoftReference. Its static calls (dismiss, setProgress, setVisible, onConfigurationChanged)
 * reach that instance through the reference and do nothing once it is cleared or collected.
 * onCreate sets up the window, inflates the views, resets them to the disabled look, then applies
 * any parsable default date. A date picked in the nested DatePickerDialog fills birthDate, and the
 * confirm button reports it through onClosed.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager

import com.zalvovan.Log
import com.zalvovan.termsofservice.databinding.NmTosAgeBinding
import com.zalvovan.uiview.tos.TosUtil

import java.lang.ref.SoftReference
import java.text.DateFormat
import java.util.Calendar

/**
 * The constructor is private, so instances come only from the companion's show, which also wires
 * the listener callbacks.
 */
internal class AgeDialog private constructor(
    private val activity: Activity,
    private val defaultDate: String?,
    theme: Int,
    private val listener: Listener?,
) : Dialog(activity, theme) {
    companion object {
        /**
         * Each show overwrites this, so only the most recently shown dialog can be controlled.
         * Being soft, the referent may be collected, which turns every static call into a no-op.
         */
        internal var dialogRef: SoftReference<AgeDialog>? = null
        private val TAG: String = AgeDialog::class.java.simpleName
        private val COLOR_DISABLED = Color.parseColor("#d7d6d6")
        private val COLOR_ENABLED = Color.parseColor("#fd5338")

        /**
         * Posting lets show be called from any thread; the dialog is built and shown later on the
         * main thread.
         */
        private val handler = Handler(Looper.getMainLooper())

        fun show(
            activity: Activity,
            listener: Listener?,
        ) {
            show(activity, null, listener)
        }

        fun show(
            activity: Activity,
            defaultDate: String?,
            listener: Listener?,
        ) {
            // A finishing activity gets onFailed at once and nothing is posted.
            if (activity.isFinishing) {
                Log.w(TAG, "activity is finishing")
                listener?.onFailed()
                return
            }
            handler.post {
                val dialog =
                    AgeDialog(
                        activity,
                        defaultDate,
                        android.R.style.Theme_Material_NoActionBar,
                        listener,
                    )
                dialog.setOnShowListener { listener?.onOpened() }
                // Cancelling by back press or an outside touch counts as failure. Dismissal only
                // clears the shared reference, so other callbacks are not fired twice.
                dialog.setOnCancelListener { listener?.onFailed() }
                dialog.setOnDismissListener { dialogRef?.clear().also { dialogRef = null } }
                dialogRef = SoftReference(dialog)

                // The window is added unfocusable and becomes focusable right after show, a common
                // way to keep the immersive system-bar state from being reset as the window
                // appears.
                dialog.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                )
                dialog.show()
                dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
        }

        fun dismiss() {
            dialogRef?.get()?.dismiss()
        }

        fun isShowing(): Boolean {
            return dialogRef?.get()?.isShowing ?: false
        }

        fun onConfigurationChanged(newConfig: Configuration) {
            dialogRef?.get()?.onConfigurationChanged(newConfig)
        }

        fun setProgress(isProgress: Boolean) {
            dialogRef?.get()?.setProgress(isProgress)
        }

        fun setVisible(isVisible: Boolean) {
            dialogRef?.get()?.setVisible(isVisible)
        }
    }

    /**
     * If onClosed returns false, the dialog dismisses itself. If it returns true, the dialog stays
     * open, for example while the caller shows setProgress.
     */
    internal interface Listener {
        fun onOpened()

        fun onFailed()

        fun onClosed(
            date: String,
            age: Int,
        ): Boolean
    }

    /**
     * Assigned in onCreate, so setProgress and onConfigurationChanged need the dialog to have been
     * created first.
     */
    private lateinit var binding: NmTosAgeBinding

    /**
     * Read from the activity once, on first use, and reused for both this dialog and the date
     * picker.
     */
    private val activityImmersiveMode by lazy {
        TosUtil.isImmersiveMode(activity.window)
    }

    /**
     * Stays null until a default date parses or the user picks one. While it is null, the confirm
     * button only logs.
     */
    private var birthDate: Calendar? = null
    private var datePickerDialog: DatePickerDialog? = null

    /**
     * This only switches views to the enabled look. Going back to the disabled look happens in
     * initViews or setProgress.
     */
    private fun applyBirthDateSelectedView() {
        birthDate?.let { calendar ->
            binding.nmTosAgeLine.setBackgroundColor(COLOR_ENABLED)
            binding.nmTosAgeText.text =
                DateFormat
                    .getDateInstance(DateFormat.SHORT)
                    .format(calendar.time)
            binding.nmTosAgeButton.setBackgroundColor(COLOR_ENABLED)
            binding.nmTosAgeTextSmall.visibility = View.VISIBLE
        } ?: Log.w(TAG, "birthDate == null")
    }

    private fun initDefaultDate() {
        val defaultDate = defaultDate
        // An empty or unparsable default leaves the dialog in its disabled state with no date
        // shown.
        if (defaultDate.isNullOrEmpty()) {
            Log.d(TAG, "coppaDefaultDate is empty")
            return
        }

        val calendar = TosUtil.parseCalendar(defaultDate)
        if (calendar == null) {
            Log.d(TAG, "Date parsing failed")
            return
        }

        birthDate = calendar
        applyBirthDateSelectedView()
    }

    /**
     * This always resets to the disabled colors, even when a date is already chosen, so callers
     * must re-apply the selection afterwards.
     */
    private fun initViews() {
        binding.nmTosAgeLine.setBackgroundColor(COLOR_DISABLED)
        binding.nmTosAgeButton.setBackgroundColor(COLOR_DISABLED)
        binding.nmTosAgeButton.setOnClickListener {
            birthDate?.let {
                // If the date cannot be formatted, the click is ignored silently.
                val date = TosUtil.parseDateString(it) ?: return@setOnClickListener
                val age = TosUtil.parseAge(it)
                Log.v(TAG, "birthDate : $date, age : $age")
                // With a null listener, the button never dismisses the dialog.
                if (listener != null && !listener.onClosed(date, age)) {
                    dismiss()
                }
            } ?: Log.w(TAG, "birthDate == null")
        }
        binding.nmTosAgeText.setOnClickListener { showDatePickerDialog() }

        var drawable = binding.nmTosAgeProgress.indeterminateDrawable
        // mutate keeps the tint from changing other drawables that share the same constant state.
        drawable = drawable?.mutate()
        // setColorFilter for lower version compatibility
        if (VERSION.SDK_INT >= VERSION_CODES.Q) {
            drawable?.colorFilter = BlendModeColorFilter(COLOR_ENABLED, BlendMode.SRC_IN)
        } else {
            @Suppress("DEPRECATION")
            drawable?.setColorFilter(COLOR_ENABLED, PorterDuff.Mode.SRC_IN)
        }
        binding.nmTosAgeProgress.indeterminateDrawable = drawable
    }

    private fun showDatePickerDialog() {
        // The picker opens on today, and today is also the upper bound.
        val nowCalendar = Calendar.getInstance()
        val year = nowCalendar.get(Calendar.YEAR)
        val month = nowCalendar.get(Calendar.MONTH)
        val day = nowCalendar.get(Calendar.DAY_OF_MONTH)

        val dialog =
            DatePickerDialog(activity, { _, selectedYear, selectedMonth, selectedDay ->
                val selectedCalendar = Calendar.getInstance()
                // set leaves the current time of day in place. So picking today yields a time a
                // few milliseconds after nowCalendar, which the check below clamps back to
                // nowCalendar.
                selectedCalendar.set(selectedYear, selectedMonth, selectedDay)
                if (selectedCalendar.timeInMillis > nowCalendar.timeInMillis) {
                    selectedCalendar.timeInMillis = nowCalendar.timeInMillis
                }

                birthDate = selectedCalendar

                Log.v(TAG, "selectedDate : $birthDate")

                applyBirthDateSelectedView()
                window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }, year, month, day)
        // Stops the picker from offering future dates at all.
        dialog.datePicker.maxDate = nowCalendar.timeInMillis
        dialog.setOnShowListener {
            TosUtil.setImmersiveMode(dialog.window, activityImmersiveMode)
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            // The header year view is looked up by its framework id name and clicked, so the
            // picker opens on the year list. If the view is not found, nothing is clicked.
            val yearPickerId =
                Resources
                    .getSystem()
                    .getIdentifier("date_picker_header_year", "id", "android")
            val yearPickedButton = dialog.datePicker.findViewById<View>(yearPickerId)
            yearPickedButton?.performClick()
        }
        // Clearing the reference keeps setVisible from showing a picker that was already closed.
        dialog.setOnDismissListener { datePickerDialog = null }

        // Checked after building, so a finishing activity never gets a picker and datePickerDialog
        // stays unchanged.
        if (activity.isFinishing) {
            Log.w(TAG, "activity is finishing")
            return
        }
        // The same unfocusable-then-focusable step as the outer dialog; the flag is cleared in the
        // picker's show listener.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        datePickerDialog = dialog
        dialog.show()
    }

    /**
     * Rebuilds the view state. With no date chosen, the second call only logs and the disabled
     * look remains.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        initViews()
        applyBirthDateSelectedView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")

        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        window?.apply {
            requestFeature(Window.FEATURE_NO_TITLE)

            // A translucent black backdrop lets the activity show through behind the dialog
            // content.
            setBackgroundDrawable(ColorDrawable(Color.parseColor("#cc000000")))

            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

            setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            )
        }
        TosUtil.setImmersiveMode(window, activityImmersiveMode)
        if (VERSION.SDK_INT >= VERSION_CODES.P) {
            // use the same display cutout mode as the activity
            window?.apply {
                // The modified attributes are assigned back because the window applies them only
                // on assignment.
                attributes =
                    attributes?.apply {
                        layoutInDisplayCutoutMode =
                            activity.window.attributes.layoutInDisplayCutoutMode
                    }
            }
        }

        super.onCreate(savedInstanceState)

        binding = NmTosAgeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initViews()

        initDefaultDate()
    }

    /**
     * Separate from the companion handler, so removing its callbacks never drops a pending show.
     */
    private val visibleHandler = Handler(Looper.getMainLooper())

    /**
     * Turning progress off always applies the enabled colors, whether or not a date has been
     * chosen.
     */
    fun setProgress(isProgress: Boolean) {
        binding.nmTosAgeText.isClickable = !isProgress
        binding.nmTosAgeLine.setBackgroundColor(if (isProgress) COLOR_DISABLED else COLOR_ENABLED)
        binding.nmTosAgeButton.setBackgroundColor(if (isProgress) COLOR_DISABLED else COLOR_ENABLED)
        binding.nmTosAgeButton.isEnabled = !isProgress
        binding.nmTosAgeProgress.visibility = if (isProgress) View.VISIBLE else View.GONE
    }

    /**
     * Showing waits 300 ms, and earlier pending shows are removed first, so rapid calls result in
     * one show. The picker is shown after the dialog so it stays on top, and it is hidden first.
     */
    fun setVisible(isVisible: Boolean) {
        if (isVisible) {
            visibleHandler.removeCallbacksAndMessages(null)
            visibleHandler.postDelayed({
                show()
                datePickerDialog?.show()
            }, 300L)
        } else {
            datePickerDialog?.hide()
            hide()
        }
    }
}
