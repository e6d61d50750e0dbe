/*
 * Declares the operations behind the terms flow. They read, save and migrate the locally stored
 * terms list through a TermsDataManager, and check whether existing agreements already cover a
 * list. They also remove legacy preferences and fetch the terms list remotely, with the outcome
 * passed to a callback.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Result

internal interface TermsCommand {
    fun hasLocalTermsDataList(termsDataManager: TermsDataManager): Boolean

    fun getLocalTermsDataList(termsDataManager: TermsDataManager): List<TermsData>
    fun getAgreementMapForMigration(termsDataList: List<TermsData>): Map<String, Boolean>

    fun saveLocalTermsDataList(termsDataManager: TermsDataManager, termsDataList: List<TermsData>)

    fun isRequiredMigration(termsDataManager: TermsDataManager): Boolean
    fun isAlreadyAgreed(termsDataList: List<TermsData>, existingAgreementMap: Map<String, Boolean>): Boolean

    fun removeLegacyPreferences(termsDataManager: TermsDataManager)

    fun requestTermsDataList(callback: (Result, TermsNetwork.TermsResult<List<TermsData>>) -> Unit)
}
