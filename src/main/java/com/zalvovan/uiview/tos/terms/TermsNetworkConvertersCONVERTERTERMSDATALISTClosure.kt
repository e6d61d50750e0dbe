/*
 * Turns a response body into a TermsResult holding the parsed JSON, its "resultCode"
 * (Int.MIN_VALUE when absent), its "resultMessage", and the TermsData list parsed from that JSON,
 * read from result fields rather than "errorCode".
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.network.NetworkHelper

/**
 * Converter : List<TermsData>
 */
internal object TermsNetworkConvertersCONVERTERTERMSDATALISTClosure : (ByteArray) -> TermsNetwork.TermsResult<List<TermsData>> {
    override fun invoke(inData: ByteArray): TermsNetwork.TermsResult<List<TermsData>> {
        val jsonObject = NetworkHelper.CONVERTER_JSON_OBJECT(inData)
        return TermsNetwork.TermsResult(jsonObject, jsonObject.optInt("resultCode", Int.MIN_VALUE), jsonObject.optString("resultMessage") ?: "", TermsNetwork.Converters.parseTermsDataList(jsonObject))
    }
}
