/*
 * Keeps a per-player record of when each promotion was exposed. The record is nested JSON saved
 * through PromotionPreference and keyed by location, then by player or character ID value, then by
 * promotion seq, with each leaf an array of timestamps. updateHistory first prunes promotions that
 * ended over 30 days ago, then appends the current time for each listed promotion. migrateHistory
 * moves two older stores into this layout once an asynchronous request for all promotions supplies
 * each seq's location.
 */
package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import org.json.JSONArray
import org.json.JSONObject

object PromotionHistoryManager {
    private val TAG: String = PromotionHistoryManager::class.java.name

    /**
     * Milliseconds: 30 * 24 * 3600 * 1000 = 2,592,000,000.
     */
    private const val HISTORY_KEEP_PERIOD = 30 * 24 * 3600 * 1000L //30 days

    val promotionPreference: PromotionPreference by lazy {
        PromotionPreference.with(ActivityManager.getInstance().applicationContext)
    }

    /**
     * Stored end dates are merged with those in promotionList, which replace stored values for the
     * same seq. An end date therefore stays known after a promotion leaves the list. Expired seqs
     * are removed from every location and ID branch and from the end-date map, and then both maps
     * are saved.
     */
    private fun removeExpiredHistory(webViewHistory: JSONObject, promotionList: List<PromotionData>, currentTime: Long) {
        Log.d(TAG, "removeExpiredHistory")

        val endDate = promotionPreference.getEndDate(playerId)

        promotionList.forEach {
            endDate.put(it.seq.toString(), it.endDate)
        }

        val iterator = endDate.keys()
        while (iterator.hasNext()) {
            val seq = iterator.next()

            // An end date of 1,000 expires once currentTime passes 2,592,001,000; optLong gives 0
            // for a missing or non-numeric value, so such a seq counts as ended at time 0.
            if (currentTime > endDate.optLong(seq) + HISTORY_KEEP_PERIOD) {
                val typeIterator = webViewHistory.keys()
                while (typeIterator.hasNext()) {
                    val webViewType = typeIterator.next()
                    webViewHistory.optJSONObject(webViewType)?.let {
                        val idTypeIterator = it.keys()
                        while (idTypeIterator.hasNext()) {
                            val idType = idTypeIterator.next()
                            val pair = it.optJSONObject(idType)
                            pair?.remove(seq)
                        }
                    }
                }

                // Removing through the iterator drops the seq from endDate without breaking the
                // ongoing key loop.
                iterator.remove()
                Log.d(TAG, "removed $seq")
            }
        }
        promotionPreference.setHistory(playerId, webViewHistory)

        promotionPreference.setEndDate(playerId, endDate)

        Log.d(TAG, "removeExpiredHistory complete webViewEndDates : $endDate")
        Log.d(TAG, "removeExpiredHistory complete webViewHistorys : $webViewHistory")
    }

    /**
     * Each call appends currentTime for every listed promotion, so repeated calls add one
     * timestamp per call instead of replacing it.
     */
    fun updateHistory(webViewHistory: JSONObject, promotionList: List<PromotionData>, currentTime: Long) {
        Log.d(TAG, "updateHistory")

        removeExpiredHistory(webViewHistory, promotionList, currentTime)

        val characterId = NetworkExtensionCache.getInstance().get("NMCharacterID")
        // Values, not the PID/CID keys, become the second-level history keys; a promotion with
        // another exposureType or a missing or empty ID is skipped.
        val typeMap = hashMapOf("PID" to playerId, "CID" to characterId)

        promotionList.forEach {
            val webViewType = it.location.toString()
            val seq = it.seq.toString()
            val idType = typeMap[it.exposureType]
            if (idType == null || idType.isEmpty())
                return@forEach
            addHistory(webViewHistory, webViewType, idType, seq, currentTime)
        }

        promotionPreference.setHistory(playerId, webViewHistory)
        Log.d(TAG, "webViewHistory updated : \n$webViewHistory")
    }

    /**
     * Read from the session on each access; without a player ID, PID promotions are skipped in
     * updateHistory.
     */
    val playerId: String
        get() = SessionImpl.getInstance().playerID ?: ""

    private fun addHistory(history: JSONObject, webViewType: String?, idType: String?, seq: String?, input: Long) {
        val jsonArray = JSONArray()
        jsonArray.put(input)
        addHistory(history, webViewType, idType, seq, jsonArray)
    }

    /**
     * Creates any missing location, ID and seq level, then appends each input element as a long,
     * keeping existing timestamps; a non-numeric element is stored as 0.
     */
    private fun addHistory(history: JSONObject, webViewType: String?, idType: String?, seq: String?, input: JSONArray) {
        if (!history.has(webViewType))
            history.put(webViewType, JSONObject())

        val typePair = history.optJSONObject(webViewType)!!

        if (!typePair.has(idType))
            typePair.put(idType, JSONObject())

        val idTypePair = typePair.optJSONObject(idType)

        if (!idTypePair.has(seq))
            idTypePair.put(seq, JSONArray())

        val historyList = idTypePair.optJSONArray(seq)!!
        for (i in 0 until input.length())
            historyList.put(input.optLong(i))
    }

    /**
     * If the request fails or its list does not parse, nothing is saved and the old stores stay
     * for a later call.
     */
    fun migrateHistory() {
        Log.d(TAG, "migrateHistory")
        val oldHistory1 = promotionPreference.getOldHistory1(playerId)
        val oldHistory2 = promotionPreference.getOldHistory2(playerId)

        if (oldHistory1.length() == 0 && oldHistory2.length() == 0) {
            Log.d(TAG, "oldHistory not exist")
            return
        }

        Log.d(TAG, "oldHistory1 : $oldHistory1")
        Log.d(TAG, "oldHistory2 : $oldHistory2")

        // Read before the request, so the callback saves this snapshot plus migrated entries over
        // whatever is stored then.
        val history = promotionPreference.getHistory(playerId)

        PromotionNetwork.requestAllPromotion { result: Result, responseData: String? ->
            if (!result.isSuccess) {
                Log.w(TAG, "!result.isSuccess")
                return@requestAllPromotion
            }
            val promotionList = PromotionData.parseList(responseData ?: "") ?: run {
                Log.w(TAG, "promotionList == null")
                return@requestAllPromotion
            }

            // Old records have no location, so seqs absent from the current list are not carried
            // over and are lost when the old stores are removed.
            val seqWebViewTypeMap = HashMap<String, String>()
            promotionList.forEach {
                seqWebViewTypeMap[it.seq.toString()] = it.location.toString()
            }

            if (oldHistory1.length() != 0)
                // oldHistory1 becomes the player ID's entry in oldHistory2, whose keys are read as
                // ID values and then seqs.
                oldHistory2.put(playerId, oldHistory1)

            val idTypeIterator = oldHistory2.keys()
            while (idTypeIterator.hasNext()) {
                val idType = idTypeIterator.next()
                val pair = oldHistory2.optJSONObject(idType)

                val seqIterator = pair.keys()
                while (seqIterator.hasNext()) {
                    val seq = seqIterator.next()
                    val jsonArray = pair.optJSONArray(seq) ?: continue
                    val webViewType = seqWebViewTypeMap[seq] ?: continue
                    addHistory(history, webViewType, idType, seq, jsonArray)
                }
            }

            Log.d(TAG, "history migrated : $history")
            promotionPreference.setHistory(playerId, history)

            promotionPreference.removeOldHistory(playerId)
        }
    }
}
