package com.zalvovan.uiview.tos

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

import java.util.HashMap

internal object TosLog {

    private const val LOG_ID_PLATFORM = 401

    private const val LOG_ID_SDK_VERSION = 6

    /**
     * 구간 내에서 발생하는 특정 액션만 별도로 로깅이 필요한 경우
     *
     * For example, if we need to log Single Action that occurs in section A,
     * we need to specify the value of [serviceGroupCode] as A and value of [eventType] as a description of the event.
     * Optionally, add a value and extra value if needed.
     * @param serviceGroupCode Each serviceGroupCode must be binded with its log section of code
     * @param eventType Event description
     * @param value Optional value
     * @param extraValue Optional extra value if need
     *
     */
    @JvmStatic
    @JvmOverloads
    fun sendPlatformLog(
        serviceGroupCode: String,
        eventType: String,
        value: Int? = null,
        extraValue: String? = null
    ) {
        val map = HashMap<String, Any>()
        map["serviceCode"] = "TermsOfServiceKit"
        map["serviceGroupCode"] = serviceGroupCode
        map["eventType"] = eventType
        value?.let { map["value"] = it.toString() }
        extraValue?.let { map["extraValue"] = it }
        send(LOG_ID_PLATFORM, 1, map)
    }

    /**
     * 외부에서 설정한 logId, logDetailId, logDesc 를 LogImpl 을 사용하여 전송
     */
    @JvmStatic
    fun send(logId: Int, logDetailId: Int, logDesc: MutableMap<String, Any>) {
        logDesc["GameCode"] = Configuration.getGameCode()
        LogImpl.getInstance().sendPlatformLog(logId, logDetailId, logDesc)
    }

    /**
     * kitName: Kit 의 이름 - TermsOfServiceKit
     * version: 버전
     * gameCode: 게임 코드
     */
    @JvmStatic
    fun sendNewVersionLog(kitName: String, version: String, gameCode: String) {
        val map = HashMap<String, Any>()
        map["kitName"] = kitName
        map["version"] = version
        map["gameCode"] = gameCode
        LogImpl.getInstance().sendPlatformLog(LOG_ID_SDK_VERSION, 1, map)
    }
}
