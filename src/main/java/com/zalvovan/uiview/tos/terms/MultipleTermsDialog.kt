/*
 * Shows a list of terms in a RecyclerView and records the user's choices, and touching outside the
 * dialog does not close it. The adapter turns the agree button on only while it reports that every
 * required item is checked. Pressing the button collects each item's checked state by terms code,
 * logs it, shows an optional toast, passes the map to TermsOfServiceManager and dismisses the
 * dialog. The window copies the activity's immersive and cutout settings. The host forwards
 * onConfigurationChanged, onForeground and onBackground, and onConfigurationChanged needs onCreate
 * to have run first because binding is lateinit.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.epicgames.ue4.DisplayCutoutHelper
import com.zalvovan.Log
import com.zalvovan.termsofservice.R
import com.zalvovan.termsofservice.databinding.NmTosMultipleBinding
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.uiview.tos.TosUtil
import com.zalvovan.uiview.tos.toast.NMToast

class MultipleTermsDialog(
    private val activity: Activity,
    private val termsDataList: List<TermsData>
) : Dialog(activity) {

    private lateinit var binding: NmTosMultipleBinding

    /**
     * Stays null until agree runs. After that it maps each terms code to whether its box was
     * checked.
     */
    var agreementMap: Map<String, Boolean>? = null


    private val adapter: MultipleTermsAdapter by lazy {
        // Tapping a detail opens the item's url in a dimmed WebView with no title bar. The check
        // callback does nothing, so only onAllRequiredChecked changes the button's state.
        MultipleTermsAdapter(onDetailClick = { _, termsData, _ ->
            WebView.contents(termsData.url).config(
                WebViewConfig().useDim(true).useTitleBar(false)
            ).show()
        }, onAllRequiredChecked = {
            binding.nmTosAgreeButton.isEnabled = it
        }, onCheck = { _, _, _, _ -> })
    }

    /**
     * This is read once, during init, from the activity window, so later changes to the activity's
     * mode are not picked up.
     */
    private val activityImmersiveMode: Boolean by lazy { TosUtil.isImmersiveMode(activity.window) }

    private val handler: Handler = Handler(Looper.getMainLooper())

    init {
        window?.apply {
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(ColorDrawable(Color.parseColor("#7F000000")))
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }

        TosUtil.setImmersiveMode(window, activityImmersiveMode)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Match the activity's display cutout mode
            this.window?.attributes?.also {
                DisplayCutoutHelper.setCutoutMode(it, activity.window?.attributes?.layoutInDisplayCutoutMode)
            }
        }
        setCanceledOnTouchOutside(false)
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        // Re-reads the width dimension for the new configuration and rebinds every row.
        binding.nmTosBackground.layoutParams.width = context.resources.getDimensionPixelSize(R.dimen.nm_tos_background_width)
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = NmTosMultipleBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window?.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

        binding.nmTosList.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@MultipleTermsDialog.adapter
        }

        adapter.submitList(termsDataList.toMutableList())

        binding.nmTosAgreeButton.setOnClickListener {
            agree()
        }
    }

    fun onForeground() {
        Log.d(TAG, "onForeground")
        // Clearing pending posts means that several quick calls lead to one show, 300 ms after the
        // last call.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            show()
        }, 300)
    }

    fun onBackground() {
        Log.d(TAG, "onBackground")
        hide()
        super.onStop()
    }

    override fun show() {
        // The window is shown without taking focus and then made focusable again. When focus
        // arrives, onWindowFocusChanged restores immersive mode.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Exception) { }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            TosUtil.setImmersiveMode(window, activityImmersiveMode)
        }
    }

    private fun agree() {
        // If two items share a terms code, the later item's state wins.
        val map: MutableMap<String, Boolean> = HashMap()
        adapter.getItems().forEach {
            map[it.termsCode] = it.checked

            // The log value is 1 for a checked item and 2 for an unchecked one.
            TosLog.sendPlatformLog("TERMS_OF_SERVICE", "AGREE_MULTI", if (it.checked) 1 else 2, it.termsCode)

            // A toast appears only for items with useAlert set and a non-empty message for their
            // current state.
            if (it.useAlert && it.checked && it.agreedMessage.isNotEmpty()) {
                NMToast.makeText(activity, it.agreedMessage, Toast.LENGTH_LONG).show()
            }

            if (it.useAlert && !it.checked && it.disagreedMessage.isNotEmpty()) {
                NMToast.makeText(activity, it.disagreedMessage, Toast.LENGTH_LONG).show()
            }
        }
        agreementMap = map
        TermsOfServiceManager.Companion.agree(activity.applicationContext, agreementMap!!)
        dismiss()
    }

    companion object {
        private val TAG = MultipleTermsDialog::class.java.name
    }
}
