/*
 * Loads terms-of-service lists and tracks the user's agreements, keeping a local record in
 * TermsDataManager and syncing it with the server through TermsNetwork and the closure objects.
 * The companion holds the shared helpers. agree stores choices locally and then posts them,
 * getAgreement answers from the local record or the server, and the push-allow setters either
 * rewrite a stored flag or call PushNotification. Subclasses call getTermsData, which runs
 * getTermsDataSync on threadPool. That method migrates, loads the terms list, then checks local
 * and server agreements, and hands the result back on the main thread. onClosed and onFailed pass
 * results through from(apiCode) before calling the listener.
 */
package com.zalvovan.uiview.tos.terms

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvovan.Log
import com.zalvovan.Session
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.pushnotification.PushNotification
import com.zalvovan.uiview.TermsListener
import com.zalvovan.uiview.TermsListener.Companion.from
import com.zalvovan.uiview.internal.util.WebViewUtil
import java.util.HashMap
import java.util.concurrent.Executors
import org.json.JSONObject

internal abstract class TermsOfServiceManager {

    companion object {
        internal val TAG: String = TermsOfServiceManager::class.java.name

        private const val RESPONSE_SUCCESS = 0

        private const val RESPONSE_TERMS_EMPTY = -1
        /**
         * getTermsDataSync accepts an agreement response carrying either RESPONSE_SUCCESS or this
         * code, and a null map there counts as no agreements.
         */
        private const val RESPONSE_AGREEMENT_EMPTY = 30001

        /**
         * Used when the stored flag is missing or not seven digits. The first four digits are kept
         * as a prefix and the last three hold push, ad and night-ad allowances; for 1000110 that
         * is prefix "1000" and allows 1, 1, 0.
         */
        private const val DEFAULT_PUSH_FLAG_KR = 1000110
        private const val DEFAULT_PUSH_FLAG_GLOBAL = 1000111

        /**
         * migrate returns this when no migration is needed, and getTermsDataSync compares only its
         * code (1) so that it carries on to the normal terms path.
         */
        private val NO_NEED_MIGRATION = Pair(1, "No need to migrate")

        fun agree(context: Context, termsCode: String, isAgreed: Boolean) =
            agree(context, mapOf(termsCode to isAgreed))

        /**
         * A null application context reports failure with no value. Otherwise the local record
         * answers when it has the code, and only then is the server asked.
         */
        fun getAgreement(termsCode: String, onGetAgreement: (Pair<Int, String>, Boolean?) -> Unit) {
            val context = ActivityManager.getInstance().applicationContext
            if (context == null) {
                Log.w(TAG, "context is null")
                onGetAgreement(TermsListener.RESULT_FAILED_NOT_CRATE_SESSION.from(-5000), null)
                return
            }

            val localAgreement = TermsDataManager.with(context).localAgreement
            // JSONObject.isNull is true both for a missing key and for an explicit null, so either
            // case falls through to the server request.
            if (!localAgreement.isNull(termsCode)) {
                val isAgreed = localAgreement.optBoolean(termsCode, false)
                Log.d(TAG, "[LocalAgreement] $termsCode : $isAgreed")
                onGetAgreement(TermsListener.RESULT_CLOSED_SUCCESS, isAgreed)
                return
            }

            requestAgreementListAndSave(context, TermsOfServiceManagerCompanionGetAgreementClosure(termsCode, onGetAgreement))
        }

        /**
         * The local record is updated before the network call, so later reads through getAgreement
         * or retryPostAgreementList see the choice whatever the post does.
         */
        fun agree(context: Context, agreementMap: Map<String, Boolean>) {
            TermsDataManager.with(context).updateLocalAgreement(agreementMap)
            postAgreementList(context, agreementMap)
        }

        fun retryPostAgreementList(context: Context) {
            val localAgreementDataMap = TermsDataManager.with(context).localAgreement
            val serverAgreementDataMap = TermsDataManager.with(context).serverAgreement

            // Only agreements accepted locally but not yet known to the server are sent again
            val agreementMap = HashMap<String, Boolean>().apply {
                // Example: local {A:true, B:false} and server {A:false} send only {A:true}. When
                // nothing differs the map is empty and postAgreementList returns without a
                // request.
                localAgreementDataMap.keys().forEach {
                    val localAgree = localAgreementDataMap.optBoolean(it, false)
                    val serverAgree = serverAgreementDataMap.optBoolean(it, false)
                    if (localAgree && !serverAgree) put(it, true)
                }
            }
            postAgreementList(context, agreementMap)
        }

        /**
         * The response handling lives in the closure object, which receives the caller's handler
         * and the context.
         */
        internal fun requestAgreementListAndSave(
            context: Context,
            onRequestAgreementListAndSaveHandler: (result: Pair<Int, String>, json: Map<String, Boolean>?) -> Unit
        ) {
            TermsNetwork.requestAgreementList(
                TermsOfServiceManagerCompanionRequestAgreementListAndSaveClosure(onRequestAgreementListAndSaveHandler, context)
            )
        }

        /**
         * An empty map makes no request. The player ID is read at post time and handed to the
         * response closure.
         */
        internal fun postAgreementList(context: Context, agreementMap: Map<String, Boolean>) {
            if (agreementMap.isEmpty()) {
                Log.d(TAG, "agreementMap is empty")
                return
            }
            val playerId = SessionImpl.getInstance().playerID
            TermsNetwork.postAgreementList(
                agreementMap,
                TermsOfServiceManagerCompanionPostAgreementListClosure(context, agreementMap, playerId)
            )
        }

        /**
         * Rewrites the stored push flag directly in preferences. setInitialPushAllow uses this
         * path when there is no game token; a null argument keeps the digit already stored.
         */
        @SuppressLint("CommitPrefEdits")
        private fun savePushAllowToPushKit(push: Boolean?, ad: Boolean?, nightAd: Boolean?) {
            val context = ActivityManager.getInstance().applicationContext
            if (context == null) {
                Log.d(TAG, "context is null")
                return
            }
            val prefs = context.getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE)

            // A valid flag has 7 digits: a 4-digit prefix followed by one digit per allow type
            var pushAllowFlag = prefs.getInt("pushAllowFlag", -1)
                .takeIf { it != -1 && it.toString().length == 7 }

            if (pushAllowFlag == null) {
                // The joined country code wins unless it is null or empty; only "KR" selects the
                // KR default.
                val countryCode = SessionImpl.getInstance().joinedCountryCode
                    ?.takeIf { it.isNotEmpty() } ?: SessionImpl.getInstance().countryCode

                pushAllowFlag = if (countryCode == "KR") DEFAULT_PUSH_FLAG_KR else DEFAULT_PUSH_FLAG_GLOBAL
            }

            // Example: a stored 1000110 with push=false, ad=null and nightAd=true gives prefix
            // "1000", old [1,1,0] and current [0,1,1], so the new flag is 1000011.
            val body = pushAllowFlag.toString().substring(0..3)
            val oldAllows = pushAllowFlag.toString().substring(4).map { it.toString().toInt() }
            val allows = listOf(push, ad, nightAd)
            val currentAllows = Array(3) { 0 }
            for (i in allows.indices) {
                currentAllows[i] = when (allows[i]) {
                    null -> oldAllows[i]
                    true -> 1
                    false -> 0
                }
            }
            pushAllowFlag = (body + currentAllows.joinToString("")).toInt()
            Log.d(TAG, "pushAllowFlag : $pushAllowFlag")

            // pushInfo is cleared along with the new flag, and apply() writes asynchronously.
            prefs.edit()
                .putString("pushInfo", "")
                .putInt("pushAllowFlag", pushAllowFlag)
                .apply()
        }

        private fun setPushAllow(push: Boolean?, ad: Boolean?, nightAd: Boolean?) {
            // Touching the PushNotification object loads its class. When the library is absent
            // this throws ClassNotFoundException or NoClassDefFoundError, and the method returns
            // without calling it.
            val pushNotificationAllowTypeAdapter = try {
                PushNotification
                true
            } catch (ex: ClassNotFoundException) {
                Log.w(TAG, "PushNotification not exist")
                false
            } catch (ex: NoClassDefFoundError) {
                Log.w(TAG, "PushNotification not exist")
                false
            }

            if (!pushNotificationAllowTypeAdapter) {
                Log.e(TAG, "PushNotification Kit not exist")
                return
            }

            val onSetPushAllow = TermsOfServiceManagerCompanionSetPushAllowOnSetPushAllowClosure

            Log.d(TAG, "PushNotification.setAllowPushNotification")
            val context = ActivityManager.getInstance().applicationContext
            if (context == null) {
                Log.d(TAG, "context is null")
                return
            }
            val allowTypeMapper = TermsOfServiceManagerCompanionSetPushAllowClosure
            // Each nullable allowance is mapped by the closure before being wrapped in AllowTypes.
            PushNotification.setAllowPushNotification(
                context,
                PushNotification.AllowTypes(allowTypeMapper.invoke(push), allowTypeMapper.invoke(ad), allowTypeMapper.invoke(nightAd)),
                onSetPushAllow)
        }

        fun setInitialPushAllow(push: Boolean?, ad: Boolean?, nightAd: Boolean?) {
            // A null session or an empty game token takes the preference path; otherwise the push
            // library is called.
            if (Session.getInstance()?.gameToken.isNullOrEmpty()) savePushAllowToPushKit(push, ad, nightAd)
            else setPushAllow(push, ad, nightAd)
        }

        /**
         * Shared by every instance. getTermsData runs its work here, and getTermsDataSync queues
         * its background refresh here too, so one call can occupy two of the three threads.
         */
        internal val threadPool = Executors.newFixedThreadPool(3)
    }

    /**
     * Passed to from() in onClosed and onFailed, and added to the result code in the background
     * refresh log.
     */
    protected abstract val apiCode: Int

    /**
     * Blocking work runs on threadPool. The handler is bound to the main looper, so onGetTermsData
     * always runs on the main thread whichever thread called this.
     */
    protected fun getTermsData(context: Context,
                               termsCommand: TermsCommand,
                               onGetTermsData: (resultCode: Pair<Int, String>, termsDataList: List<TermsData>?) -> Unit) {

        val handler = Handler(Looper.getMainLooper()) {
            // A null list from the worker arrives here as an empty list.
            val (result, termsDataList) = toResultAndTermsDataList(it.obj)
            val (resultCode, resultMessage) = result
            onGetTermsData(Pair(resultCode, resultMessage), termsDataList)
            return@Handler true
        }
        threadPool.execute {
            val result = getTermsDataSync(context, termsCommand)
            handler.sendMessage(handler.obtainMessage(0, result))
        }
    }

    /**
     * Blocking; it runs only on a pool thread. The order matters: migration first, then the terms
     * list, the empty check, the local agreement check and finally the server agreement check.
     */
    private fun getTermsDataSync(context: Context, termsCommand: TermsCommand): Pair<Pair<Int, String>, List<TermsData>?> {
        val (migrateResultCode, migrateResultMessage) = migrate(context, termsCommand)
        when (migrateResultCode) {
            // After a completed migration, agree has just recorded the migration agreements, so
            // the call ends as already agreed.
            TermsListener.RESULT_CLOSED_SUCCESS.first ->
                return Pair(TermsListener.RESULT_CLOSED_ALREADY_AGREED, null)

            NO_NEED_MIGRATION.first -> {
                // No need to migrate
            }

            else -> return Pair(Pair(migrateResultCode, migrateResultMessage), null)
        }

        val dataManager = TermsDataManager.with(context)
        val localTermsDataList = termsCommand.getLocalTermsDataList(dataManager)

        // With no stored list the fetch is synchronous, and any failure is returned unchanged. On
        // success the list is never null, because requestTermsListAndSave returns a list with
        // every success result.
        val termsDataList: List<TermsData> = if (!termsCommand.hasLocalTermsDataList(dataManager)) {
            Log.d(TAG, "localTermsDataList is not exist")
            val requestResponse = requestTermsListAndSave(context, termsCommand)
            val (requestCode, requestedTermsDataList) = requestResponse
            if (requestCode.first != TermsListener.RESULT_CLOSED_SUCCESS.first) return requestResponse
            requestedTermsDataList!!
        } else {
            Log.d(TAG, "localTermsDataList is exist")
            // Refresh the stored terms in the background while the local copy is used
            threadPool.execute {
                requestTermsListAndSave(context, termsCommand).run {
                    Log.d(TAG, "requestTerms background : [${first.first + apiCode}] ${first.second}\n${second?.joinToString("\n")}")
                }
            }
            // The stored copy is returned straight away; the refreshed list only affects later
            // calls.
            localTermsDataList
        }

        Log.d(TAG, "termsDataList : \n$termsDataList")

        // This also covers a fetched list whose entries were all dropped as invalid.
        if (termsDataList.isEmpty()) return Pair(TermsListener.RESULT_CLOSED_TERMS_EMPTY, null)

        val localAgreementDataMap = dataManager.localAgreement
        // The JSON record becomes a plain map; optBoolean turns non-boolean values into false.
        if (termsCommand.isAlreadyAgreed(termsDataList, localAgreementDataMap.run {
                val result = HashMap<String, Boolean>()
                keys().forEach { result[it] = optBoolean(it, false) }
                return@run result
            })) {
            return Pair(TermsListener.RESULT_CLOSED_ALREADY_AGREED, null)
        }

        // WebViewUtil.toSync blocks this pool thread until the agreement request answers; a null
        // result becomes an unknown error.
        val agreementResponse = WebViewUtil.toSync(TermsOfServiceManagerGetTermsDataSyncAgreementResponseClosure(context))
        if (agreementResponse == null) {
            Log.e(TAG, "WebViewUtil.toSync(requestAgreementList) failed")
            return Pair(TermsListener.RESULT_FAILED_UNKNOWN_ERROR, null)
        }
        agreementResponse.run {
            // Any other response code is returned unchanged. Otherwise the list is returned only
            // when its terms are not yet agreed, which is the case in which the caller has terms
            // to show.
            return if (first.first != RESPONSE_SUCCESS && first.first != RESPONSE_AGREEMENT_EMPTY) {
                Pair(first, null)
            } else {
                val newAgreementMap = second ?: HashMap()
                if (!termsCommand.isAlreadyAgreed(termsDataList, newAgreementMap)) {
                    Pair(TermsListener.RESULT_CLOSED_SUCCESS, termsDataList)
                } else {
                    Pair(TermsListener.RESULT_CLOSED_ALREADY_AGREED, null)
                }
            }
        }
    }

    /**
     * Fetching also saves the list locally. On success the migration agreements are stored and
     * posted through agree before the legacy preferences are removed, so the old data goes only
     * after the new agreements exist.
     */
    private fun migrate(context: Context, termsCommand: TermsCommand): Pair<Int, String> {
        val dataManager = TermsDataManager.with(context)
        if (!termsCommand.isRequiredMigration(dataManager)) {
            Log.d(TAG, "No need to migrate")
            return NO_NEED_MIGRATION
        }

        Log.d(TAG, "migration start")
        requestTermsListAndSave(context, termsCommand).run {
            if (first.first != 0) return first
            return if (second == null) {
                Log.e(TAG, "requestTermsListAndSave succeed but termsDataList is null")
                TermsListener.RESULT_FAILED_UNKNOWN_ERROR
            } else {
                agree(context, termsCommand.getAgreementMapForMigration(second!!))
                termsCommand.removeLegacyPreferences(dataManager)
                TermsListener.RESULT_CLOSED_SUCCESS
            }
        }
    }

    /**
     * A null from toSync becomes an unknown error. Result codes 0 and -1 count as success: invalid
     * entries are dropped and the rest are saved and returned. Any other server code becomes a
     * server failure through the closure. On a network failure an empty-URL detail code passes
     * through unchanged, and any other detail becomes a network error.
     */
    private fun requestTermsListAndSave(context: Context, termsCommand: TermsCommand): Pair<Pair<Int, String>, List<TermsData>?> {
        val pair = WebViewUtil.toSync(TermsOfServiceManagerRequestTermsListAndSaveRequestResponseClosure(termsCommand))
        return if (pair == null) {
            Log.e(TAG, "WebViewUtil.toSync(requestTermsDataList) failed")
            Pair(TermsListener.RESULT_FAILED_UNKNOWN_ERROR, null)
        } else {
            val (result, termsResult) = pair
            val termsDataList = termsResult.resultData.toMutableList()
            val json = termsResult.json
            TermsOfServiceManagerRequestTermsListAndSaveClosure(
                result, json
            ).run {
                if (result.isSuccess) {
                    if (termsResult.resultCode == 0 || termsResult.resultCode == -1) {
                        // Removing through the iterator avoids the ConcurrentModificationException
                        // that removal inside a for-each loop would throw.
                        val iterator = termsDataList.iterator()
                        while (iterator.hasNext()) {
                            if (!iterator.next().isValid) iterator.remove()
                        }
                        termsCommand.saveLocalTermsDataList(TermsDataManager.with(context), termsDataList)
                        Pair(TermsListener.RESULT_CLOSED_SUCCESS, termsDataList)
                    } else {
                        Pair(invoke(TermsListener.RESULT_FAILED_SERVER_FAILED), null)
                    }
                } else {
                    Pair(
                        if (result.detailCode == TermsListener.RESULT_FAILED_EMPTY_URL.first) {
                            Pair(result.detailCode, result.message)
                        } else {
                            invoke(TermsListener.RESULT_FAILED_NETWORK_ERROR)
                        }, null
                    )
                }
            }
        }
    }

    /**
     * Message.obj is untyped, so every cast is a safe cast. A missing or malformed code or message
     * becomes an unknown error, elements that are not TermsData are dropped, and a null list
     * becomes empty.
     */
    private fun toResultAndTermsDataList(msgObj: Any): Pair<Pair<Int, String>, List<TermsData>> {
        val message = msgObj as? Pair<*, *>
        val result = message?.first as? Pair<*, *>
        var resultCode = result?.first as? Int
        var resultMessage = result?.second as? String
        if (resultCode == null || resultMessage == null) {
            val (errorCode, errorMessage) = TermsListener.RESULT_FAILED_UNKNOWN_ERROR
            resultCode = errorCode
            resultMessage = errorMessage
            Log.e(TAG, "Handler message parsing failed")
        }
        val termsDataList = ((message?.second as? MutableList<*>) ?: emptyList<Any>())
            .mapNotNull { it as? TermsData }

        return Pair(Pair(resultCode!!, resultMessage!!), termsDataList)
    }

    protected fun onClosed(termsListener: TermsListener?,
                           result: Pair<Int, String>,
                           agreementMap: Map<String, Boolean>?,
                           logLevel: Char) {
        // The result is mapped through from(apiCode) first, so the logged code and message match
        // what the listener receives; with a null listener the call only logs.
        val (code, message) = result.from(apiCode).run { Pair(first, second) }
        log(logLevel, "onClosed : [$code] $message")
        termsListener?.onClosed(code, message, agreementMap)
    }

    protected fun onFailed(termsListener: TermsListener?,
                           result: Pair<Int, String>,
                           logLevel: Char,
                           request: Any? = null) {
        // Mapped and logged the same way as onClosed; request goes to the listener as given and
        // defaults to null.
        val (code, message) = result.from(apiCode).run { Pair(first, second) }
        log(logLevel, "onFailed : [$code] $message")
        termsListener?.onFailed(code, message, request)
    }

    private fun log(level: Char, message: String) {
        // Levels other than 'i', 'd', 'w' and 'e' write nothing.
        when (level) {
            'i' -> Log.i(TAG, message)
            'd' -> Log.d(TAG, message)
            'w' -> Log.w(TAG, message)
            'e' -> Log.e(TAG, message)
        }
    }

}
