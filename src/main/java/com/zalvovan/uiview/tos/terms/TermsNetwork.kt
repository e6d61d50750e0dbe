package com.zalvovan.uiview.tos.terms

import org.json.JSONObject

/**
 * Terms server requests (terms list, single terms, agreement list) and their answer converters.
 */
internal object TermsNetwork : TermsNetworkImpl() {

    data class TermsResult<T>(val json: JSONObject, val resultCode: Int, val resultMessage: String, val resultData: T)

    object Converters {
        val CONVERTER_AGREEMENT_MAP: (ByteArray) -> TermsResult<Map<String, Boolean>> = TermsNetworkConvertersCONVERTERAGREEMENTMAPClosure
        val CONVERTER_TERMS_DATA: (ByteArray) -> TermsResult<TermsData> = TermsNetworkConvertersCONVERTERTERMSDATAClosure
        val CONVERTER_TERMS_DATA_LIST: (ByteArray) -> TermsResult<List<TermsData>> = TermsNetworkConvertersCONVERTERTERMSDATALISTClosure

        // resultData.agreementList : [{type, agreementFlag(Y/N)}], as posted
        fun parseAgreementMap(json: JSONObject): Map<String, Boolean> {
            val map = HashMap<String, Boolean>()
            val list = json.optJSONObject("resultData")?.optJSONArray("agreementList") ?: return map
            for (i in 0 until list.length()) {
                val agreement = list.optJSONObject(i) ?: continue
                map[agreement.optString("type")] = agreement.optString("agreementFlag").equals("Y", true)
            }
            return map
        }

        fun parseTermsData(json: JSONObject): TermsData = TermsData(json.optJSONObject("resultData") ?: JSONObject())

        fun parseTermsDataList(json: JSONObject): MutableList<TermsData> {
            val list = ArrayList<TermsData>()
            val array = json.optJSONArray("resultData") ?: return list
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { list.add(TermsData(it)) }
            }
            return list
        }
    }
}
