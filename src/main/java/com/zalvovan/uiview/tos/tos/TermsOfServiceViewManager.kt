/*
 * Runs the terms-of-service screen. It inflates the nm_tos layout, moves the shared web view into
 * the terms frame and turns four button layouts into toggles: agree and cancel, for both the terms
 * and the personal-info section. Each tap flips a toggle's selected state and check drawable and
 * records it in buttonStates. checkButtonState then calls the controller's onAllAgree once both
 * agree entries are true, or otherwise onAllCancel once both cancel entries are true. Display
 * cutout insets become margins on the safe-area view. An orientation change reinflates the layout
 * and hands it to the personal controller's view manager again.
 */
package com.zalvovan.uiview.tos.tos

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.view.DisplayCutout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.TermsOfService
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.manager.CutoutManager
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.webkit.NMWebView

internal class TermsOfServiceViewManager(private val tosController: TermsOfServiceController,
                                         config: WebViewConfig.Value,
                                         private val location: Int,
                                         private val personalUrl: String?) : ViewManager(tosController, config) {
    /**
     * Built from activity on first use and then kept as one instance, so the same web view
     * outlives every reinflation of the layout.
     */
    private val webView: WebView by lazy {
        NMWebView(activity)
    }

    private val buttons: ArrayList<ViewGroup?> = ArrayList<ViewGroup?>()
    /**
     * Keyed by the four button layout IDs, all starting false. A lookup through a missing view
     * falls back to key 0, which is not preset, so it reads as false.
     */
    private val buttonStates: HashMap<Int, Boolean> by lazy {
        hashMapOf(R.id.nm_tos_terms_button_layout to false,
            R.id.nm_tos_terms_cancel_button_layout to false,
            R.id.nm_tos_personal_button_layout to false,
            R.id.nm_tos_personal_cancel_button_layout to false)
    }

    private val cutoutManager: BaseCutoutManager by lazy {
        object : CutoutManager(activity, this, config) {
            /**
             * Both stay null, so the getters below give the base class no script function name or
             * parameter.
             */
            private val jsCutoutFunctionName: String? = null
            private val jsCutoutFunctionParam: String? = null

            override fun getJsCutoutFunctionName(): String? {
                return jsCutoutFunctionName
            }

            override fun getJsCutoutFunctionParam(): String? {
                return jsCutoutFunctionParam
            }

            override fun onChangedCutout(cutout: DisplayCutout) {
                // DisplayCutout safe insets exist only from API 28, so older devices leave the
                // safe area as it is.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return
                }

                val safeArea = viewManager.safeArea
                val params = safeArea?.layoutParams as? ViewGroup.MarginLayoutParams

                // Nothing changes when the safe area is absent or its params are not margin
                // params. Otherwise each cutout inset becomes the matching margin, and the params
                // are assigned back so the view lays out again.
                safeArea?.let { v ->
                    params?.let { layoutParams ->
                        layoutParams.topMargin = cutout.safeInsetTop
                        layoutParams.leftMargin = cutout.safeInsetLeft
                        layoutParams.bottomMargin = cutout.safeInsetBottom
                        layoutParams.rightMargin = cutout.safeInsetRight

                        v.layoutParams = layoutParams
                    }
                }
            }
        }
    }

    /**
     * These are getters, not cached fields, so each read looks the view up in the current layout
     * and picks up views created by a reinflation.
     */
    private val termsAgreeButton: ViewGroup?
        get() = findViewById<ViewGroup>(R.id.nm_tos_terms_button_layout)

    private val personalAgreeButton: ViewGroup?
        get() = findViewById<ViewGroup>(R.id.nm_tos_personal_button_layout)

    private val termsCancelButton: ViewGroup?
        get() = findViewById<ViewGroup>(R.id.nm_tos_terms_cancel_button_layout)

    private val personalCancelButton: ViewGroup?
        get() = findViewById<ViewGroup>(R.id.nm_tos_personal_cancel_button_layout)

    private val personalFrame: View?
        get() = findViewById<View>(R.id.nm_tos_personal_layout)

    private val termsFrame: View?
        get() = findViewById<View>(R.id.nm_tos_terms_layout)

    private val personalViewManager: BaseViewManager
        get() = tosController.personalController.viewManager

    private fun checkButtonState() {
        // Agree is tested first, so if all four entries are true, only onAllAgree is called. With
        // terms agree true and personal agree false, neither callback fires.
        val isAllAgree = (buttonStates[termsAgreeButton?.id ?: 0] ?: false)
                && (buttonStates[personalAgreeButton?.id ?: 0] ?: false)
        val isAllCancel = (buttonStates[termsCancelButton?.id ?: 0] ?: false)
                && (buttonStates[personalCancelButton?.id ?: 0] ?: false)

        if (isAllAgree) {
            tosController.onAllAgree()
        } else if (isAllCancel) {
            tosController.onAllCancel()
        }
    }

    /**
     * Expects each button layout to hold a ViewGroup whose child 0 is the check view and child 1
     * is the label. Any other structure yields null, and the text is left unset.
     */
    private fun getTextViewInButton(group: ViewGroup?) : TextView? {
        return ((group?.getChildAt(0) as? ViewGroup)?.getChildAt(1) as? TextView)
    }

    private fun setChecked(group: ViewGroup?, checked: Boolean? = null) {
        // Ignores views not registered by initCustomViews. Before that runs, calls do nothing.
        if (!buttons.contains(group)) {
            return
        }

        // A null checked reapplies the stored state. For example, after reinflation a toggle
        // stored as true gets the pressed check drawable back without being tapped.
        val checkedValue: Boolean? = checked ?: buttonStates[group?.id ?: 0]
        val state = checkedValue ?: false

        group?.isSelected = state

        val checkView = (group?.getChildAt(0) as? ViewGroup)?.getChildAt(0)
        if (state) {
            checkView?.setBackgroundResource(R.drawable.nm_tos_agree_check_pressed)
        } else {
            checkView?.setBackgroundResource(R.drawable.nm_tos_agree_check)
        }

        // checkButtonState runs on every call, including the initial pass in initCustomViews. If
        // the stored states already qualify, a controller callback fires during setup.
        buttonStates[group?.id ?: 0] = state
        checkButtonState()
    }

    override fun getCutoutManager(): BaseCutoutManager {
        return cutoutManager
    }

    override fun getErrorLayout(): ViewGroup? {
        return findViewById<ViewGroup>(R.id.nm_tos_terms_error_layout)
    }

    override fun getMainFrame(): ViewGroup? {
        return findViewById<ViewGroup>(R.id.nm_tos_agree_layout)
    }

    override fun getProgressBar(): ProgressBar? {
        return findViewById<ProgressBar>(R.id.nm_tos_terms_progressbar)
    }

    override fun getSafeArea(): ViewGroup? {
        return findViewById<ViewGroup>(R.id.nm_tos_agree_total_layout)
    }

    override fun getWebView(): WebView {
        return webView
    }

    override fun inflate(): View {
        val view = this.inflate(R.layout.nm_tos)
        // The same inflated view is also set as the personal controller's content.
        personalViewManager.setContentView(view)

        return view
    }

    override fun initCustomViews(views: Map<String, View>) {
        super.initCustomViews(views)

        // Cleared first so a reinflation does not leave stale views or duplicates in the list.
        buttons.clear()
        buttons.apply {
            add(termsAgreeButton)
            add(personalAgreeButton)
            add(termsCancelButton)
            add(personalCancelButton)
        }

        getTextViewInButton(termsAgreeButton)?.text = localeContext.getString(R.string.nm_terms_of_service_accept)
        getTextViewInButton(termsCancelButton)?.text = localeContext.getString(R.string.nm_terms_of_service_cancel)
        getTextViewInButton(personalAgreeButton)?.text = localeContext.getString(R.string.nm_terms_of_service_accept)
        getTextViewInButton(personalCancelButton)?.text = localeContext.getString(R.string.nm_terms_of_service_cancel)

        // In LOCATION_INFO the terms agree button gets the pressed background and black label
        // text.
        if (location == TermsOfService.LOCATION_INFO) {
            termsAgreeButton?.setBackgroundResource(R.drawable.nm_tos_agree_pressed)

            getTextViewInButton(termsAgreeButton)?.setTextColor(Color.BLACK)
        }

        // A tap passes the negation of the current selected state. The call after it applies the
        // stored state to the newly found view.
        buttons.forEach { group ->
            group?.setOnClickListener { _ ->
                setChecked(group = group, checked = !group.isSelected)
            }
            setChecked(group = group)
        }
    }

    override fun initMain(main: ViewGroup?, contents: ViewGroup?, frame: ViewGroup?) {
        super.initMain(main, contents, frame)

        // Without a personal URL the personal frame is hidden. weightSum 1 lets the remaining
        // terms section take the whole layout.
        if (personalUrl == null) {
            personalFrame?.visibility = View.GONE
            (main as? LinearLayout)?.let { layout ->
                layout.weightSum = 1f
                layout.gravity = Gravity.NO_GRAVITY
            }

            // Without a personal-info section its buttons count as already answered
            buttonStates[personalAgreeButton?.id ?: 0] = true
            buttonStates[personalCancelButton?.id ?: 0] = true
        }

        // Padding is in pixels: 50 above and below in portrait, 50 left and right otherwise.
        val orientation = activity.applicationContext.resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            contents?.setPadding(0, 50, 0, 50)
        } else {
            contents?.setPadding(50, 0, 50, 0)
        }

        // The cancel toggles are shown only in LOCATION_INFO. Elsewhere they are hidden and cannot
        // be tapped.
        if (location != TermsOfService.LOCATION_INFO) {
            termsCancelButton?.visibility = View.GONE
            personalCancelButton?.visibility = View.GONE
        }
    }

    override fun initTitleBar(titleBar: ViewGroup?, backButton: TextView?, closeButton: View?) {
        super.initTitleBar(titleBar, backButton, closeButton)

        val titleView = findViewById<TextView>(R.id.nm_tos_title)
        val titleResId = if (location == TermsOfService.LOCATION_INFO) {
            R.string.nm_terms_of_service_lbs_title
        } else {
            R.string.nm_terms_of_service_title
        }
        titleView?.text = localeContext.getString(titleResId)
    }

    override fun initWebView(webView: WebView?) {
        super.initWebView(webView)

        webView?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        webView?.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        (webView?.parent as? ViewGroup)?.removeView(webView)

        // The kept web view is first detached from any earlier parent. It is then inserted at
        // index 0, so it draws beneath the frame's other children.
        val frame = findViewById<ViewGroup>(R.id.nm_tos_terms_webview_layout)
        frame?.addView(webView, 0)
    }

    /**
     * Keyboard visibility has no effect on this screen.
     */
    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        // no-op
    }

    override fun onOrientationChanged(orientation: Int) {
        // Rebuilds the layout for the new orientation. The new content view must be passed to the
        // personal view manager again, as inflate does.
        this.reinflate(R.layout.nm_tos)
        personalViewManager.setContentView(contentView)
    }
}
