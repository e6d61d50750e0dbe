package com.zalvovan.pushnotification

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.messaging.FirebaseMessaging
import com.zalvovan.Configuration
import com.zalvovan.Result
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.base.GameDetails
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.NetworkHelper
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.impl.PushNotificationLogger
import com.zalvovan.pushnotification.notification.NotificationChannelManager
import com.zalvovan.pushnotification.notification.NotificationUtils
import com.zalvovan.pushnotification.permission.PermissionRequestManager
import com.zalvovan.util.Utils
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object PushNotification {
    /**
     * 푸시 등록 정보 데이터
     */
    data class PushData(
        val gameCode: String,
        val playerID: String,
        val deviceKey: String,
        val pushAllowFlag: Int,
        val gameToken: String,
        val registrationId: String,
        val version: String,
        val appVersion: String,
        val countryCode: String,
        val joinedCountryCode: String,
        val region: String,
        val timeZone: String,
        val zone: String,
        val worldID: String,
        val locale: String,
        val pushDM: PushNotificationDataManager,
    )

    interface NotificationPermissionResultListener {
        /**
         * requestNotificationPermission API 요청에 대한 결과값을 반환한다.
         * @param resultCode PushNotification.PERMISSION_CODE_*
         */
        fun onRequestPermissionResult(resultCode: Int)
    }

    /** 알림 허용 타입 */
    enum class AllowType {
        /** 정보없음 */
        NONE,
        /** 허용 */
        ON,
        /** 비허용 */
        OFF
    }

    /**
     * 알림 허용 타입(공지, 게임, 야간 푸시 알림)
     * @param notice : 공지/이벤트 알림
     * @param game : 게임 알림
     * @param nightNotice : 야간 푸시 알림
     */
    data class AllowTypes(
        val notice: AllowType,
        val game: AllowType,
        val nightNotice: AllowType)

    private const val NM_PUSH_OPERATE_TYPE_UPDATE = "U"

    private const val NM_PUSH_OPERATE_TYPE_DELETE = "D"

    const val PERMISSION_CODE_NONE = -99

    const val PERMISSION_CODE_DENIED = -1

    const val PERMISSION_CODE_GRANTED = 0

    internal val handler: Handler by lazy(PushNotificationHandlerClosure2)
    private val gameDetailsListener = PushNotificationGameDetailsListenerClosure
    private val authDataManagerListener = PushNotificationAuthDataManagerListenerClosure

    internal var isUpdateCustomChannels: Boolean = false
    private const val tag = "PushNotification"
    /**
     * Zalvovan Push 플러그인 버전
     */
    const val VERSION = "4.9.0.3.1"

    init {
        Log.i(tag, "[Plug-in Version] PushNotification : $VERSION")

        GameDetails.addListener(gameDetailsListener)
        AuthDataManager.addListener(authDataManagerListener)
    }

    /**
     * FCM을 통해 토큰을 가져오기 위한 메서드
     */
    private fun getFirebaseInstanceIdToken(listener: (Pair<String, String?>) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token: String? = task.result

                token?.let {
                    PushNotificationLogger.d("token : $token")

                    listener.invoke(Pair("", token))
                } ?: run {
                    PushNotificationLogger.e("token is null", "PUSH_GET_TOKEN_ERROR")

                    listener.invoke(Pair("token is null", null))
                }
            } else {
                if (isGooglePlayServicesAvailable()) {
                    PushNotificationLogger.e(
                        "getInstanceId failed  : " + task.exception,
                        "PUSH_GET_TOKEN_ERROR"
                    )
                } else {
                    PushNotificationLogger.d("getInstanceId failed  : " + task.exception)
                }

                listener.invoke(Pair(task.exception?.message ?: "", null))
            }
        }
    }

    /**
     * 구글 플레이 서비스를 사용할 수 있는지 확인한다. 사용 가능하거나 컨텍스트가 없을 때 true 를 리턴한다.
     * @return Boolean true/false
     */
    private fun isGooglePlayServicesAvailable(): Boolean {
        var isAvailable = true
        val application = ActivityManager.getInstance().applicationContext
        if (application != null) {
            val googleApiAvailability = GoogleApiAvailabilityLight.getInstance()
            val result = googleApiAvailability.isGooglePlayServicesAvailable(application)
            if (result != ConnectionResult.SUCCESS) {
                isAvailable = false
            }
        }

        return isAvailable
    }

    /**
     * 디바이스에 푸시 토큰을 등록한다.
     * @param context 컨텍스트
     * @param updateType U : 디바이스 정보 업데이트, D : 디바이스 삭제
     * @param savedWorld 서버 설정 데이터
     * @param callback 디바이스 등록에 대한 결과값
     */
    internal fun registerForRemoteNotificationInternal(
        context: Context, updateType: String = NM_PUSH_OPERATE_TYPE_UPDATE,
        savedWorld: String? = null,
        callback: ((Result) -> Unit)? = null) {
        PushNotificationLogger.d("registerForRemoteNotificationInternal updateType : $updateType, savedWorld : $savedWorld")

        getFirebaseInstanceIdToken(PushNotificationRegisterForRemoteNotificationInternalClosure(context, updateType, savedWorld, callback))
    }

    /**
     * 푸시 토큰과 정보를 서버에 보낸다.
     * @param context 컨텍스트
     * @param pushToken 푸시 토큰
     * @param updateType U : 업데이트, D : 삭제
     * @param savedWorld 서버에 보낼 worldId, null 이면 저장된 worldID를 사용
     * @param callback Push 서버 업데이트 완료 후 callback
     */
    fun updatePushToServer(
        context: Context, pushToken: String,
        updateType: String = NM_PUSH_OPERATE_TYPE_UPDATE,
        savedWorld: String? = null,
        callback: (Result) -> Unit
    ) {
        val detailCodeBase by lazy(PushNotificationUpdatePushToServerDetailCodeBaseClosure2)

        val pushData = makePushData(context, pushToken)
        val validateResult = validate(pushData)

        if (validateResult.first != 0 && validateResult.first != -4) {
            handler.post {
                callback.invoke(
                    Result(
                        "NETMARBLES_DOMAIN",
                        1048578,
                        validateResult.first + detailCodeBase, validateResult.second
                    )
                )
            }
            return
        }

        if ((updateType == NM_PUSH_OPERATE_TYPE_UPDATE) && !needToUpdatePush(pushData)) {
            com.zalvovan.Log.v(tag, "don't needToUpdatePush")
            handler.post { callback.invoke(Result(0, 2, "Success")) }
            return
        }
        com.zalvovan.Log.v(tag, "needToUpdatePush")

        val pushData2JSONObject = try {
            makePushJSONObject(pushData, updateType, savedWorld)
        } catch (e: JSONException) {
            e.printStackTrace()
            JSONObject()
        }

        var url = SessionImpl.getInstance().getUrl("pushUpdatePath")
        if (TextUtils.isEmpty(url))
            url = "/push/v4/devices"

        val pushDataUpdateURL = NotificationUtils.getGatewayUrlWithPath(url)

        com.zalvovan.Log.d(tag, pushDataUpdateURL)

        // PUSH 서버에 보내는 data + common header
        val networkHelper = NetworkHelper(pushDataUpdateURL, "POST", NetworkHelper.CONVERTER_JSON_OBJECT)

        val headers = mapOf(
            "Content-Type" to "application/json",
            "GameCode" to pushData.gameCode,
            "AccessToken" to pushData.gameToken
        )
        networkHelper.addHeaders(headers)

        networkHelper.execute(
            pushData2JSONObject,
            PushNotificationUpdatePushToServerClosure3(pushData, callback, url)
        )
    }

    /**
     * 알림 설정 사용을 위한 데이터 검증
     * @param pushData [PushData]
     * @return 검증 결과
     */
    fun validate(pushData: PushData): Pair<Int, String?> {
        return when {
            pushData.gameCode.isEmpty() -> {
                -1 to "gameCode is null or empty. try again after set gameCode."
            }

            pushData.playerID.isEmpty() -> {
                -2 to "playerID is null or empty. try again after createSession."
            }

            pushData.gameToken.isEmpty() -> {
                -3 to "gameToken is null or empty. try again after signIn."
            }

            pushData.pushDM.loadPushInfo().isNullOrEmpty() -> {
                -4 to "registerID is null or empty. try again after register."
            }

            else -> {
                0 to "validate"
            }
        }
    }

    /**
     * 토큰 정보를 받아온 뒤 현재 알림 허용 설정을 조회한다.
     */
    fun getAllowPushNotification(context: Context, listener: (Result, AllowTypes) -> Unit) {
        val api = PushNotificationLog.printAPICalledLog("void", context, listener)

        PushNotificationLogger.d("getAllowPushNotification called")

        val wrappedListener = PushNotificationGetAllowPushNotificationWrappedListenerClosure(api, listener)
        val defaultAllowTypes = lazy(PushNotificationGetAllowPushNotificationDefaultAllowTypesClosure2)
        val detailCodeBase = lazy(PushNotificationGetAllowPushNotificationDetailCodeBaseClosure2)

        getFirebaseInstanceIdToken(PushNotificationGetAllowPushNotificationClosure(context, wrappedListener, defaultAllowTypes, detailCodeBase))
    }

    /**
     * 수동 등록 여부를 저장한 뒤 registerForRemoteNotificationInternal 을 호출한다.
     */
    fun registerForRemoteNotification(context: Context, listener: (Result) -> Unit) {
        val api = PushNotificationLog.printAPICalledLog("void", context, listener)

        PushNotificationLogger.d("registerForRemoteNotification called")

        getPushDM(context).setCallRegister(true)
        registerForRemoteNotificationInternal(context, callback = PushNotificationRegisterForRemoteNotificationClosure(api, listener))
    }

    /**
     * 토큰 정보를 받아온 뒤 알림 허용 설정을 처리한다.
     */
    fun setAllowPushNotification(
        context: Context,
        allowTypes: AllowTypes,
        listener: (Result) -> Unit) {
        val api = PushNotificationLog.printAPICalledLog("void", context, allowTypes, listener)

        PushNotificationLogger.d("setAllowPushNotification called allowTypes : $allowTypes")

        val wrappedListener = PushNotificationSetAllowPushNotificationWrappedListenerClosure(api, listener)
        val detailCodeBase = lazy(PushNotificationSetAllowPushNotificationDetailCodeBaseClosure2)
        val serverJSONException = lazy(PushNotificationSetAllowPushNotificationServerJSONExceptionClosure2)

        getFirebaseInstanceIdToken(PushNotificationSetAllowPushNotificationClosure(context, allowTypes, wrappedListener, detailCodeBase, serverJSONException))
    }

    /**
     * 푸시 자동 등록을 비활성화한다.
     */
    fun disableAutoRegister(context: Context) {
        PushNotificationLog.printAPICalledLog("void", context)

        getPushDM(context).setAutoEnabled(false)
    }

    /**
     * [PushData]로 저장 및 비교용 푸시 정보 문자열을 만든다.
     * @return 푸시 정보 문자열
     */
    fun makePushInfoWithPushData(pushData: PushData): String {
        return "SDKVersion=" + pushData.version + "," +
                "PlayerID=" + pushData.playerID + "," +
                "RegistrationID=" + pushData.registrationId + "," +
                "AppVersion=" + pushData.appVersion + "," +
                "Locale=" + pushData.locale + "," +
                "CountryCode=" + pushData.countryCode + "," +
                "JoinedCountryCode=" + pushData.joinedCountryCode + "," +
                "Region=" + pushData.region + "," +
                "TimeZone=" + pushData.timeZone + "," +
                "WorldID=" + pushData.worldID + "," +
                "Zone=" + pushData.zone
    }

    /**
     * 현재 게임이 실행된 상태에서 푸시 수신시 푸시 처리 여부를 가져옵니다
     * @param context 컨텍스트
     * @return 실행 중에 푸시 수신시 푸시 표시 여부
     */
    fun enabledForegroundGameNotification(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context)

        return getPushDM(context).enabledForegroundGameNotification()
    }

    /**
     * 게임을 실행한 상태에서 공지사항 푸쉬가 왔을 때, noti 설정
     * @param context 컨텍스트
     * @return true : push display setting, false : no display push
     */
    fun enabledForegroundNoticeNotification(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context)

        return getPushDM(context).enabledForegroundNoticeNotification()
    }

    /**
     * 동의받은 정책의 값을 생성한다.
     * @param playerID 플레이어 OID
     * @param allowTypes 동의된 정책 <br>
     * @return int 동의 정책의 코드
     */
    internal fun generateAllowCode(context: Context, playerID: String, allowTypes: AllowTypes): Int {
        val pushDataManager = getPushDM(context)
        val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context) ?: ""
        val tempCode: Int = pushDataManager.loadPushAllowFlag(
            playerID, if (joinedCountryCode == "KR")
                1000110
            else
                1000111
        )

        val noticeCode = when (allowTypes.notice) {
            AllowType.NONE -> (tempCode % 1000) / 100
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }
        val gameCode = when (allowTypes.game) {
            AllowType.NONE -> (tempCode % 100) / 10
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }
        val nightCode = when (allowTypes.nightNotice) {
            AllowType.NONE -> tempCode % 10
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }

        return 1000000 + noticeCode * 100 + gameCode * 10 + nightCode
    }

    /**
     * [PushNotificationDataManager] 설정값을 조회하기 위한 메서드
     */
    fun getPushDM(context: Context): PushNotificationDataManager {
        return PushNotificationDataManager(context)
    }

    @JvmStatic
    fun getCurrentNotificationPermissionCode(context: Context): Int {
         return if (Build.VERSION.SDK_INT >= 33) {
             if (PermissionRequestManager.areNotificationsEnabled(context)) {
                 PERMISSION_CODE_GRANTED
             } else {
                 PERMISSION_CODE_DENIED
             }
        } else {
            PERMISSION_CODE_NONE
        }
    }

    /**
     * PushNotification 토큰 정보와 관련된 설정 데이터 정보를 가져 오는 메서드
     * @param context
     * @return PushData [PushData]
     */
    fun makePushData(context: Context, registrationId: String): PushData {
        val version = Configuration.getSDKVersion()
        val gameCode = Configuration.getGameCode() ?: ""
        val playerID = AuthDataManager.getPlayerID(context) ?: ""
        val gameToken = AuthDataManager.getGameToken(context) ?: ""
        val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context) ?: ""
        val zone = Configuration.getZone() ?: "real"
        val countryPosition = if (joinedCountryCode == "KR")
            1000110
        else
            1000111
        val pushDM = getPushDM(context)
        val pushAllowFlag: Int = pushDM.loadPushAllowFlag(playerID, countryPosition)

        // android id가 없으면 저장된 deviceKey를 사용한다.
        val androidId = Utils.getAndroidID(context) ?: AuthDataManager.getDeviceKey(context) ?: ""
        val appVersion = Utils.getAppVersion(context) ?: ""
        val countryCode = PlatformDetails.getCountryCode(context) ?: ""
        val region = AuthDataManager.getRegion(context) ?: ""
        val timeZone = Utils.getTimeZoneOnLog()
        val worldID = AuthDataManager.getWorldID(context) ?: ""
        val locale = Locale.getDefault().toString()

        return PushData(gameCode, playerID, androidId, pushAllowFlag, gameToken, registrationId,
            version, appVersion, countryCode, joinedCountryCode,
            region, timeZone, zone, worldID, locale, pushDM)
    }

    /**
     * [PushData]를 push 서버에 전달하기 위한 JSON 오브젝트로 변환하는 메서드
     * @param pushData [PushData]
     * @param updateType update, delete 타입
     * @param worldId update 타입 때 변경된 worldId 값을 전달할 때 사용
     */
    private fun makePushJSONObject(pushData: PushData, updateType: String, worldId: String? = null): JSONObject {
        val pushDataByTypeBodyJSON = JSONObject()
        pushDataByTypeBodyJSON.put("playerId", pushData.playerID)
        pushDataByTypeBodyJSON.put("deviceKey", pushData.deviceKey)
        pushDataByTypeBodyJSON.put("registrationId", pushData.registrationId)
        pushDataByTypeBodyJSON.put("agreements", pushData.pushAllowFlag)
        pushDataByTypeBodyJSON.put("osType", 0)
        pushDataByTypeBodyJSON.put("geoLocation", pushData.countryCode)
        pushDataByTypeBodyJSON.put("joinedCountry", pushData.joinedCountryCode)
        pushDataByTypeBodyJSON.put("timeZone", pushData.timeZone)
        pushDataByTypeBodyJSON.put("locale", pushData.locale)
        pushDataByTypeBodyJSON.put("region", pushData.region)
        pushDataByTypeBodyJSON.put("worldId", worldId ?: pushData.worldID)
        pushDataByTypeBodyJSON.put("sdkVersion", VERSION)
        pushDataByTypeBodyJSON.put("moduleVersion", "push")
        pushDataByTypeBodyJSON.put("gameVersion", pushData.appVersion)
        pushDataByTypeBodyJSON.put("operateType", updateType)

        return pushDataByTypeBodyJSON
    }

    /**
     * [PushData]를 비교하여 needToUpdatePush를 판별하는 메서드
     * @param pushData [PushData]
     */
    private fun needToUpdatePush(pushData: PushData): Boolean {
        val pushInfo = makePushInfoWithPushData(pushData)
        val savedPushInfo = pushData.pushDM.loadPushInfo()
        val needToUpdatePush = pushInfo != savedPushInfo

        com.zalvovan.Log.v(tag, "savedPushInfo : $savedPushInfo")

        if (!needToUpdatePush) {
            return false
        }

        com.zalvovan.Log.v(tag, "pushInfo : $pushInfo")
        return true
    }

    /**
     * Push 알림 설정 화면 진입.
     * @param context
     */
    @JvmStatic
    fun openAppNotificationSettings(context: Context) {
        PermissionRequestManager.openAppNotificationSettings(context)
    }

    /**
     * 광고성 정보 수신동의 설정 데이터 호출시 전달된 응답 데이터로부터
     * 푸시 알림 설정값을 읽어오는 메서드
     * @param jsonObject 응답 데이터
     * @param key 읽고자 하는 데이터 키
     * @return 응답 데이터에서 알림 설정값
     */
    fun parseAllowPushNotification(jsonObject: JSONObject, key: String): AllowType {
        return if (jsonObject.getBoolean(key))
            AllowType.ON
        else
            AllowType.OFF
    }

    @JvmStatic
    fun requestNotificationPermission(context: Context, listener: NotificationPermissionResultListener) {
        if(Build.VERSION.SDK_INT >= 33) {
            if (isTargetingMoreThanTiramisu(context)) {
                val permissionList: Array<String> = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                PermissionRequestManager.requestPermission(context, permissionList, object: PermissionRequestManager.PermissionsResultListener {
                    override fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray, granted: Boolean) {
                        listener.onRequestPermissionResult(if (granted) 0 else -1)
                    }
                })
                return
            } else {
                NotificationChannelManager.createDefaultChannel(context)
            }
        }
        listener.onRequestPermissionResult(PERMISSION_CODE_NONE)
    }

    private fun isTargetingMoreThanTiramisu(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= 31) {
            return context.packageManager.getTargetSdkVersion(context.packageName) >= Build.VERSION_CODES.TIRAMISU
        }
        return false
    }

    /**
     * [AllowType]을 JSONObject에 추가한다.
     * @param jsonObject Targeted JSONObject
     * @param key
     * @param allowType [AllowType]
     */
    internal fun addParams(
        jsonObject: JSONObject,
        key: String,
        allowType: AllowType
    ) {
        when (allowType) {
            AllowType.ON -> jsonObject.put(key, true)
            AllowType.OFF -> jsonObject.put(key, false)
            else -> {
                Unit
            }
        }
    }

    /**
     * 현재 게임이 실행된 상태에서 푸시 수신시 푸시의 표시 여부를 설정합니다
     *
     * @param context
     * @param displayOnGame true : 푸시를 표시, false: 푸시를 표시하지 않음
     */
    fun setEnabledForegroundGameNotification(context: Context, displayOnGame: Boolean) {
        PushNotificationLog.printAPICalledLog("void", context, displayOnGame)

        getPushDM(context).setEnabledForegroundGameNotification(displayOnGame)
    }

    /**
     * 게임을 실행하고 있을 때 공지 푸시가 왔을 경우 푸시를 보여줄지 숨길지 설정하는 함수.
     *
     * @param context
     * @param display true : 공지사항 푸시를 표시함, false : 푸시를 표시 하지 않음
     */
    fun setEnabledForegroundNoticeNotification(context: Context, display: Boolean) {
        PushNotificationLog.printAPICalledLog("void", context, display)

        getPushDM(context).setEnabledForegroundNoticeNotification(display)
    }

    /**
     * 푸시 알람의 캐릭터 정보 설정
     * @param characterName 이름
     */
    fun setPushCharacterName(context: Context, characterName: String) {
        PushNotificationLog.printAPICalledLog("void", context, characterName)

        getPushDM(context).savePushCharacterName(characterName)
    }

    /**
     * 저장된 캐릭터 이름을 리턴한다.
     * @return String PUSH CharacterName
     */
    fun getPushCharacterName(context: Context): String {
        PushNotificationLog.printAPICalledLog("String", context)

        return getPushDM(context).loadPushCharacterName()
    }

    /**
     * Push Registration
     */
    fun isRegistered(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context)

        val pushInfo =  getPushDM(context).loadPushInfo()

        return !pushInfo.isNullOrBlank()
    }

    /**
     * 현재 PushNotification 모듈이 버전이 업된 상태인지 체크
     * @param context
     * @return
     */
    fun isNewVersion(context: Context): Boolean {
        val pushDM = getPushDM(context)
        return if (pushDM.getVersion() != VERSION) {
            pushDM.setVersion(VERSION)
            true
        } else {
            false
        }
    }

    /**
     * PushNotification의 자동 등록 옵션 또는 수동 등록 여부를 확인
     * autoEnabled가 true 이면 true 반환 아니면 callRegister 사용 여부에 따라 결과값 반환
     * @param context
     * @return 등록 여부
     */
    fun checkRegisterPush(context: Context): Boolean {
        val pushDM = getPushDM(context)

        return if (pushDM.autoEnabled()) {
            com.zalvovan.Log.v(tag, "checkRegisterPush:autoEnabled(true)")
            true
        } else if (pushDM.callRegister()) {
            com.zalvovan.Log.v(tag, "checkRegisterPush:callRegister(true)")
            true
        } else {
            com.zalvovan.Log.v(tag, "checkRegisterPush:autoEnabled(false):isRegistered(false)")
            false
        }
    }

    /**
     * 모든 알림 허용 타입이 NONE 인지 확인한다.
     * @return true : 모두 NONE, false : 하나라도 설정됨
     */
    fun isAllNone(types: AllowTypes): Boolean {
        return types.notice == AllowType.NONE &&
                types.game == AllowType.NONE &&
                types.nightNotice == AllowType.NONE
    }
}
