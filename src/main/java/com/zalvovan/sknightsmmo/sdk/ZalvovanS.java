/*
 * Bridges the game engine and the Android platform SDKs. The engine sends string commands into
 * onCallPlatformFunc; answers, async callbacks and status updates go back as named messages
 * through the native nativeOnCallGameFunction, often later on SDK callback threads. Several kinds
 * of state are shared across calls: CDN download progress fields, which game commands update and
 * updatePatchProgress pushes back; feature flags and promotionLocation, set by SetConfiguration;
 * the push permission flags; and a map of local notifications saved to localpush.json. Some
 * commands depend on earlier ones: createSession before signIn or channel work, SetConfiguration
 * before getPromotionLocation, and SetGameCode before runNMSS or getInstalledLanguageCode.
 */
package com.zalvovan.sknightsmmo.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.epicgames.ue4.GameActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvovan.AppEvents;
import com.zalvovan.Configuration;
import com.zalvovan.EmailAuth;
import com.zalvovan.Log;
import com.zalvovan.PGS;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.emailauth.Callback;
import com.zalvovan.emailauth.Request;
import com.zalvovan.emailauth.Response;
import com.zalvovan.log.CommonLog;
import com.zalvovan.pushnotification.LocalPushNotification;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.PushNotificationPayload;
import com.zalvovan.sknightsmmo.cdn.CDNDownloadManifestTask;
import com.zalvovan.sknightsmmo.cdn.CDNDownloadService;
import com.zalvovan.sknightsmmo.cdn.EPatchStatus;
import com.zalvovan.sknightsmmo.cdn.ICDNManifest;
import com.zalvovan.sknightsmmo.cdn.ManifestInfo;
import com.zalvovan.util.Utils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class ZalvovanS {
    /**
     * The holder class defers building the instance until the first getInstance call. The
     * constructor calls GameActivity.Get(), so the first call must come after the game activity
     * exists.
     */
    private static class Singleton {
        private static final ZalvovanS instance = new ZalvovanS();

        static ZalvovanS getSharedInstance() {
            return instance;
        }
    }

    public static ZalvovanS getInstance() {
        return Singleton.getSharedInstance();
    }

    /**
     * Keyed by the game's notification id as a string. Each value is a JSONArray of [platform
     * notification id, scheduled epoch millis]. Stays null until first used, then is loaded from
     * localpush.json.
     */
    private JSONObject localPushdic;

    /**
     * Set only when connectToChannel gets one of its two conflict codes, and cleared at the start
     * of every connect callback. DisconnectPendingChannel reads it, so that command disconnects
     * whatever channel last hit a conflict, or passes null if none.
     */
    private String pendingChannelName;

    /**
     * Built once by requestDownloadService and reused after that. Both onDestroy and
     * FinalBackgroundDownload stop the service through this same Intent.
     */
    private Intent IntentCDNDownloadService;

    private CDNDownloadManifestTask manifestTask;

    private NmssManager nmssManger;

    // 프로모션 보여주는 위치
    private JSONObject promotionLocation;

    private boolean bLeaveBreadcrumb = false;

    /**
     * A cached copy filled only by SetGameCode. runNMSS and getInstalledLanguageCode read this
     * field rather than Configuration, so SetGameCode has to run before them.
     */
    private String GameCode;

    /**
     * Both sizes are in megabytes: byte counts from the game are divided by 1,000,000, so
     * 2,500,000 bytes is stored as 2.5.
     */
    private float nowDownloadSize;
    private float totalDownloadSize;

    /**
     * The game sets both counts. updatePatchProgress caps the current count at the total when it
     * reports them.
     */
    private int totalDownloadFileNum;
    private int currentDownloadFileNum;

    /**
     * Rounded to two decimals when set by UpdateDownloadSpeed.
     */
    private float downloadSpeed;

    // CDN 다운로드 재시도 횟수
    private int URLConnectionRetryCount = 5;
    // CDN 다운로드 재시도 시간 간격(sec)
    private float URLConnectionRetryInterval = 3.0f;

    /**
     * cdnStatus usually holds an EPatchStatus value, but SetDownloadStatus stores whatever integer
     * the game sends. cdnErrorCode stays at 0 until SetCDNErrorCode sets it, and resetDownload
     * puts it back to 0.
     */
    private boolean bDownloadComplete;
    private int cdnStatus;
    private int cdnErrorCode = 0;

    /**
     * These flags are filled from the SetConfiguration JSON and are only read through the
     * isAppReview and isEnable getters near the end of the class.
     */
    private boolean bAppReview=false;
    private boolean bNoticeView=false;
    private boolean bPromotionView=false;
    private boolean bForumView=false;
    private boolean bCustomerCenterView=false;
    private boolean bGameReviewView=false;
    private boolean bGameguideView=false;
    /**
     * Only changed by the CDNThreadSleepValue command. Other code reads it through
     * GetCDNThreadSleepValue.
     */
    private int cdnThreadSleepValue = 50;

    /**
     * Holds languages without duplicates. It is emptied after each manifest size check, whether
     * the check succeeds or fails.
     */
    private ArrayList<String> selectedLanguageList = new ArrayList<>();

    /**
     * Updated by both GetPushNoti and SetPushNoti. bGamePush starts false, so SetLocalNotification
     * does nothing until one of those has reported game push as ON.
     */
    private boolean bInPush = false;
    private boolean bNightPush = false;
    private boolean bGamePush = false;

    /**
     * Stays null until InitMarketingSDK runs. Every use checks for null, so analytics calls before
     * that are skipped without error.
     */
    private FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Commands that no named case handles go first to View, then to IAP.
     */
    private final ZalvovanView View = new ZalvovanView();
    private final ZalvovanIAP IAP = new ZalvovanIAP();

    /**
     * Once onDestroy has set this, every later SetDownloadStatus forces the Failed status and does
     * not push progress.
     */
    private boolean bDestoryCall;

    /**
     * The only path from Java back to the game. callGameFunction and printLog both send through
     * it.
     */
    private native void nativeOnCallGameFunction(String funcName, String param);

    public native void nativeOnAcquirePermissions(String[] permissions, int[] grantResults);

    /**
     * Turns on foreground display for both notice and game notifications when the singleton is
     * first built.
     */
    public ZalvovanS() {
        PushNotification.INSTANCE.setEnabledForegroundNoticeNotification(GameActivity.Get().getApplicationContext(), true);
        PushNotification.INSTANCE.setEnabledForegroundGameNotification(GameActivity.Get().getApplicationContext(), true);

        bDestoryCall = false;
    }

    /* -------------------------------------------------- *
     *
     * Methods that use while activity life cycle
     *
     * -------------------------------------------------- */

    public void onCreate() {
        // Also sets up PCIAPPushService. The download status starts again at Initializing for
        // every new activity.
        cdnStatus = EPatchStatus.Initializing.getValue();

        PCIAPPushService.getInstance().callCreate();
    }

    /**
     * bDestoryCall is set first, so download status updates that arrive during teardown are
     * recorded as Failed.
     */
    public void onDestroy() {
        bDestoryCall = true;

        if (Session.getInstance() != null) {
            Session.getInstance().onDestroy();
        }

        if (IntentCDNDownloadService != null) {
            GameActivity.Get().stopService(IntentCDNDownloadService);
        }
    }

    /**
     * Only acts after a Session exists. It tells the game, then resets the download status to
     * Initializing.
     */
    public void onStart() {
        if (Session.getInstance() != null) {
            callGameFunction("OnStart", "");
            cdnStatus = EPatchStatus.Initializing.getValue();
        }
    }

    public void onStop() {
        if (Session.getInstance() != null) {
            Session.getInstance().onStop();

        }
    }

    /**
     * The Session is resumed before the NMSS manager, and the game hears OnResume last. onPause
     * runs in the same order.
     */
    public void onResume() {
        if (Session.getInstance() != null) {
            Session.getInstance().onResume();

            if(nmssManger != null)
            {
                nmssManger.Resume();
            }

            callGameFunction("OnResume","");
        }
    }

    public void onPause() {
        if (Session.getInstance() != null) {
            Session.getInstance().onPause();

            if(nmssManger != null)
            {
                nmssManger.Pause();
            }

            callGameFunction("OnPause","");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Session.getInstance() != null) {
            Session.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A switch on the command name. Most cases answer later through callGameFunction and return
     * "". Only the default delegation to View or IAP returns a real value. Any exception,
     * including a missing JSON key or a bad number, is logged and also produces "".
     */
    public String onCallPlatformFunc(final String funcName, String param) {
        try {
            String enumResult = "";

            switch (funcName) {
                case "SetWorldID":
                    Session.getInstance().setWorld(param);
                    break;
                case "CDNThreadSleepValue":
                    SetCDNThreadSleepValue(Integer.parseInt(param));
                    break;
                // Every key is required. If any getBoolean or get fails, the exception stops the
                // case, and the flags after that key keep their old values. "location" holds a
                // JSON object as a string, which is parsed into promotionLocation.
                case "SetConfiguration":
                    JSONObject JSONParam = new JSONObject(param);
                    setConfiguration(JSONParam.get("zone").toString(), JSONParam.getBoolean("isUseLog"));

                    bAppReview = JSONParam.getBoolean("isAppReview");

                    bNoticeView = JSONParam.getBoolean("notice");
                    bPromotionView = JSONParam.getBoolean("promotion");
                    bForumView = JSONParam.getBoolean("forum");
                    bCustomerCenterView = JSONParam.getBoolean("cs");
                    bGameReviewView = JSONParam.getBoolean("gamereview");
                    bGameguideView = JSONParam.getBoolean("gameguide");
                    String location = JSONParam.get("location").toString();
                    promotionLocation = new JSONObject(location);
                    break;

                case "CreateSession":
                    createSession();
                    break;
                case "SignIn":
                    signIn();
                    break;
                case "ResetSession":
                    Session.getInstance().resetSession();
                    printLog("ZalvovanSDK.onCallPlatformFunc(): ResetSession");
                    break;
                case "InitCrashReport":
                    // the parameter is only parsed
                    JSONObject JSONInitCrashReport = new JSONObject(param);
                    break;
                case "LeaveBreadcrumb":
                    // the parameter is only parsed
                    JSONObject JSONLeaveBreadcrumb = new JSONObject(param);
                    break;
                // Disconnects the channel that last hit a conflict in connectToChannel.
                case "DisconnectPendingChannel":
                    disconnectFromChannel(pendingChannelName);
                    break;
                case "GooglePlusAuth":
                    authenticateGoogle();
                    break;
                case "GooglePlusConnect":
                    connectToChannel("GooglePlus");
                    break;
                case "GooglePlusDiscon":
                    disconnectFromChannel("GooglePlus");
                    break;
                case "FacebookConnect":
                    connectToChannel("Facebook");
                    break;
                case "FacebookDiscon":
                    disconnectFromChannel("Facebook");
                    break;
                case "EmailConnect":
                    connectToChannel("EmailAuth");
                    break;
                case "EmailDiscon":
                    disconnectFromChannel("EmailAuth");
                    break;
                case "EmailAccountSetting":
                    emailAccountSetting();
                    break;
                case "ShowSetRecoveryEmail":
                    showSetRecoveryEmail();
                    break;
                // Returns "{}" when there is no session, and sends the same string as
                // ResultLoginID.
                case "GetLoginID":
                    enumResult = getLoginID();
                    callGameFunction("ResultLoginID", enumResult);
                    break;
                // Builds two views of linked accounts. Example: the server returns
                // {"google":"abc","facebook":""}. Google is non-empty, so it goes into LeastOnce,
                // and it also goes into ByAuthServer if the Session's GooglePlus channel ID equals
                // "abc". Facebook is empty, so it goes into neither. The game receives the Reset
                // message first, then LeastOnce, then ByAuthServer.
                case "GetConnectedChannelsByAuthServer":
                case "GetConnectedChannelID":
                    enumResult = Session.getInstance().getConnectedChannelsByAuthServer();
                    try {
                        callGameFunction("ResetChannelConnectLeastOnce", "");

                        JSONObject channelNamesByAuthServer = new JSONObject();
                        JSONObject channelNamesLeastOnce = new JSONObject();
                        String resultJsonString = enumResult;
                        JSONObject resultJson = new JSONObject(resultJsonString);
                        {
                            String channelName = "GooglePlus";
                            String token = resultJson.optString("google");
                            if (true == equalConnectedChannelLeastOnce(token, channelName)) {
                                channelNamesLeastOnce.put("google", token);
                            }
                            if (true == equalConnectedChannel(token, channelName)) {
                                channelNamesByAuthServer.put("google", token);
                            }
                        }

                        {
                            String channelName = "Facebook";
                            String token = resultJson.optString("facebook");
                            if (true == equalConnectedChannelLeastOnce(token, channelName)) {
                                channelNamesLeastOnce.put("facebook", token);
                            }
                            if (true == equalConnectedChannel(token, channelName)) {
                                channelNamesByAuthServer.put("facebook", token);
                            }
                        }

                        {
                            String channelName = "EmailAuth";
                            String token = resultJson.optString("mailUser");
                            if (true == equalConnectedChannelLeastOnce(token, channelName)) {
                                channelNamesLeastOnce.put("mailUser", token);
                            }
                            if (true == equalConnectedChannel(token, channelName)) {
                                channelNamesByAuthServer.put("mailUser", token);
                            }
                        }

                        callGameFunction("ConnectedChannelLeastOnce", channelNamesLeastOnce.toString());
                        callGameFunction("ConnectedChannelsByAuthServerResult", channelNamesByAuthServer.toString());
                    } catch (Exception e) {
                    }
                    break;
                case "SelectChannelConnectOption":
                    selectChannelConnectOption(param);
                    break;
                case "UpdateCommonLog":
                    CommonLog.getElements(new CommonLog.ElementListener() {
                        @Override
                        public void onGetElements(String elements) {
                            try {
                                callGameFunction("ReturnCommonLog", elements);

                            } catch (Exception e) {
                                printLog("ZalvovanS.onCallPlatformFunc(): " + e.toString());
                            }
                        }
                    });
                    break;
                // The three id fields are read separately and every other key goes into the
                // options map. Example: {"LogId":5,"LogDetailID":2,"pcSeq":"a","gold":10} becomes
                // sendGameLog(5, 2, "a", {gold=10}). The filter uses contains, so a key such as
                // "pcSeqOld" is dropped as well.
                case "SendLog":
                    JSONObject json = new JSONObject(param);

                    // a. Iterate the JSON keys
                    Iterator<String> iter = json.keys();

                    // b. Create an accumulative object while iterating
                    Map<String, Object> objectMap = new HashMap<String, Object>();

                    while (iter.hasNext()) {
                        String key = iter.next();

                        if (key.contains("LogId") || key.contains("LogDetailID") || key.contains("pcSeq")) {
                            continue;
                        }

                        Object value = json.get(key);
                        objectMap.put(key, value);
                    }

                    sendGameLog(json.getInt("LogId"), json.getInt("LogDetailID"), json.getString("pcSeq"), objectMap);

                    break;

                // The log elements arrive later in the listener, which packages them with auth and
                // id as SignUpReq. Because the code continues into the next case, the same param
                // must also carry characterId, or the lookup there throws.
                case "SignUp":
                    final JSONObject jsonSignUpObj = new JSONObject(param);

                    final String authKey = jsonSignUpObj.getString("auth");
                    final String signID = jsonSignUpObj.getString("id");

                    CommonLog.getElements(new CommonLog.ElementListener() {
                        @Override
                        public void onGetElements(String elements) {
                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("auth", authKey);
                                jsonObj.put("signid", signID);
                                jsonObj.put("log", elements);

                                callGameFunction("SignUpReq", jsonObj.toString());
                            } catch (Exception e) {
                                printLog("ZalvovanS.onCallPlatformFunc(): " + e.toString());
                            }
                        }
                    });

                    // no break: SignUp falls through to SetCharacterId
                case "SetCharacterId":
                    JSONObject jsonSetCharacter = new JSONObject(param);
                    final String characterId = jsonSetCharacter.get("characterId").toString();
                    setCharacterId(characterId);
                    break;
                case "ReportCustomCrashreporterLog":
                    // the parameter is only parsed
                    JSONObject JSONReportCustomCrashreporterLog = new JSONObject(param);
                    break;
                case "PlatformLog":
                    printLogcat(param);
                    break;
                // CopyId is read as text whatever its JSON type. The copy itself happens on the UI
                // thread.
                case "setClipBoardText":
                    JSONObject clipBoardJson = new JSONObject(param);
                    setClipBoardText(GameActivity.Get().getApplicationContext(), (String)clipBoardJson.get("CopyId").toString());
                    printLog("ZalvovanS.setClipBoardText()"+(String)clipBoardJson.get("CopyId").toString());
                    break;
                case "GetPushNoti":
                    getAllowPushNotification();
                    break;
                case "SetPushNoti":
                    setAllowPushNotification(param);
                    break;
                // Ignored unless game push was last reported ON. The game's notificationID becomes
                // the key in localPushdic.
                case "SetLocalNotification":
                    if (bGamePush) {
                        JSONObject jsonPushData = new JSONObject(param);

                        int id = jsonPushData.getInt("notificationID");
                        int sec = jsonPushData.getInt("sec");
                        String message = jsonPushData.getString("message");

                        addLocalNotification(id, sec, message, null);
                    }
                    break;
                // Accepted as no-ops so they do not go on to View or IAP delegation, or log "no
                // func".
                case "GetUseLocalPushNotificationList":
                    break;
                case "SetUseLocalNotification":
                    break;
                case "CancelPushNotification":
                    JSONObject cancelPush = new JSONObject(param);
                    int cancelID = cancelPush.getInt("localNotificationID");
                    cancelPushNotification(cancelID);
                    break;

                case "CancelAllPushNotification":
                    cancelAllPushNotification();
                    break;

                // "args" must itself be a JSON string, which eventSingular parses again.
                case "SendSingularEvent":
                    JSONObject eventJSON = new JSONObject(param);
                    String eventKey = eventJSON.getString("key");
                    String eventArgs = eventJSON.getString("args");
                    eventSingular(eventKey, eventArgs);
                    break;

                case "RunNMSS":
                    JSONObject JSONParamNMSS = new JSONObject(param);
                    runNMSS(JSONParamNMSS.getBoolean("isEnableSecurity"));
                    break;
                case "PauseNMS":
                    if (nmssManger != null)
                        nmssManger.Pause();
                    break;
                case "ResumeNMS":
                    if(nmssManger != null)
                        nmssManger.Resume();
                    break;
                case "SetQuestValue":
                    if (nmssManger != null) {
                        nmssManger.initQuestValue(param);
                    }
                    break;

                case "GetCommonLogElem":
                    printLog("call GetCommonLogElem");

                    getElements();
                    break;
                case "showWelcomePopup":
                    showWelcomePopup();
                    break;

                case "SetGameCode":
                    SetGameCode();
                    break;

                case "GetGameCode": {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("gamecode", GetGameCode());

                        callGameFunction("GetGameCodeAck", jsonObj.toString());
                    } catch (Exception ex) {
                        printLog("Exception GetGameCode : " + ex.toString());
                    }
                    break;
                }
                case "GetABI": {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("archtecture", getCurrentABI());

                        callGameFunction("GetABIAck", jsonObj.toString());
                    } catch (Exception ex) {
                        printLog("Exception progressAppCert : " + ex.toString());
                    }
                    break;
                }
                // Turns the game's cert token into a value through the NMSS manager and sends it
                // back with platform 1 and the device ABI. Nothing is sent if runNMSS has not
                // created a manager yet.
                case "GetClientAppCertTokenAck": {
                    JSONObject tokenObj = new JSONObject(param);
                    if (nmssManger != null) {
                        String value = nmssManger.GetCertValue(tokenObj.getString("certToken"));
                        try {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("platform", 1);
                            jsonObj.put("CertValue", value);
                            jsonObj.put("version", tokenObj.getString("version"));
                            jsonObj.put("archtecture", getCurrentABI());

                            callGameFunction("ReqVerifyAppCertValue", jsonObj.toString());
                        } catch (Exception ex) {
                            printLog("Exception progressAppCert : " + ex.toString());
                        }
                    }
                    break;

                }
                case "VerifyAppCertValueNak": {
                    if (nmssManger != null) {
                        nmssManger.VerifyAppCertValueNak();
                    }
                    break;
                }
                case "PrintConfiguration":
                    printLog("PrintConfiguration: gameCode:"+Configuration.getGameCode()+", zone: "+Configuration.getZone() +", useLog: "+ Configuration.getUseLog());
                    break;
                case "SelectLanguage": {
                    JSONObject langJsonObject = new JSONObject(param);
                    addSelectedLanguage(langJsonObject.getString("Language"));
                    break;
                }
                case "reqInstalledLanguageCode":
                    callInstalledLanguageCode();
                    break;
                // Pushes an Initializing progress update before the manifest task starts, so the
                // game shows that state while the sizes are fetched.
                case "manifestsizecheck":
                    cdnStatus = EPatchStatus.Initializing.getValue();
                    updatePatchProgress();
                    reqManifestForSizeCheck(param);
                    break;
                case "InitMarketingSDK":
                    initMarketingSDK();
                    break;
                case "InitBackgroundDownload":
                    InitBackgroundDownload(param);
                    break;
                case "LoadPatchManifest":
                    reqBackgroundDownload(param);
                    break;
                case "DownloadComplete":
                    bDownloadComplete = true;
                    cdnStatus = EPatchStatus.Completed.getValue();
                    updatePatchProgress();
                    break;
                case "InitDownload":
                    bDownloadComplete = false;
                    cdnStatus = EPatchStatus.Initializing.getValue();
                    updatePatchProgress();
                    break;
                // Clears every progress field but, unlike InitDownload, sends no update. The game
                // sees the zeros only on its next query or push.
                case "resetDownload":
                    bDownloadComplete = false;
                    nowDownloadSize = 0f;
                    totalDownloadSize = 0f;
                    cdnErrorCode = 0;
                    downloadSpeed = 0f;
                    currentDownloadFileNum = 0;
                    totalDownloadFileNum = 0;
                    cdnStatus = EPatchStatus.Initializing.getValue();
                    break;

                case "SetCDNErrorCode":
                    cdnErrorCode = Integer.parseInt(param);
                    updatePatchProgress();
                    break;

                case "SetTotalDownloadSize":
                    long iTotalSize = Long.parseLong(param);
                    // Example: 1,234,567,890 bytes becomes about 1234.57 MB.
                    totalDownloadSize = (float) iTotalSize / 1000000.000f;
                    break;
                case "SetTotalDownloadFileNum":
                    totalDownloadFileNum = Integer.parseInt(param);
                    break;
                case "SetCurrentDownloadFileNum":
                    currentDownloadFileNum = Integer.parseInt(param);
                    break;
                case "UpdateDownloadSpeed":
                    float fSpeed = Float.parseFloat(param);
                    // Example: 3.456 times 100 is 345.6, which rounds to 346, and 346 divided by
                    // 100 gives 3.46.
                    downloadSpeed = (float) Math.round((fSpeed * 100)) / 100;
                    break;

                case "FinalBackgroundDownload":
                    if (IntentCDNDownloadService != null) {
                        GameActivity.Get().stopService(IntentCDNDownloadService);
                    }
                    break;
                // After onDestroy, incoming statuses are replaced by Failed and not pushed.
                // Otherwise the integer is stored as sent and the game is updated.
                case "SetDownloadStatus":
                    if(bDestoryCall)
                    {
                        cdnStatus = EPatchStatus.Failed.getValue();
                    }
                    else
                    {
                        cdnStatus = Integer.parseInt(param);
                        updatePatchProgress();
                    }
                    break;
                case "UpdateDownloadStatus":
                    long iDownloadSize = Long.parseLong(param);
                    // Clamped so progress never exceeds the total. With a total of 2.5 MB, a
                    // report of 3,000,000 bytes is stored as 2.5.
                    nowDownloadSize = (float) iDownloadSize / 1000000.000f;
                    nowDownloadSize = Math.min(nowDownloadSize, totalDownloadSize);
                    updatePatchProgress();
                    break;

                // Both lookups send nothing when no session exists.
                case "getRegion": {
                    Session session = Session.getInstance();

                    if (session != null) {
                        String region = session.getRegion();
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("region", region);
                        callGameFunction("getRegion", jsonObj.toString());
                    }
                    break;
                }
                case "getJoinedCountryCode": {
                    Session session = Session.getInstance();

                    if (session != null) {
                        String joinedCountryCode = session.getJoinedCountryCode();
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("countrycode", joinedCountryCode);
                        callGameFunction("getJoinedCountryCode", jsonObj.toString());
                    }
                    break;
                }
                case "SDKConfiguration": {
                    JSONObject langJsonObject = new JSONObject(param);
                    // Unknown language tags fall back to ENGLISH inside getLanguageCode.
                    Configuration.Language lang = getLanguageCode(langJsonObject.getString("Language"));
                    Configuration.setLanguage(lang);
                    break;
                }

                case "Exit":
                    // Ends the process at once, without running onPause, onStop or onDestroy.
                    System.exit(0);
                    break;

                // "type" is required and must be a boolean, because it is unboxed when passed to
                // PostWithdraw.
                case "SetAccountWithdraw":
                    JSONObject Withdrawjson = new JSONObject(param);

                    Boolean postBody = Withdrawjson.getBoolean("type");
                    String zoneStr = Withdrawjson.getString("zone");

                    // WITHDRAWAL OPTIONS
                    ZalvovanWithdraw.getInstance().SetZone(zoneStr);
                    ZalvovanWithdraw.getInstance().PostWithdraw(postBody);
                    break;

                // result[0] starts as "{}", so a handler that accepts the call without writing a
                // result still returns an empty JSON object.
                default:
                    String[] result = new String[1];
                    result[0] = "{}";

                    if (View.onCallPlatformFunc(funcName, param, result)) {
                        return result[0];
                    }
                    else if (IAP.onCallPlatformFunc(funcName, param, result)) {
                        return result[0];
                    }

                    printLog("ZalvovanS.onCallPlatformFunc(): no func " + funcName);
                    return "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            printLog("Exception (onCallPlatformFunc) : [Name] = " + funcName + " [Error] = " + ex.toString());
        }

        return "";
    }

    /**
     * Falls back to defaults for values out of range. Example: RetryCount 0 or below becomes 5,
     * and RetryIntervaltime 1.0 or anything not above 1.0, including NaN, becomes 5.0 seconds.
     * getDouble also accepts numeric strings, and the count is truncated, so 2.9 becomes 2.
     */
    private void InitBackgroundDownload(String param) throws JSONException {

        JSONObject JsonParam = new JSONObject(param);

        int numRetry = (int)JsonParam.getDouble("RetryCount");

        if( numRetry <= 0) numRetry = 5;

        URLConnectionRetryCount = numRetry;

        float fInterval = (float)JsonParam.getDouble("RetryIntervaltime");

        if( !(fInterval > 1.0f) ) fInterval = 5.0f;

        URLConnectionRetryInterval = fInterval;
    }
    private void SetCDNThreadSleepValue(int value)
    {
        cdnThreadSleepValue = value;
    }

    public int GetCDNThreadSleepValue()
    {
        return cdnThreadSleepValue;
    }

    private void TestTune() {
    }

    /**
     * All ten status messages must be present, or getString throws before the service starts.
     * These texts go to the download service inside a Bundle.
     */
    private void reqBackgroundDownload(String param) throws JSONException {

        JSONObject JsonParam = new JSONObject(param);

        Bundle bundle = new Bundle();

        bundle.putString("msgInitializing", JsonParam.getString("msgInitializing"));
        bundle.putString("msgResuming", JsonParam.getString("msgResuming"));
        bundle.putString("msgDownloading", JsonParam.getString("msgDownloading"));
        bundle.putString("msgBuildVerification", JsonParam.getString("msgBuildVerification"));
        bundle.putString("msgVerifyInstallPak", JsonParam.getString("msgVerifyInstallPak"));
        bundle.putString("msgVerifyPak", JsonParam.getString("msgVerifyPak"));
        bundle.putString("msgVerifyChunk", JsonParam.getString("msgVerifyChunk"));
        bundle.putString("msgCompleted", JsonParam.getString("msgCompleted"));
        bundle.putString("msgFailed", JsonParam.getString("msgFailed"));
        bundle.putString("msgInstall", JsonParam.getString("msgInstall"));

        requestDownloadService(bundle);
    }

    /* -------------------------------------------------- *
     *
     * Methods that use in callPlatformFunction
     *
     * -------------------------------------------------- */

    private void setConfiguration(String strZone, boolean bUseLog) {
        // The market is always googleplay, whatever zone the game sends.
        printLog("ZalvovanS.setConfiguration(): zone: " + strZone + ", isUseLog:" + bUseLog);
        // A. ZoneType
        Configuration.setZone(strZone);

        // B. Log
        Configuration.setUseLog(bUseLog);


        Configuration.setMarket("googleplay");
    }


    /**
     * The channel, common log, reward and deep link listeners are registered only when the session
     * is created. The game gets CreateSessionResult whether creation succeeds or fails.
     */
    private void createSession() {
        String resultCode = "";
        if (Session.createSession(GameActivity.Get())) {
            printLog("ZalvovanS.createSession(): createSession Success");

            setChannelSignInListener();
            setCommonLogEventListener();
            setRewardListener();
            setDeepLinkListener();

            resultCode = "{\"result\":true}";
        } else {
            printLog("ZalvovanS.createSession(): createSession failed");
            resultCode = "{\"result\":false}";
        }
        callGameFunction("CreateSessionResult", resultCode);
    }

    private void setRewardListener()
    {
        AppEvents.setRewardListener(new AppEvents.RewardListener() {
            @Override
            public void onRewarded() {
                //UE4로 전송.
                printLog("ZalvovanS RewardListener onRewarded");
                callGameFunction("OnRewarded","");
            }
        });
    }



    private void setDeepLinkListener()
    {
        AppEvents.setDeepLinkListener(new AppEvents.DeepLinkListener() {
            @Override
            public void onDeepLink(Uri uri) {
                //UE4로 전송.
                printLog("ZalvovanS DeepLinkListener onDeepLink");
                callGameFunction("OnRewarded","");
            }
        });
    }




    /**
     * A detail code of 1008 resets the session before the result goes out. PCIAPPushService is
     * asked to send its info only after the game has SignInResult.
     */
    private void signIn() {
        printLog("ZalvovanS.signIn()");

        Session.SignInListener callback = new Session.SignInListener() {
            @Override
            public void onSignIn(Result result) {
                if (1008 == result.getDetailCode()) {
                    Session.getInstance().resetSession();
                }

                JSONObject detailJson = getResultJsonObject(result);

                callGameFunction("SignInResult", detailJson.toString());

                PCIAPPushService.getInstance().callPCIAPInfoToGame();

            }
        };
        Session.getInstance().signIn(callback);
    }

    /**
     * The callback has three outcomes. Success sends the result with the channel name. Codes
     * 327683 and 327682 record the pending channel and send the choices to the game for
     * ShowChannelAlertView. Anything else sends ConnectToChannelFail.
     */
    private void connectToChannel(String channelName) {
        Session.ConnectToChannelListener callback = new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptions) {
                pendingChannelName = null;
                if (result.isSuccess()) {

                    printLog("ZalvovanS.connectToChannel(): success");

                    try {
                        JSONObject jsonObjParam = getResultJsonObject(result);
                        jsonObjParam.put("channelName", channelName);
                        printLog("ZalvovanS.connectToChannel(): success" + jsonObjParam.toString());

                        callGameFunction("ConnectToChannelResult", jsonObjParam.toString());
                    } catch (Exception e) {
                        printLog("ZalvovanS.connectToChannel() " + e.getMessage());
                    }

                } else if (327683 == result.getCode() || 327682 == result.getCode())
                {
                    pendingChannelName = channelName;

                    final int count = channelConnectOptions.size();
                    CharSequence[] items = new CharSequence[count];
                    printLog("ZalvovanS.connectToChannel() false!!!");

                    try {
                        JSONObject resultChannelConnectOptionJson = new JSONObject();
                        JSONArray channelConnectOptionArray = new JSONArray();

                        // Each option is flattened into plain JSON, so the game can return one of
                        // them unchanged through SelectChannelConnectOption.
                        for (int i = 0; i < count; i++) {
                            Session.ChannelConnectOption option = channelConnectOptions.get(i);

                            JSONObject jsonObjParam = new JSONObject();

                            jsonObjParam.put("channelConnectOptionType", option.getType().getName());

                            jsonObjParam.put("channelName", option.getChannelName());
                            jsonObjParam.put("playerID", option.getPlayerID());
                            jsonObjParam.put("channelID", option.getChannelID());
                            jsonObjParam.put("region", option.getRegion());

                            channelConnectOptionArray.put(jsonObjParam);
                        }
                        resultChannelConnectOptionJson.put("channelOption", channelConnectOptionArray);
                        callGameFunction("ShowChannelAlertView", resultChannelConnectOptionJson.toString());
                    } catch (Exception e) {
                        printLog("ZalvovanS.connectToChannel().onConnect(): Exception " + e.getMessage());
                    }
                } else {
                    printLog("ZalvovanS.connectToChannel(): failed");

                    JSONObject jsonParam = getResultJsonObject(result);
                    callGameFunction("ConnectToChannelFail", jsonParam.toString());
                }
            }
        };
        Session.getInstance().connectToChannel(channelName, callback);
    }

    /**
     * Only success or failure reaches the game. The codes are logged but not sent.
     */
    private void authenticateGoogle() {
        PGS.authenticate(new PGS.AuthenticateListener() {
            @Override
            public void onAuthenticated(Result result) {
                if (result.isSuccess()) {
                    printLog("ZalvovanS.authenticateGoogle(): success " + result.toString());
                    callGameFunction("AuthenticateResult", "{\"result\":true}");
                } else {
                    printLog("ZalvovanS.authenticateGoogle(): failed " + result.toString());
                    callGameFunction("AuthenticateResult", "{\"result\":false}");
                }
            }
        });
    }

    /**
     * The channel name is copied into a final local so the callback can report it in
     * ChannelDisconResult.
     */
    private void disconnectFromChannel(String channelName) {
        final String name = channelName;
        Session session = Session.getInstance();
        if (null == session) {
            printLog("session is null");
            return;
        }

        session.disconnectFromChannel(channelName, new Session.DisconnectFromChannelListener() {
            @Override
            public void onDisconnect(Result result) {
                printLog("ZalvovanSDK.channelLogoutListener:" + name + result);

                try {
                    JSONObject jsonObjParam = getResultJsonObject(result);
                    jsonObjParam.put("channelName", name);

                    callGameFunction("ChannelDisconResult", jsonObjParam.toString());
                } catch (Exception e) {
                    printLog("ZalvovanS.disconnectFromChannel() " + e.getMessage());
                }
            }
        });
    }

    /**
     * True only when both the token and the Session's ID for that channel are non-empty and
     * exactly equal.
     */
    private boolean equalConnectedChannel(String token, String channelName) {
        if (token != null && !token.isEmpty()) {
            String channelID = Session.getInstance().getChannelID(channelName);
            if (channelID != null && !channelID.isEmpty()) {
                return token.equals(channelID);
            }
        }
        return false;
    }

    /**
     * Only checks that the token is non-empty. channelName plays no part in the result.
     */
    private boolean equalConnectedChannelLeastOnce(String token, String channelName) {
        return token != null && !token.isEmpty();
    }

    /**
     * Action 22 opens the account settings flow. The outcome is only logged and never sent to the
     * game, and the same holds for action 23 below.
     */
    public void emailAccountSetting() {
        Request request = new Request();
        request.action = 22;
        request.callback = new Callback() {
            @Override
            public void onReceived(final Response response) {
                if (null != response) {


                    if (0 == response.resultCode) {
                        printLog("ZalvovanS.emailAccountSetting(): close");
                    } else {
                        printLog("ZalvovanS.emailAccountSetting(): failed " + response.resultCode + ", " + response.resultMessage);
                    }
                }
            }
        };

        EmailAuth.execute(request);
    }

    public void showSetRecoveryEmail() {
        Request request = new Request();
        request.action = 23;
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if (null != response) {

                    if (0 == response.resultCode) {
                        printLog("ZalvovanS.showSetRecoveryEmail(): close");
                    } else {
                        printLog("ZalvovanS.showSetRecoveryEmail(): failed " + response.resultCode + ", " + response.resultMessage);
                    }
                }
            }
        };

        EmailAuth.execute(request);
    }

    /**
     * The option type must be the exact enum constant name, or valueOf throws. playerID may be
     * missing and then becomes "". The marketing user ID is set to that player ID before the
     * selection is sent, whatever the result turns out to be.
     */
    private void selectChannelConnectOption(String param) {
        try {
            JSONObject jsonParam = new JSONObject(param);

            printLog("ZalvovanS.selectChannelConnectOption(): " + jsonParam.toString());

            Session.ChannelConnectOptionType type = Session.ChannelConnectOptionType.valueOf(jsonParam.getString("channelConnectOptionType"));
            String playerID = jsonParam.optString("playerID");
            String channelName = jsonParam.getString("channelName");
            String channelID = jsonParam.getString("channelID");
            String region = jsonParam.getString("region");
            final Session.ChannelConnectOption option = new Session.ChannelConnectOption(type, playerID, channelName, channelID, region);

            Session.SelectChannelConnectOptionListener callback = new Session.SelectChannelConnectOptionListener() {
                @Override
                public void onSelect(Result result) {

                    JSONObject resultJson = getResultJsonObject(result);

                    if (result.isSuccess()) {
                        printLog("ZalvovanS.selectChannelConnectOption().isSuccess(): success");
                        callGameFunction("SelectChannelSuccess", resultJson.toString());
                    } else {
                        printLog("ZalvovanS.selectChannelConnectOption().isSuccess(): fail " + result.toString());

                        callGameFunction("SelectChannelFailed", resultJson.toString());
                    }
                }
            };

            setMarketingSDKPID(option.getPlayerID());

            printLog("optionType: " + option.getType().getName() +
                    ", channelName: " + option.getChannelName() +
                    ", channelID: " + option.getChannelID() +
                    ", PID: " + option.getPlayerID()
            );

            Session session = Session.getInstance();
            session.selectChannelConnectOption(option, callback);
        } catch (Exception e) {
            printLog("ZalvovanS.selectChannelConnectOption(): Exception " + e.getMessage());
        }
    }

    private String getCurrentABI(){
        // The platform lists ABIs in order of preference, so the first entry is the primary one.
        // An empty list gives "".
        String[] abis = Build.SUPPORTED_ABIS;

        if (0 < abis.length) {
            return abis[0];
        }
        else {
            return "";
        }
    }

    private void setCharacterId(String characterId) {
    }

    /**
     * Synchronized so that log calls from the game thread and from SDK callback threads do not
     * overlap.
     */
    private synchronized void sendGameLog(int logId, int detailId, String pcSeq, Map<String, Object> options) {
        Log.sendGameLog(logId, detailId, pcSeq, options);
    }

    /**
     * Turns a Result into {"result","code","detailCode"}. If building it throws, an empty object
     * is returned, so callers never get null.
     */
    JSONObject getResultJsonObject(Result result) {
        JSONObject detailJson = new JSONObject();
        try {
            detailJson.put("result", result.isSuccess());
            detailJson.put("code", result.getCode());
            detailJson.put("detailCode", result.getDetailCode());
        } catch (Exception e) {
            detailJson = new JSONObject();
        }
        return detailJson;
    }

    /**
     * Gathers the identifiers the game needs after sign-in, with oscode fixed at "1". It also sets
     * the analytics user ID to the player ID each time it runs.
     */
    private String getLoginID() {
        String result = "{}";

        try {
            JSONObject jsonObj = new JSONObject();

            Session session = Session.getInstance();
            if (null != session) {
                String pid = session.getPlayerID();
                String token = session.getGameToken();
                String udid = getUDID();
                String adid = getADID();
                String countrycode = getJoinedCountryCode();

                jsonObj.put("pid", pid);
                jsonObj.put("token", token);
                jsonObj.put("udid", udid);
                jsonObj.put("adid", adid);
                jsonObj.put("countrycode", countrycode);
                jsonObj.put("oscode", "1");

                setMarketingSDKPID(session.getPlayerID());

                result = jsonObj.toString();
            }

        } catch (Exception ex) {
            printLog("ZalvovanS.(): Exception " + ex.getMessage());
        }
        return result;
    }

    /**
     * Unlike the getRegion command, these two methods do not check for a missing session.
     */
    public String getJoinedCountryCode() {
        Session session = Session.getInstance();
        String joinedCountryCode = session.getJoinedCountryCode();
        printLog("joinedcountrycode : "+ joinedCountryCode);

        return joinedCountryCode;
    }

    public String getCountryCode() {
        Session session = Session.getInstance();
        String countryCode = session.getCountryCode();
        printLog("countrycode : "+ countryCode);

        return countryCode;
    }

    /**
     * When the permission code is -1, it requests permission first and ignores the answer. It then
     * queries the allow settings right away, without waiting for that answer. On success the three
     * flags are stored and sent as "true"/"false" strings. On failure the game gets "{}".
     */
    private void getAllowPushNotification() {
        if (-1 == PushNotification.getCurrentNotificationPermissionCode(GameActivity.Get().getApplicationContext())) {
            PushNotification.requestNotificationPermission(GameActivity.Get().getApplicationContext(), new PushNotification.NotificationPermissionResultListener() {
                @Override
                public void onRequestPermissionResult(int result) {

                }
            });

        }
        PushNotification.INSTANCE.getAllowPushNotification(GameActivity.Get().getApplicationContext(), new Function2<Result, PushNotification.AllowTypes, Unit>() {
            @Override
            public Unit invoke(Result result, PushNotification.AllowTypes allowTypes) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObjParam = new JSONObject();
                        bInPush = (allowTypes.getNotice() == PushNotification.AllowType.ON);
                        bNightPush = (allowTypes.getNightNotice() == PushNotification.AllowType.ON);
                        bGamePush = (allowTypes.getGame() == PushNotification.AllowType.ON);
                        jsonObjParam.put("NoticePush", allowTypes.getNotice() == PushNotification.AllowType.ON ? "true" : "false");
                        jsonObjParam.put("GamePush", allowTypes.getGame() == PushNotification.AllowType.ON ? "true" : "false");
                        jsonObjParam.put("NightPush", allowTypes.getNightNotice() == PushNotification.AllowType.ON ? "true" : "false");

                        callGameFunction("GetPushNoti", jsonObjParam.toString());
                    } catch (Exception e) {
                        printLog("Exception (getAllowPushNotification) : " + e.toString());
                    }
                } else {
                    callGameFunction("GetPushNoti", "{}");
                }
                return null;
            }

        });
    }

    /**
     * GamePush falls back to NoticePush when it is missing. For example,
     * {"NoticePush":true,"NightNoticePush":false} turns game push ON. AllowTypes takes its values
     * in the order notice, game, night. After a successful save, the settings are read back, which
     * sends GetPushNoti to the game.
     */
    private void setAllowPushNotification(String param) throws JSONException {
        JSONObject jsonObj = new JSONObject(param);
        bInPush = Boolean.parseBoolean(jsonObj.get("NoticePush").toString());
        bNightPush = Boolean.parseBoolean(jsonObj.get("NightNoticePush").toString());
        bGamePush = Boolean.parseBoolean(jsonObj.get(jsonObj.has("GamePush") ? "GamePush" : "NoticePush").toString());

        PushNotification.AllowType inPush = bInPush ? PushNotification.AllowType.ON : PushNotification.AllowType.OFF;
        PushNotification.AllowType nightPush = bNightPush ? PushNotification.AllowType.ON : PushNotification.AllowType.OFF;
        PushNotification.AllowType gamePush = bGamePush ? PushNotification.AllowType.ON : PushNotification.AllowType.OFF;

        PushNotification.AllowTypes pushState = new PushNotification.AllowTypes(inPush, gamePush, nightPush);
        PushNotification.INSTANCE.setAllowPushNotification(GameActivity.Get().getApplicationContext(), pushState, new Function1<Result, Unit>() {
            @Override
            public Unit invoke(Result result) {
                if (result.isSuccess()) {
                    getAllowPushNotification();
                }
                printLog("ZalvovanS.setAllowPushNotification()" + result);
                return null;
            }

        });
    }

    private String getADID() {
        String adid = Utils.getAdvertisingId(GameActivity.Get().getApplicationContext(), null);

        printLog("adid : "+adid);
        return adid;
    }

    private String getUDID() {
        String udid = Utils.getAndroidID(GameActivity.Get().getApplicationContext());

        printLog("udid : "+udid);
        return udid;
    }

    private String getLanguageCode() {
        String languageCode = Configuration.getLanguage().getValue();

        printLog("languagecode : " + languageCode);
        return languageCode;
    }

    /**
     * Sends a full snapshot on every call, with downloaded size and file count capped at their
     * totals. For example, nowDownloadSize 3.0 with a total of 2.5 is reported as 2.5.
     */
    private void updatePatchProgress() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("complete", bDownloadComplete);
        json.put("downloadsize", Math.min(nowDownloadSize, totalDownloadSize));
        json.put("totalsize", totalDownloadSize);
        json.put("errorcode", cdnErrorCode);
        json.put("speed", downloadSpeed);
        json.put("currentfile",  Math.min(currentDownloadFileNum, totalDownloadFileNum));
        json.put("totalfile", totalDownloadFileNum);
        json.put("status", cdnStatus);

        callGameFunction("UpdateDownloadStatus", json.toString());
    }

    /**
     * A game id that is already scheduled is replaced. The earlier platform notification is
     * cancelled, and the new one is stored as [new platform id, now + seconds in millis]. The
     * whole map is written to disk after each add.
     */
    private void addLocalNotification(int id, int second, String message, Map<String, Object> objectMap) {
        try {
            if (null == localPushdic) {
                localPushdic = loadLocalPushID();
            }

            printLog("ZalvovanS.addLocalNotification() Start");

            if(localPushdic.has(String.valueOf(id)))
            {
                JSONArray jdataarray = localPushdic.getJSONArray(String.valueOf(id));
                localPushdic.remove(String.valueOf(id));

                int NotiID = jdataarray.getInt(0);
                LocalPushNotification.INSTANCE.cancelLocalNotification(GameActivity.Get().getApplicationContext(), NotiID);
            }

            PushNotificationPayload payload = new PushNotificationPayload();
            payload.setMessage(message);

            int newNotiID = LocalPushNotification.INSTANCE.setLocalNotification(GameActivity.Get().getApplicationContext(), second, 0, payload);
            long time = System.currentTimeMillis() + (second * 1000);

            JSONArray jdataarray = new JSONArray();
            jdataarray.put(newNotiID);
            jdataarray.put(time);

            String key = String.valueOf(id);

            localPushdic.put(key, jdataarray);
            saveLocalPushID();

            // For debug
            printLog("ZalvovanS.addLocalNotification() ID :" + String.valueOf(id) + " Second : " + String.valueOf(second));
            printLog("ZalvovanS.addLocalNotification() End");
        } catch (Exception e) {
            printLog("ZalvovanS.addLocalNotification(): " + e.toString());
        }
    }

    /**
     * Unknown ids are ignored. The entry leaves the in-memory map before the cancel, and the file
     * is rewritten only when the platform reports success.
     */
    private void cancelPushNotification(int iLocalID) {
        try{
            if (null == localPushdic) {
                localPushdic = loadLocalPushID();
            }
            if(localPushdic.has(String.valueOf(iLocalID)))
            {
                JSONArray jdataarray = localPushdic.getJSONArray(String.valueOf(iLocalID));
                localPushdic.remove(String.valueOf(iLocalID));

                int NotiID = jdataarray.getInt(0);

                boolean result = LocalPushNotification.INSTANCE.cancelLocalNotification(GameActivity.Get().getApplicationContext(), NotiID);
                if (result ) {
                    saveLocalPushID();
                }
                else
                {
                    printLog("ZalvovanS.cancelLocalNotification(): error");
                }
            }
        } catch (Exception e) {
            printLog("ZalvovanS.cancelLocalNotification(): " + e.toString());
        }
    }

    /**
     * Entries are cleared only if the map was already loaded into memory. The platform-wide cancel
     * runs either way.
     */
    private void cancelAllPushNotification() {

        try {

            if (localPushdic != null) {
                // copy the keys first, removing entries while iterating the live key set would throw
                List<String> keyList = new ArrayList<>();
                Iterator<String> keys = localPushdic.keys();
                while (keys.hasNext()) {
                    keyList.add(keys.next());
                }
                for (String key : keyList) {
                    JSONArray jdataarray = localPushdic.getJSONArray(key);
                    localPushdic.remove(key);
                    int NotiID = jdataarray.getInt(0);
                    saveLocalPushID();
                }
            }

            boolean result = LocalPushNotification.INSTANCE.cancelAllLocalNotifications(GameActivity.Get().getApplicationContext());
            if (!result) {
                printLog("ZalvovanS.cancelAllLocalNotifications(): error");
            }
        } catch (JSONException e) {
            printLog("ZalvovanS.cancelAllPushNotification(): " + e.toString());
        }
    }

    /**
     * Every debug message also goes to the game as PrintDebugString.
     */
    public void printLog(String msg) {
        printLogcat(msg);
        nativeOnCallGameFunction("PrintDebugString", msg);
    }

    private void showWelcomePopup() {
        printLog("ZalvovanS.showWelcomePopup(): start ");

        printLog("ZalvovanS.showWelcomePopup(): end ");
    }

    /**
     * Copies the configured code into GameCode, which the NMSS and language-list code read.
     */
    public void SetGameCode()
    {
        GameCode = Configuration.getGameCode();
    }

    public String GetGameCode()
    {
        return Configuration.getGameCode();
    }

    /** Set the clip Board text */
    private void setClipBoardText(final Context context, final String text) {
        GameActivity.Get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("pID", text);

                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied Text", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * "args" must hold addkey and addvalue. With an empty addkey, the AppsFlyer event gets the map
     * {""=""} and Firebase gets no parameters. Otherwise both receive the single pair, so
     * {"addkey":"lv","addvalue":"10"} sends lv=10. JSON errors are only printed.
     */
    private void eventSingular(String key, String param) {
        try {
            JSONObject json = new JSONObject(param);
            String addKey = json.getString("addkey");
            String addValue = json.getString("addvalue");

            Map<String, Object> args = new HashMap<>();

            if (Objects.equals(addKey, "")) {
                args.put(addKey, "");

                AppsFlyerLib.getInstance().logEvent(GameActivity.Get().getApplicationContext(), key, args, new com.appsflyer.attribution.AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {
                        printLog("AppsFlyerLib LogEvent sent successfully");
                    }

                    @Override
                    public void onError(int errorCode, @NotNull @NonNull String errorDesc) {
                        printLog("AppsFlyerLib : LogEvent failed to be sent:\n" +
                                "Error code: " + errorCode + "\n"
                                + "Error description: " + errorDesc);
                    }
                });

                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(key, null);
                }
            } else {
                args.put(addKey, addValue);

                AppsFlyerLib.getInstance().logEvent(GameActivity.Get().getApplicationContext(), key, args, new com.appsflyer.attribution.AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {
                        printLog("AppsFlyerLib LogEvent sent successfully");
                    }

                    @Override
                    public void onError(int errorCode, @NotNull @NonNull String errorDesc) {
                        printLog("AppsFlyerLib : LogEvent failed to be sent:\n" +
                                "Error code: " + errorCode + "\n"
                                + "Error description: " + errorDesc);
                    }
                });

                if (mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(addKey, addValue);
                    mFirebaseAnalytics.logEvent(key, bundle);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void printLogcat(String msg) {
    }
    /** Send data with the call object */
    public void callGameFunction(String funcName, String param) {
        nativeOnCallGameFunction(funcName, param);
    }

    /**
     * Reacts only to GooglePlus sign-ins. It disconnects that channel when the code is 196609, or
     * when the domain and code 65537 match. The disconnect result is ignored.
     */
    private void setChannelSignInListener() {
        Session.getInstance().setChannelSignInListener(new Session.ChannelSignInListener() {
            @Override
            public void onChannelSignIn(Result result, String channelName) {
                if (channelName.equals("GooglePlus")) {
                    boolean bSignInFailed = false;
                    if (result.getDomain().equals("NETMARBLES_DOMAIN") && result.getCode() == 65537) {
                        bSignInFailed = true;
                    }

                    if (result.getCode() == 196609 || bSignInFailed) {
                        Session.getInstance().disconnectFromChannel("GooglePlus", new Session.DisconnectFromChannelListener() {
                            @Override
                            public void onDisconnect(Result result) {

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Derives language codes from manifest file names. Example: with GameCode "ABC",
     * "ABC_data_ko.manifest" loses "ABC_" and ".manifest" to give "data_ko", and the second token
     * "ko" is kept. "ABC_data_ko.pak" gives the token "ko.pak", which is skipped because it
     * contains a dot.
     */
    public ArrayList<String> getInstalledLanguageCode() {
        ArrayList<String> result = new ArrayList<String>();

        ArrayList<String> installedChunks = getManifestList();
        String splitStr = GameCode + "_";

        for (String chunkName : installedChunks) {
            String languageCode = chunkName.replace(splitStr, "");
            languageCode = languageCode.replace(".manifest", "");

            String[] strTokens = languageCode.split("_");
            if (1 < strTokens.length && false == strTokens[1].contains("."))
                result.add(strTokens[1]);
        }

        return result;
    }

    public ArrayList<String> getSelectedLanguageList() {
        return selectedLanguageList;
    }

    /**
     * manifestTask stays null until the first manifestsizecheck command creates it.
     */
    public HashMap<String, ManifestInfo> getManifestInfo() {
        return manifestTask.manifestList;
    }

    /**
     * Sends the list as {"languageList":[{"chunkid":"ko"}, ...]}. The list is empty when no
     * manifests match.
     */
    public void callInstalledLanguageCode() {
        try {
            JSONObject LanguageList = new JSONObject();
            JSONArray chunkidArray = new JSONArray();

            for (String languageCode : getInstalledLanguageCode()) {
                JSONObject jdata = new JSONObject();
                jdata.put("chunkid", languageCode);
                chunkidArray.put(jdata);
            }

            LanguageList.put("languageList", chunkidArray);
            ZalvovanS.getInstance().callGameFunction("InstalledLanguageList", LanguageList.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists regular file names, without paths, under ProjectLM in the app's external files dir. A
     * missing directory makes listFiles return null, which yields an empty list.
     */
    public ArrayList<String> getManifestList() {
        String ManifestPath = ZalvovanS.getInstance().getBaseDir()+"/ProjectLM/";
        ArrayList<String> ManifestList = new ArrayList<String>();

        File path = new File(ManifestPath);
        File[] fileNames = path.listFiles();

        if(fileNames != null){
            for (File fileName : fileNames){
                if(fileName.isFile()){
                    ManifestList.add(fileName.getName());
                }
            }
        }
        return ManifestList;
    }

    private void clearSelectedLanguageList() {
        selectedLanguageList.clear();
    }
    private void addSelectedLanguage(String language) {
        if (selectedLanguageList.contains(language) == false)
            selectedLanguageList.add(language);
    }

    /**
     * Success and failure both send ManifestSizeCheck with the task's JSON, refresh the installed
     * language list, and then clear the selected languages. Only success updates
     * totalDownloadFileNum, and a missing totalfilenum there is just printed.
     */
    private void reqManifestForSizeCheck(final String param) {
        manifestTask = new CDNDownloadManifestTask(param, new ICDNManifest() {
            @Override
            public void onComplete(JSONObject json) {
                try {
                    totalDownloadFileNum = (int) json.getDouble("totalfilenum");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //크기체크완료 콜함수 호출
                callGameFunction("ManifestSizeCheck", json.toString());

                callInstalledLanguageCode();
                clearSelectedLanguageList();
            }

            @Override
            public void onFail(JSONObject json) {
                //크기체크 실패 콜함수 호출
                callGameFunction("ManifestSizeCheck", json.toString());

                callInstalledLanguageCode();
                clearSelectedLanguageList();
            }

        });
    }

    /**
     * Sets up Firebase Analytics and starts AppsFlyer. Until this runs, Firebase calls elsewhere
     * are skipped because mFirebaseAnalytics is null.
     */
    private void initMarketingSDK() {

        //Firebase init
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(GameActivity.Get());

        //AppsFlyer init
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, GameActivity.Get());
        AppsFlyerLib.getInstance().start(GameActivity.Get(), "YOUR_APPSFLYER_DEV_KEY",  new com.appsflyer.attribution.AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                printLog("AppsFlyerLib Launch sent successfully, got 200 response code from server");
            }

            @Override
            public void onError(int i, @NonNull @NotNull String s) {
                printLog("AppsFlyerLib : Launch failed to be sent:\n" +
                        "Error code: " + i + "\n"
                        + "Error description: " + s);
            }
        });
    }

    /**
     * Gives Firebase, when it is ready, and AppsFlyer the same player ID.
     */
    private void setMarketingSDKPID(String pid) {

        if(mFirebaseAnalytics != null){
            mFirebaseAnalytics.setUserId(pid);
        }

        AppsFlyerLib.getInstance().setCustomerUserId(pid);
    }
    /**
     * The Bundle is attached only when the Intent is first created, so later calls restart the
     * service with the first call's messages. From Android O onward it must be started as a
     * foreground service.
     */
    private void requestDownloadService(Bundle bundle) {

        Activity activity = GameActivity.Get();

        if(IntentCDNDownloadService == null) {

            IntentCDNDownloadService = new Intent(activity.getApplicationContext(), CDNDownloadService.class);
            IntentCDNDownloadService.putExtra("bundle", bundle);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(IntentCDNDownloadService);
        }
        else {
            activity.startService(IntentCDNDownloadService);
        }
    }

    /**
     * Overwrites localpush.json in internal storage with the whole map, using the platform default
     * charset. Write errors are only printed.
     */
    private void saveLocalPushID() {

        try {
            if (null == localPushdic) {
                return;
            }

            File file = new File(GameActivity.Get().getApplicationContext().getFilesDir(), "localpush.json");
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(localPushdic.toString().getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the whole file in 1 KB chunks and parses it. A missing file or unreadable JSON gives
     * an empty map, so callers can always use the result.
     */
    private JSONObject loadLocalPushID() {
        File file = new File(GameActivity.Get().getApplicationContext().getFilesDir(), "localpush.json");
        if (file.exists()) {
            try (FileInputStream inputStream = new FileInputStream(file)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int read;
                while ((read = inputStream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                return new JSONObject(buffer.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return new JSONObject();
    }

    /**
     * Returns null when the external files dir is unavailable.
     */
    public String getBaseDir() {
        File file = GameActivity.Get().getExternalFilesDir(null);
        String filePath = null;
        if (file != null) {
            filePath = file.getPath();
        }
        return filePath;
    }

    /**
     * Maps the query name to an index, then the index to a field formatted as text, so
     * "totaldnsize" gives a value such as "2.5". Unknown names give "".
     */
    public String getPlatformValue(String param, String arg) {
        String strResult = "";

        try {
            int streq = -1;
            switch (param) {
                case "totaldnsize":
                    streq = 0;
                    break;
                case "currentdnsize":
                    streq = 1;
                    break;
                case "currentstatus":
                    streq = 2;
                    break;
                case "currentFileNum":
                    streq = 3;
                    break;
                case "totalFileNum":
                    streq = 4;
                    break;
                case "CDNRetryCount":
                    streq = 5;
                    break;
                case "CDNRetryInterval":
                    streq = 6;
                    break;
                case "CDNFailCode":
                    streq = 7;
                    break;
            }

            switch (streq) {
                case 0:
                    strResult = Float.toString(totalDownloadSize);
                    break;
                case 1:
                    strResult = Float.toString(nowDownloadSize);
                    break;
                case 2:
                    strResult = Integer.toString(cdnStatus);
                    break;
                case 3:
                    strResult = Integer.toString(currentDownloadFileNum);
                    break;
                case 4:
                    strResult = Integer.toString(totalDownloadFileNum);
                    break;
                case 5:
                    strResult = Integer.toString(URLConnectionRetryCount);
                    break;
                case 6:
                    strResult = Float.toString(URLConnectionRetryInterval);
                    break;
                case 7:
                    strResult = Integer.toString(cdnErrorCode);
                    break;
            }
        } catch (Exception e) {
            printLog("ZalvovanS.getPlatformValue() Exception : " + e.toString());
        }

        return strResult;
    }

    /**
     * Returns -1 when the key is missing, holds JSON null, or is not an int. SetConfiguration must
     * have filled promotionLocation first.
     */
    public int getPromotionLocation(String location) {
        if (!promotionLocation.isNull(location)) {
            try {
                return promotionLocation.getInt(location);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    public boolean isAppReview() {
        return bAppReview;
    }

    public boolean isEnableCustomerCenter() {
        return bCustomerCenterView;
    }

    public boolean isEnableForumView() {
        return bForumView;
    }

    public boolean isEnableGameReview() {
        return bGameReviewView;
    }

    public boolean isEnableGameguideView() {
        return bGameguideView;
    }

    public boolean isEnableNoticeView() {
        return bNoticeView;
    }

    public boolean isEnablePromotionView() {
        return bPromotionView;
    }

    /**
     * The permission fragment is looked up and called on the UI thread. A null activity is logged
     * and ignored.
     */
    public void acquirePermissions(String[] permissions, Activity activity) {
        if (activity == null) {
            printLog("ZalvovanS.acquirePermissions(): activity is null");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PermissionsFragment fragment = PermissionsFragment.getInstance(activity);

                if (fragment != null) {
                    fragment.acquirePermissions(permissions);
                    printLog("ZalvovanS.acquirePermissions(): Call fragment");
                } else {
                    printLog("ZalvovanS.acquirePermissions(): fragment is null");
                }
            }
        });
    }

    /**
     * Matches case-sensitively on exact tags, and anything unlisted, such as "pt-BR" or "KO", maps
     * to ENGLISH. Chinese accepts both script and region forms.
     */
    private Configuration.Language getLanguageCode(String param) {

        if ( param.equals("ko")    )
        {
            return Configuration.Language.KOREAN;
        }
        else if( param.equals("ja") )
        {
            return Configuration.Language.JAPANESE;
        }else if(param.equals("zh-Hans") || param.equals("zh-CN"))
        {
            return Configuration.Language.SIMPLIFIED_CHINESE;
        }
        else if(param.equals("zh-Hant") || param.equals("zh-TW"))
        {
            return Configuration.Language.TRADITIONAL_CHINESE;
        }
        else if(param.equals("th"))
        {
            return Configuration.Language.THAI;
        }else if(param.equals("tr"))
        {
            return Configuration.Language.TURKISH;
        }else if(param.equals("ar"))
        {
            return Configuration.Language.ARABIC;
        }else if(param.equals("fr"))
        {
            return Configuration.Language.FRENCH;
        }
        else if(param.equals("it"))
        {
            return Configuration.Language.ITALIAN;
        }
        else if(param.equals("de"))
        {
            return Configuration.Language.GERMAN;
        }
        else if(param.equals("es"))
        {
            return Configuration.Language.SPANISH;
        }
        else if(param.equals("pt-PT"))
        {
            return Configuration.Language.PORTUGUESE;
        }
        else if(param.equals("id"))
        {
            return Configuration.Language.INDONESIAN;
        }
        else if(param.equals("ru"))
        {
            return Configuration.Language.RUSSIAN;
        }
        else if(param.equals("nl"))
        {
            return Configuration.Language.DUTCH;
        }
        else if(param.equals("vi"))
        {
            return Configuration.Language.VIETNAMESE;
        }
        else {
            return Configuration.Language.ENGLISH;
        }
    }
    /**
     * Each update event pulls the current elements again and sends them to the game as
     * ReturnCommonLog.
     */
    private void setCommonLogEventListener() {
        CommonLog.setCommonLogEventListener(new CommonLog.CommonLogEventListener() {
            @Override
            public void onUpdated() {
                printLog("ZalvovanS CommonLog Updated Elements");

                getElements();
            }
        });
    }

    private void getElements() {
        CommonLog.getElements(new CommonLog.ElementListener() {
            @Override
            public void onGetElements(String elements) {
                printLog("ZalvovanS CommonLog elements: " + elements);

                callGameFunction("ReturnCommonLog", elements);
            }
        });
    }

    /**
     * Reuses one manager for the life of the singleton and passes it the cached GameCode set by
     * SetGameCode.
     */
    private void runNMSS(boolean bEnable) {
        if (nmssManger == null) {
            nmssManger = new NmssManager();
        }

        nmssManger.runNMSS(bEnable, GameCode);
    }

    public void onTouchEvent(float dWidth, float dHeight) {
        if(nmssManger != null)
        {
            nmssManger.GetPoint(dWidth, dHeight);
        }
    }

    /**
     * Returns 0 when no manager exists. Category 1 looks up the quest value keyed by x as a
     * string. Other categories combine with the stage as category + stage * 100000, so category 3
     * at stage 2 is 200003. The primary path sets that slot to x, and the other path reads it.
     */
    public int onCallNMSSfunc(int nCategory, int nStage, int x, boolean isPrimary) {
        int nCurrent = 0;

        if (nmssManger == null) {
            return 0;
        }

        if (nCategory == 1) {
            nCurrent = nmssManger.getQuestValue2(String.valueOf(x));
        } else {
            int category = nCategory + (nStage * 100000);
            if (isPrimary) {
                nCurrent = nmssManger.setCurrent(category, x);
            } else {
                nCurrent = nmssManger.getCurreny(category);
            }
        }
        return nCurrent;
    }
 }
