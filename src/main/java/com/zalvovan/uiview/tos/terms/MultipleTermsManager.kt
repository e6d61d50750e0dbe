/*
 * Singleton for the multiple-terms variant of the terms-of-service flow. It supplies the base
 * manager's hooks for fetching, storing and migrating terms data, and shows one dialog that lists
 * every term. show() runs its checks first. When the session is not ready, it queues
 * showImmediately on the session queue. showImmediately fetches the terms through getTermsData,
 * opens the dialog, and reports the result to the listener when the dialog is dismissed. The
 * dialog reference and isWaitingGMC2Loaded are shared by show, the queued runnable and the
 * lifecycle forwarders.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.content.res.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.TermsListener.Companion.RESULT_CLOSED_SUCCESS
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_ACTIVITY_FINISHING
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_ALREADY_SHOWING
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_API_ALREADY_CALLED
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_CANCELED
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_GMC2_FAILED
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_NOT_CRATE_SESSION
import com.zalvovan.uiview.TermsListener.Companion.RESULT_FAILED_UNKNOWN_ERROR
import java.lang.ref.WeakReference

internal object MultipleTermsManager : TermsOfServiceManager(), TermsCommand {
    /**
     * Held weakly so the manager does not keep a closed dialog or its activity alive. The dismiss
     * listener clears it, and getMultipleTermsDialog returns null once it is gone.
     */
    private var multipleTermsDialogRef: WeakReference<MultipleTermsDialog>? = null
    /**
     * Set when show() queues a deferred call and reset when that runnable runs. While it is true,
     * any further show() fails with RESULT_FAILED_API_ALREADY_CALLED instead of queuing a second
     * call.
     */
    private var isWaitingGMC2Loaded = false
    override val apiCode: Int get() = API_CODE

    override fun requestTermsDataList(onRequestTermsDataList: (Result, TermsNetwork.TermsResult<List<TermsData>>) -> Unit) {
        TermsNetwork.requestMultipleTerms(onRequestTermsDataList)
    }

    override fun getLocalTermsDataList(dataManager: TermsDataManager): List<TermsData> {
        return dataManager.multipleTerms
    }

    override fun hasLocalTermsDataList(dataManager: TermsDataManager): Boolean {
        return dataManager.hasTermsData()
    }

    override fun isRequiredMigration(dataManager: TermsDataManager): Boolean {
        // Outside migration countries this returns false without reading dataManager. Inside them,
        // the result is whether a legacy agreement is stored.
        if (!isMigrationCountry) {
            return false
        }
        val legacyTermsAgreed = dataManager.isLegacyTermsAgreed()
        Log.d(TAG, "legacyTermsAgreed : $legacyTermsAgreed")
        return legacyTermsAgreed
    }

    /**
     * True only when every entry has a recorded answer and no required entry is answered false.
     * For example, list [A, B] with map {A: true} gives false because B has no answer. An empty
     * list gives true.
     */
    override fun isAlreadyAgreed(
        termsDataList: List<TermsData>,
        agreementMap: Map<String, Boolean>
    ): Boolean {
        // 동의 정보가 없거나 필수 약관에 동의하지 않았으면 false
        return termsDataList.all {
            val isAgreed = agreementMap[it.termsCode]
            if (isAgreed == null || (it.isRequired == true && isAgreed == false)) {
                return@all false
            }
            return@all true
        }
    }

    /**
     * Seeds answers from each entry's isRequired flag, so required terms count as agreed and
     * optional ones as declined. If a termsCode appears twice, the later entry's value wins.
     */
    override fun getAgreementMapForMigration(termsDataList: List<TermsData>): Map<String, Boolean> {
        val agreementMap = HashMap<String, Boolean>()
        termsDataList.forEach {
            agreementMap[it.termsCode] = it.isRequired
        }
        return agreementMap
    }

    override fun removeLegacyPreferences(dataManager: TermsDataManager) {
        dataManager.removeLegacyTermsAgreement()
    }

    override fun saveLocalTermsDataList(dataManager: TermsDataManager, termsDataList: List<TermsData>) {
        dataManager.setMultipleTerms(termsDataList)
    }

    fun getMultipleTermsDialog() : MultipleTermsDialog? {
        return multipleTermsDialogRef?.get()
    }

    @JvmStatic
    fun onConfigurationChanged(newConfig: Configuration) {
        // Forwarded only while the dialog is showing. onResume and onStop below forward to any
        // dialog still referenced, whether or not it is showing.
        getMultipleTermsDialog()?.takeIf {
            it.isShowing
        }?.onConfigurationChanged(newConfig)
    }

    @JvmStatic
    fun onResume() {
        getMultipleTermsDialog()?.onForeground()
    }

    @JvmStatic
    fun onStop() {
        getMultipleTermsDialog()?.onBackground()
    }

    @JvmStatic
    fun show(listener: TermsListener?) {
        val activity = ActivityManager.getInstance().activity
        if (activity != null) {
            // Checks run in order: an open dialog, then a call already queued, then session
            // status. Each failure returns without queuing or fetching.
            if (getMultipleTermsDialog()?.isShowing == true) {
                onFailed(listener, RESULT_FAILED_ALREADY_SHOWING, 'w')
                return
            }

            if (isWaitingGMC2Loaded) {
                onFailed(listener, RESULT_FAILED_API_ALREADY_CALLED, 'd')
                return
            }

            val sessionImpl = SessionImpl.getInstance()
            val sessionStatus = sessionImpl.status
            // Only NONE and INITIALIZING defer the call. Any other status goes straight to
            // showImmediately, which itself rejects statuses below INITIALIZED.
            if (sessionStatus == SessionStatus.NONE || sessionStatus == SessionStatus.INITIALIZING) {
                Log.d(TAG, "session not initialized. waiting...")
                isWaitingGMC2Loaded = true
                // The runnable keeps the activity captured now and shows on it once the session
                // queue runs, even if another activity has become current by then.
                sessionImpl.queue.add(Runnable {
                    Log.d(TAG, "reserved show start")
                    isWaitingGMC2Loaded = false
                    showImmediately(activity, listener)
                })
                // Initialization is started only from NONE. While INITIALIZING it is already under
                // way, so queuing is enough.
                if (sessionStatus == SessionStatus.NONE) {
                    sessionImpl.initialize()
                }
                return
            }

            showImmediately(activity, listener)
        } else {
            // With no current activity, nothing is queued or fetched.
            onFailed(listener, RESULT_FAILED_NOT_CRATE_SESSION, 'e')
            return
        }
    }

    private fun showImmediately(activity: Activity, listener: TermsListener?) {
        val sessionImpl = SessionImpl.getInstance()
        // Relies on the ordering of SessionStatus values. This is reached, for example, when a
        // queued runnable runs after initialization did not reach INITIALIZED.
        if (sessionImpl.status < SessionStatus.INITIALIZED) {
            // 세션 초기화가 완료되지 않았으면 실패 처리
            activity.runOnUiThread {
                onFailed(listener, RESULT_FAILED_GMC2_FAILED, 'e')
            }
            return
        }

        // The callback runs after an asynchronous fetch. The activity may have finished, or
        // another dialog may have opened, since show() checked, so both are checked again below.
        getTermsData(activity, this) { result, termsDataList ->
            when (result.first) {
                RESULT_CLOSED_SUCCESS.first -> {
                    if (activity.isFinishing) {
                        onFailed(listener, RESULT_FAILED_ACTIVITY_FINISHING, 'w')
                        return@getTermsData
                    }
                    if (getMultipleTermsDialog()?.isShowing == true) {
                        onFailed(listener, RESULT_FAILED_ALREADY_SHOWING, 'w')
                        return@getTermsData
                    }
                    if (termsDataList != null) {
                        val dialog = MultipleTermsDialog(activity, termsDataList)
                        // A non-null agreementMap means the user submitted answers; null is
                        // reported as a cancel. The reference is then dropped so the next show()
                        // is not rejected as already showing.
                        dialog.setOnDismissListener {
                            val agreementMap = dialog.agreementMap
                            if (agreementMap != null) {
                                onClosed(listener, RESULT_CLOSED_SUCCESS, agreementMap, 'd')
                            } else {
                                onFailed(listener, RESULT_FAILED_CANCELED, 'd')
                            }
                            multipleTermsDialogRef?.clear()
                            multipleTermsDialogRef = null
                        }
                        // Stored before show() so the lifecycle forwarders and the already-showing
                        // check can see the new dialog.
                        multipleTermsDialogRef = WeakReference(dialog)
                        dialog.show()
                        listener?.onOpened()
                    } else {
                        // if data is null
                        Log.e(TAG, "getTermsData succeed but termsDataList is null")
                        onFailed(listener, RESULT_FAILED_UNKNOWN_ERROR, 'e')
                    }
                }
                else -> {
                    // Result codes numerically above the success code are reported as a close with
                    // no agreement map. Codes below it are reported as failures.
                    if (result.first > RESULT_CLOSED_SUCCESS.first) {
                        onClosed(listener, result, null, 'i')
                    } else {
                        onFailed(listener, result, 'e')
                    }
                }
            }
        }
    }

    /**
     * 마이그레이션 대상 국가 여부 판별
     *
     * @return 마이그레이션 대상 국가 이면 true, 아니면 false 반환
     */
    val isMigrationCountry: Boolean
        get() {
            val sessionImpl = SessionImpl.getInstance()
            val termsMigrationCountry = sessionImpl.getUrl("termsMigrationCountry")
            Log.d(TAG, "termsMigrationCountry : $termsMigrationCountry")
            // A missing or empty session value falls back to a built-in default list.
            val migrationCountry = if (termsMigrationCountry.isNullOrEmpty()) "KR,JP" else termsMigrationCountry
            if (migrationCountry.equals("ALL", ignoreCase = true)) {
                return true
            }
            val countryCode = sessionImpl.joinedCountryCode ?: sessionImpl.countryCode ?: ""
            val countryCodes = migrationCountry.split(",")
            for (code in countryCodes) {
                if (code.trim().equals(countryCode, ignoreCase = true)) {
                    Log.d(TAG, "$countryCode is migration country")
                    return true
                }
            }
            Log.d(TAG, "$countryCode is not migration country")
            return false
        }

    private val TAG = MultipleTermsManager::class.java.name
    private const val API_CODE = -1000
}
