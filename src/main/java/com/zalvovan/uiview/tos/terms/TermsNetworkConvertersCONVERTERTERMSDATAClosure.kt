/*
 * Turns a response body into a TermsResult holding the parsed JSON, its "resultCode"
 * (Int.MIN_VALUE when absent), its "resultMessage", and one TermsData parsed from that JSON.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.network.NetworkHelper

/**
 * Converter : TermsData
 */
internal object TermsNetworkConvertersCONVERTERTERMSDATAClosure : (ByteArray) -> TermsNetwork.TermsResult<TermsData> {
    override fun invoke(inData: ByteArray): TermsNetwork.TermsResult<TermsData> {
        val jsonObject = NetworkHelper.CONVERTER_JSON_OBJECT(inData)
        return TermsNetwork.TermsResult(jsonObject, jsonObject.optInt("resultCode", Int.MIN_VALUE), jsonObject.optString("resultMessage") ?: "", TermsNetwork.Converters.parseTermsData(jsonObject))
    }
}
