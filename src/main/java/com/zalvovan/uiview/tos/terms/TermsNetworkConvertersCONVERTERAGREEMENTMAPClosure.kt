/*
 * Turns a response body into a TermsResult holding the parsed JSON, its "errorCode" (Int.MIN_VALUE
 * when absent), an empty message, and the agreement map parsed from the same JSON.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.network.NetworkHelper

/**
 * Converter : Map<String, Boolean>
 */
internal object TermsNetworkConvertersCONVERTERAGREEMENTMAPClosure : (ByteArray) -> TermsNetwork.TermsResult<Map<String, Boolean>> {
    override fun invoke(inData: ByteArray): TermsNetwork.TermsResult<Map<String, Boolean>> {
        val jsonObject = NetworkHelper.CONVERTER_JSON_OBJECT(inData)
        return TermsNetwork.TermsResult(jsonObject, jsonObject.optInt("errorCode", Int.MIN_VALUE), "", TermsNetwork.Converters.parseAgreementMap(jsonObject))
    }
}
