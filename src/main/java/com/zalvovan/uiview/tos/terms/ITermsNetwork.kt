package com.zalvovan.uiview.tos.terms

import com.zalvovan.Result
import org.json.JSONObject

internal interface ITermsNetwork {
    /**
     * 단일 약관 Document를 요청한다.
     *
     * @param termCode 약관의 Code.
     * @param callback 결과를 받는 콜백.
     */
    fun requestSingleTerms(termCode: String, callback: (Result, TermsNetwork.TermsResult<TermsData>) -> Unit)

    /**
     * 다중 약관 Document를 요청한다.
     *
     * @param callback 결과를 받는 콜백.
     */
    fun requestMultipleTerms(callback: (Result, TermsNetwork.TermsResult<List<TermsData>>) -> Unit)

    /**
     * 동의 약관 리스트를 요청한다.
     *
     * @param callback 결과를 받는 콜백.
     */
    fun requestAgreementList(callback: (Result, TermsNetwork.TermsResult<Map<String, Boolean>>) -> Unit)

    /**
     * 약관 동의 정보를 서버에 업데이트한다.
     *
     * @param postJson 약관 정보 Map<약관 코드, 동의 여부>
     * @param callback 결과를 받는 콜백.
     */
    fun postAgreementList(
        postJson: Map<String, Boolean>,
        callback: (Result, JSONObject) -> Unit
    )
}
