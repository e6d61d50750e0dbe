/*
 * Shows one terms-of-service document, selected by a terms code, in a web view and reports the
 * outcome to a TermsListener. show checks the code, fetches terms data through getTermsData with
 * the command built by getTermsCommand, then opens WebView with SingleTermsContents. It maps the
 * web view's CLOSED, OPENED and FAILED events to onClosed, onOpened or onFailed. The command ties
 * every step to that one code: it wraps the single network result in a list, reads and writes
 * local data under the code, and handles the legacy LBS agreement migration.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState

internal object SingleTermsManager : TermsOfServiceManager() {
    const val LBS_TERMS_CODE = "location_info_ko"

    private val TAG = SingleTermsManager::class.java.name

    override val apiCode: Int
        get() = -2000

    @JvmStatic
    fun show(termsCode: String?, listener: TermsListener?) {
        if (termsCode.isNullOrEmpty()) {
            // A null or empty code fails at once, before any activity lookup or network request.
            onFailed(listener, TermsListener.RESULT_FAILED_TERMS_CODE_EMPTY, 'e')
            return
        }
        val activity = ActivityManager.getInstance().activity
        // The callback gets a result pair and the terms list, and the when branches below are
        // tested in order.
        getTermsData(activity, getTermsCommand(termsCode)) { result, termsList ->
            when {
                // Codes above the success code are reported as a close with no agreement map. So
                // the next branch catches only codes below it, and reaching the third branch means
                // the code equals success.
                result.first.toInt() > TermsListener.RESULT_CLOSED_SUCCESS.first.toInt() -> {
                    onClosed(listener, result, null, 'i')
                }
                result.first.toInt() != TermsListener.RESULT_CLOSED_SUCCESS.first.toInt() -> {
                    onFailed(listener, result, 'e')
                }
                // Success with no first item is still treated as an error, since there is nothing
                // to show.
                termsList == null || termsList.getOrNull(0) == null -> {
                    Log.e(TAG, "getTermsData succeed but termsDataList is null")
                    onFailed(listener, TermsListener.RESULT_FAILED_UNKNOWN_ERROR, 'e');
                }
                else -> {
                    val termsData = termsList[0]
                    WebView
                        .contents(SingleTermsContents(termsData))
                        .listener(object: OnWebViewEventListener {
                            override fun onEvent(event: WebViewState, result: WebViewResult) {
                                // Events other than CLOSED, OPENED and FAILED are ignored.
                                when (event) {
                                    WebViewState.CLOSED -> {
                                        // A result code other than 1 counts as not agreed. For a
                                        // required term this is a failure. For an optional term it
                                        // becomes RESULT_CLOSED_CANCELED_OPTIONAL below.
                                        if (result.resultCode != 1 && termsData.isRequired) {
                                            onFailed(listener, TermsListener.RESULT_FAILED_CANCELED, 'd')
                                        } else {
                                            // The agreement map holds the agreed code only when
                                            // the result data is TermsData. Otherwise the close is
                                            // reported with a null map.
                                            val map = (result.data as? TermsData)?.let {
                                                hashMapOf(it.termsCode to true) }
                                            val sdkResult = if (!termsData.isRequired && result.resultCode != 1) {
                                                TermsListener.RESULT_CLOSED_CANCELED_OPTIONAL
                                            } else {
                                                TermsListener.RESULT_CLOSED_SUCCESS
                                            }
                                            onClosed(listener, sdkResult, map, 'd')
                                        }
                                    }
                                    WebViewState.OPENED -> {
                                        listener?.onOpened()
                                    }
                                    WebViewState.FAILED -> {
                                        val resultCode = result.resultCode
                                        // Only the numeric part of RESULT_CLOSED_ALREADY_AGREED is
                                        // compared, and a match is reported as a close rather than
                                        // a failure.
                                        if (resultCode == TermsListener.RESULT_CLOSED_ALREADY_AGREED.first) {
                                            onClosed(listener, TermsListener.RESULT_CLOSED_ALREADY_AGREED, null, 'i')
                                        } else if (result.resultCode <= -6500000) {
                                            // 앞단에서 에러를 핸들링 못한 케이스 (잘 못된 상태인 케이스)
                                            val create = { code: Int ->
                                                WebViewResult.create(code, 0).resultCode
                                            }
                                            // Codes at or below -6500000 are matched by rebuilding
                                            // web view result codes from the raw values 10 and 8.
                                            // Any other code in that range is logged and reported
                                            // as an unknown error.
                                            val sdkResult = when (resultCode) {
                                                create(10) -> TermsListener.RESULT_FAILED_ACTIVITY_FINISHING
                                                create(8) -> TermsListener.RESULT_FAILED_ALREADY_SHOWING
                                                else -> {
                                                    Log.w(TAG, "WebViewKit occurred unkown error : [${result.resultCode}] ${result.message}")
                                                    TermsListener.RESULT_FAILED_UNKNOWN_ERROR
                                                }
                                            }
                                            onFailed(listener, sdkResult, 'w')
                                        } else {
                                            // 나쁜 케이스이지만 예상 가능한 상태임 (네트워크 에러 등)
                                            onFailed(listener, result.resultCode to result.message, 'w')
                                        }
                                    }
                                    else -> {}
                                }
                            }
                        }).show()
                }
            }
        }
    }

    /**
     * Builds a TermsCommand bound to one terms code. That code serves as the identity for the
     * network lookup, local storage and agreement checks.
     */
    fun getTermsCommand(termsCode: String): TermsCommand {
        val code = termsCode
        return object : TermsCommand {
            override fun requestTermsDataList(onRequestTermsDataList: (Result, TermsNetwork.TermsResult<List<TermsData>>) -> Unit) {
                // Wraps the single network result in a list of zero or one item and keeps its
                // json, code and message. This gives the caller the same list-shaped result it
                // expects.
                TermsNetwork.requestSingleTerms(code) { result, termsResult ->
                    val termsDataList = ArrayList<TermsData>()
                    termsResult.resultData?.let {
                        termsDataList.add(it)
                    }
                    val single = TermsNetwork.TermsResult<List<TermsData>>(
                        termsResult.json,
                        termsResult.resultCode,
                        termsResult.resultMessage,
                        termsDataList
                    )
                    onRequestTermsDataList(result, single)
                }
            }

            /**
             * Returns a one-item list when local data exists for the code, else an empty list.
             */
            override fun getLocalTermsDataList(dataManager: TermsDataManager): List<TermsData> {
                // single 은 code 가 identity 임으로 이렇게 가능
                val termsData = dataManager.getSingleTerms(code)
                if (termsData != null) {
                    return mutableListOf(termsData)
                }
                return ArrayList()
            }

            override fun hasLocalTermsDataList(dataManager: TermsDataManager): Boolean {
                return dataManager.hasTermsData(code)
            }

            /**
             * An empty list stores null for the code.
             */
            override fun saveLocalTermsDataList(dataManager: TermsDataManager, termsDataList: List<TermsData>) {
                // single 은 서버로 조회를 했을 경우, 단 한개의 term 만 담기게 됨
                dataManager.setSingleTerms(code, termsDataList.getOrNull(0))
            }

            /**
             * Only the first term is marked as agreed, and an empty list gives an empty map.
             */
            override fun getAgreementMapForMigration(termsDataList: List<TermsData>): Map<String, Boolean> {
                val agreementMap = HashMap<String, Boolean>()
                termsDataList.getOrNull(0)?.let {
                    agreementMap[it.termsCode] = true
                }
                return agreementMap
            }

            /**
             * Migration applies only to LBS_TERMS_CODE, and only while the legacy LBS agreement is
             * still recorded. removeLegacyPreferences clears that record.
             */
            override fun isRequiredMigration(dataManager: TermsDataManager): Boolean {
                return code == LBS_TERMS_CODE && dataManager.isLegacyLBSAgreed()
            }

            override fun removeLegacyPreferences(dataManager: TermsDataManager) {
                dataManager.removeLegacyLBSAgreement()
            }

            /**
             * Returns false when the list is empty or the map lacks the first term's code.
             * Otherwise it returns the stored value.
             */
            override fun isAlreadyAgreed(termsDataList: List<TermsData>, agreementMap: Map<String, Boolean>): Boolean {
                return termsDataList.getOrNull(0)?.let { agreementMap[it.termsCode] } ?: false
            }
        }
    }
}
