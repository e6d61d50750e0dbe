/*
 * Sends the SDK's authentication and configuration HTTP calls through HttpAsyncTask: sign-in,
 * token refresh, OTP issue, verify and info, and a fetch of a key/value constants set. Every auth
 * call appends a fixed path to a caller-supplied base URL. Each first runs checkAuthUrl, which
 * reports an error to the listener and sends nothing when that URL is empty. For constants,
 * getConstants and getGMC2 may first deliver the set cached in SessionDataManager, then always
 * send a GET carrying the stored checksum. The reply goes through a single retry on 502 and then
 * into parseResult. parseResult stores geo data and cookies, reads resCode, checks the required
 * keys with checkConstants, and saves the set.
 */
package com.zalvovan.network;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.CookieHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session network for netmarbles server.
 */
@Deprecated
public class SessionNetwork {

    private static final String TAG = SessionNetwork.class.getName();
    /**
     * Path suffixes appended directly to the auth base URL, so the base must not end with a slash
     * or the result has a doubled one.
     */
    private static final String REFRESH = "/refresh";
    private static final String OTP_ISSUE = "/otp/issue";
    private static final String OTP_VERIFY = "/otp/verify";
    private static final String SIGN_IN = "/signin";
    private static final String PROFILES = "/profiles";
    private static final String REQUEST_OTP_INFO = "/otp";
    private static final String CHANNEL_SET = "/channel/set";
    private static final String CHANNEL_GET = "/channel/get";

    /**
     * Default service code used by the short overloads; checkConstants matches it
     * case-insensitively to pick NETMARBLES_URLS.
     */
    @Deprecated
    private static final String SERVICE_CODE = "netmarbles";

    @Deprecated
    private static final String LOCALE = "ko_kr";
    /**
     * Fallback constants endpoint, used only when Configuration.getGMC2Url() returns null or an
     * empty string.
     */
    @Deprecated
    private static final String GMC2 = "https://mobileapi.zalvovan.com/v2/commonCs/getKey";

    public static final String CHANNEL_EMA = "0";
    public static final String CHANNEL_FACEBOOK = "1";
    public static final String CHANNEL_GOOGLE_PLUS = "5";

    public static final String SECURITY = "security";

    /**
     * Keys that must all be present in a parsed constants map for SERVICE_CODE, or parseResult
     * discards the map and saves nothing.
     */
    public final static String[] NETMARBLES_URLS = {
            "attributionUrl", "applicationSignUrl", "authUrl", "consultUrl",
            "couponUrl", "gameInfoUrl", "loginUrl", "logUrl",
            "marblePopUrl", "noticeUrl", "pushUrl", "reviewInfoUrl",
            "reviewUrl", "webviewUrl", "cafeUrl", "latencyUrl",
            "columbusPushUrl", "eventCalendarUrl"
    };

    /**
     * Required keys for the SECURITY service code, checked the same way as NETMARBLES_URLS.
     */
    public final static String[] SECURITY_URLS = {
            "iv", "key", "salt"
    };


    /**
     * Uses SERVICE_CODE, and the configured major version as the version parameter;
     * userCountryCode is sent as the zone.
     */
    @Deprecated
    public static void getConstants(Context context, String gameCode, String userCountryCode, GetConstantsV2Listener listener, boolean isSaveCompare) {
        getConstants(context, SERVICE_CODE, Configuration.getMajorVersion(), gameCode, userCountryCode, listener, isSaveCompare);
    }

    @Deprecated
    public static void getGMC2(Context context, String gameCode, String userCountryCode, GetGMC2Listener listener, boolean isSaveCompare) {
        getGMC2(context, SERVICE_CODE, Configuration.getMajorVersion(), gameCode, userCountryCode, listener, isSaveCompare);
    }

    @Deprecated
    public static void signIn(String authURL, SignInInfos infos, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request signIn");

        // On an empty URL the listener has already received error 65538, so returning here means
        // exactly one callback and no request.
        if (!checkAuthUrl(authURL, listener)) return;

        String url = authURL + SIGN_IN;

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");

        Map<String, String> params = new HashMap<String, String>();

        params.put("deviceKey", infos.deviceKey);
        params.put("gameCode", infos.gameCode);
        params.put("playerId", infos.playerId);
        params.put("nmDeviceKey", infos.nmDeviceKey);
        params.put("countryCode", infos.countryCode);
        // A null adId becomes an empty string so the adId parameter is always present in the
        // request.
        String adId = infos.adId != null ? infos.adId : new String();
        params.put("adId", adId);
        task.execute(params, listener);
    }

    /**
     * The listener can be called twice: once at once with cached constants through onGet, then
     * with the server reply through onRefreshed. Without a cache hit only onGet is called, after
     * the request completes.
     */
    @Deprecated
    public static void getConstants(Context context, String serviceCode, String version, String gameCode, String zone, GetConstantsV2Listener listener, boolean isSaveCompare) {
        Log.d(TAG, "Get zalvovanS constants");
        String majorVersion = Configuration.getMajorVersion();

        boolean isRefreshed = false;
        if (isSaveCompare) {
            // Cache lookup is keyed by service code, zone and major version, so a version change
            // misses the old cache.
            Map<String, String> constants = SessionDataManager.loadConstants(context, serviceCode, zone, majorVersion);
            if (constants.size() > 0) {
                Log.d(TAG, "Already ZalvovanS constants saved. return success");
                listener.onGet(new Result(0, "Success"), constants);
                // Routes the later server reply to onRefreshed, so callers can tell it apart from
                // the cached delivery.
                isRefreshed = true;
            }
        }

        String url = Configuration.getGMC2Url();
        if (!TextUtils.isEmpty(url)) {
            Log.v(TAG, "GMC2Url is set. " + url);
        } else {
            url = GMC2;
        }

        if(serviceCode.equals(SECURITY)) {
            url = url.replace("http://", "https://");
        }

        // The saved checksum goes with the request; a reply with resCode 2 makes parseResult
        // return the saved constants instead of new ones.
        String checksum = SessionDataManager.loadChecksum(context, serviceCode, zone, majorVersion);

        Map<String, String> params = new HashMap<String, String>();
        params.put("serviceCode", serviceCode);
        params.put("localeCode", LOCALE);
        params.put("version", version);
        params.put("zone", zone);
        params.put("gameCode", gameCode);
        params.put("checksum", checksum);
        // Add timezoneID parameter.
        params.put("timeZoneID", TimeZone.getDefault().getID());
        // Passing true allows one retry if the first attempt fails with code 502.
        getConstantsFromServer(context
                , serviceCode
                , zone
                , url
                , params
                , listener
                , true
                , isRefreshed);

    }

    /**
     * Same request as getConstants, but a cache hit is delivered once and the server reply then
     * only updates storage, because the listener is cleared.
     */
    @Deprecated
    public static void getGMC2(Context context, String serviceCode, String version, String gameCode, String zone, GetGMC2Listener listener, boolean isSaveCompare) {
        Log.d(TAG, "Get zalvovanS constants");
        String majorVersion = Configuration.getMajorVersion();

        if (isSaveCompare) {
            Map<String, String> constants = SessionDataManager.loadConstants(context, serviceCode, zone, majorVersion);
            if (constants.size() > 0) {
                Log.d(TAG, "Already ZalvovanS constants saved. return success");
                listener.onGetGMC2(new Result(0, "Success"), constants);

                // With the listener nulled, getGMC2ToServer still fetches and saves but skips
                // every callback.
                listener = null;
            }
        }

        String url = Configuration.getGMC2Url();
        if (!TextUtils.isEmpty(url)) {
            Log.v(TAG, "GMC2Url is setted. " + url);
        } else {
            url = GMC2;
        }

        if(serviceCode.equals(SECURITY)) {
            url = url.replace("http://", "https://");
        }

        String checksum = SessionDataManager.loadChecksum(context, serviceCode, zone, majorVersion);

        Map<String, String> params = new HashMap<String, String>();
        params.put("serviceCode", serviceCode);
        params.put("localeCode", LOCALE);
        params.put("version", version);
        params.put("zone", zone);
        params.put("gameCode", gameCode);
        params.put("checksum", checksum);
        // Add timezoneID parameter.
        params.put("timeZoneID", TimeZone.getDefault().getID());

        getGMC2ToServer(context,
                serviceCode,
                zone,
                url,
                params, listener,
                true);

    }

    @Deprecated
    public static void signIn(String playerId, String deviceKey, String nmDeviceKey, String countryCode, String adId, HttpAsyncTask.HttpAsyncTaskListener listener) {

        // The base URL comes from PlatformDetails' "authUrl" entry and the game code from
        // Configuration; a missing entry ends in checkAuthUrl's error callback.
        String url = PlatformDetails.INSTANCE.get("authUrl");
        SignInInfos infos = new SignInInfos();
        infos.gameCode = Configuration.getGameCode();
        infos.deviceKey = deviceKey;
        infos.playerId = playerId;
        infos.nmDeviceKey = nmDeviceKey;
        infos.countryCode = countryCode;
        infos.adId = adId;
        signIn(url, infos, listener);
    }


    /**
     * Returns false after calling listener.onReceive with code 65538 and a null body when the URL
     * is null or empty; callers must then stop.
     */
    private static boolean checkAuthUrl(String authURL, HttpAsyncTask.HttpAsyncTaskListener listener) {
        if (TextUtils.isEmpty(authURL)) {
            listener.onReceive(new Result(65538, "authUrl is null or empty"), null);
            return false;
        }

        return true;
    }

    /**
     * Returns false for a null, empty or unrecognised service code without reading constants.
     * Otherwise it returns true only if every required key is present; a key with an empty value
     * still counts.
     */
    public static boolean checkConstants(Map<String, String> constants, String serviceCode) {
        boolean result = true;
        StringBuffer sb = new StringBuffer();
        sb.append("Required url not contains");

        String[] reqiredUrls = null;

        if (!TextUtils.isEmpty(serviceCode)) {
            if (serviceCode.equalsIgnoreCase(SERVICE_CODE)) {
                reqiredUrls = NETMARBLES_URLS;
            } else if(serviceCode.equalsIgnoreCase(SECURITY)) {
                reqiredUrls = SECURITY_URLS;
            } else {
                Log.e(TAG, "Invalid serviceCode : " + serviceCode);
                return false;
            }
        } else {
            Log.e(TAG, "serviceCode is null or empty");
            return false;
        }

        // The loop does not stop at the first gap, so all missing keys are logged together. For
        // example, SECURITY with only iv and key logs "Required url not contains" followed by "
        // :salt".
        for (String url : reqiredUrls) {
            if (!constants.containsKey(url)) {
                sb.append("\n :" + url);
                result = false;
            } else {
                Log.v(TAG, url + " : " + constants.get(url));
            }
        }

        if (!result) {
            Log.e(TAG, sb.toString());
        }

        return result;
    }

    /**
     * On success, a null parse result becomes error 196610 with null constants. On a 502 with
     * isRetry true, the request is re-sent once with isRetry false and the listener is not called
     * for the first attempt. A second 502, or any other failure, reaches the listener with null
     * constants.
     */
    @Deprecated
    private static void getConstantsFromServer(
            final Context context
            , final String serviceCode
            , final String zone
            , final String url
            , final Map<String, String> params
            , final GetConstantsV2Listener listener
            , final boolean isRetry
            , final boolean isRefreshed) {

        Log.d(TAG, "Request zalvovanS constants");

        HttpAsyncTask task = new HttpAsyncTask(url, "GET");

        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String body) {
                if (result.isSuccess()) {
                    Map<String, String> constants = parseResult(context, serviceCode, zone, body);
                    // Reports a failure whenever parsing yields nothing, even though the HTTP call
                    // itself succeeded.
                    if (constants == null) {
                        result = new Result(196610, "No constants, Error is occured.");
                    }

                    if (listener != null) {
                        if (isRefreshed) {
                            listener.onRefreshed(result, constants);
                        } else {
                            listener.onGet(result, constants);
                        }

                    }
                } else {
                    // The retry reuses the same URL and params map, and returns so the listener
                    // hears only the outcome of the second attempt.
                    if(502 == result.getCode()) {
                        Log.e(TAG, "GMC2 error HTTP_STATUS_BAD_GATEWAY : Retry = " + (isRetry?"true":"false"));
                        if(true == isRetry) {
                            getConstantsFromServer(context, serviceCode, zone, url, params, listener, false, isRefreshed);
                            return;
                        }
                    }

                    if (listener != null) {
                        if (isRefreshed) {
                            listener.onRefreshed(result, null);
                        } else {
                            listener.onGet(result, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same flow as getConstantsFromServer, with one listener method and no refreshed routing; a
     * null listener means the reply is parsed and saved silently.
     */
    @Deprecated
    private static void getGMC2ToServer(
            final Context context
            , final String serviceCode
            , final String zone
            , final String url
            , final Map<String, String> params
            , final GetGMC2Listener getGMC2Listener
            , final boolean isRetry) {

        Log.d(TAG, "Request zalvovanS constants");

        HttpAsyncTask task = new HttpAsyncTask(url, "GET");

        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String body) {
                if (result.isSuccess()) {
                    Map<String, String> constants = parseResult(context, serviceCode, zone, body);
                    if (constants == null) {
                        result = new Result(196610, "No constants, Error is occured.");
                    }

                    if(getGMC2Listener != null) {
                        getGMC2Listener.onGetGMC2(result, constants);
                    }
                } else {
                    if(502 == result.getCode()) {
                        Log.e(TAG, "GMC2 error HTTP_STATUS_BAD_GATEWAY : Retry = " + (isRetry?"true":"false"));
                        if(true == isRetry) {
                            getGMC2ToServer(context, serviceCode, zone, url, params, getGMC2Listener, false);
                            return;
                        }
                    }

                    if(getGMC2Listener != null) {
                        getGMC2Listener.onGetGMC2(result, null);
                    }
                }
            }
        });
    }

    @Deprecated
    public static void otpIssue(String authURL, OTPIssueInfos infos, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request otp issue");

        if (!checkAuthUrl(authURL, listener)) return;

        String url = authURL + OTP_ISSUE;

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");

        Map<String, String> params = new HashMap<String, String>();
        params.put("playerId", infos.playerId);
        params.put("deviceKey", infos.deviceKey);
        params.put("gameCode", infos.gameCode);
        params.put("gameToken", infos.gameToken);

        params.put("otpLength", String.valueOf(infos.otpLength));
        params.put("otpLifeCycle", String.valueOf(infos.otpLifeCycle));
        params.put("includeHistories", String.valueOf(true));
        params.put("period", String.valueOf(infos.period));

        params.put("nmDeviceKey", infos.nmDeviceKey);

        task.execute(params, listener);
    }

    @Deprecated
    public static void otpVerify(String authURL, OTPVerifyInfos infos, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request otp verify");

        if (!checkAuthUrl(authURL, listener)) return;

        String url = authURL + OTP_VERIFY;

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");

        Map<String, String> params = new HashMap<String, String>();
        params.put("playerId", infos.playerId);
        params.put("deviceKey", infos.deviceKey);
        params.put("gameCode", infos.gameCode);
        params.put("gameToken", infos.gameToken);

        params.put("otpCode", infos.otpCode);

        params.put("nmDeviceKey", infos.nmDeviceKey);

        task.execute(params, listener);
    }

    /**
     * Walks the geoIPs array, stores the isoCity of the first entry whose type is 1, then stops. A
     * missing array, non-object entries or no type-1 entry leave the stored city untouched. A
     * type-1 entry without isoCity passes null to setCity.
     */
    private static void parseCity(Context context, JSONObject obj) {
        JSONArray geoIps = obj.optJSONArray("geoIPs");
        if(geoIps == null) return;

        for (int i = 0; i < geoIps.length(); ++i) {
            JSONObject city = geoIps.optJSONObject(i);
            if(city == null) continue;

            int type = city.optInt("type", -1);
            if(1 == type) { //  1 : isoCity
                String isoCity = city.optString("isoCity", null);
                Log.v(TAG, "isoCity : " + isoCity);
                SessionDataManager.setCity(context, isoCity);
                break;
            }
        }
    }

    /**
     * Returns null for an empty body, invalid JSON, resCode 1, a missing or empty result array, or
     * missing required keys. Returns the saved map for resCode 2, and otherwise a new map that is
     * also persisted. City, country code and client IP are stored before resCode is read, so they
     * update even on error replies.
     */
    private static Map<String, String> parseResult(Context context, String serviceCode, String zone, String body) {

        if (TextUtils.isEmpty(body)) return null;

        Map<String, String> constants = null;
        JSONObject jObj = null;

        try {
            jObj = new JSONObject(body);
        } catch (JSONException e) {
            e.printStackTrace();
            return constants;
        }

        parseCity(context, jObj);

        String countryCode = jObj.optString("geoLocation", null);
        if (countryCode != null) {
            SessionDataManager.setCountryCode(context, countryCode);
            // Reads the country code back from storage so the cookies get the stored value, not
            // the raw JSON string.
            countryCode = SessionDataManager.getCountryCode(context);
            Log.v(TAG, "countryCode : " + countryCode);

            // Each domain is set in both its dotted and bare forms so the cookie reaches the main
            // host and its subdomains.
            CookieHelper.setCookie(context, ".zalvovan.net", "countryCode", countryCode);
            CookieHelper.setCookie(context, "zalvovan.net", "countryCode", countryCode);
            CookieHelper.setCookie(context, ".zalvovan.com", "countryCode", countryCode);
            CookieHelper.setCookie(context, "zalvovan.com", "countryCode", countryCode);
            CookieHelper.setCookie(context, ".zalvovan.com.cn", "countryCode", countryCode);
            CookieHelper.setCookie(context, "zalvovan.com.cn", "countryCode", countryCode);

        }

        String clientIp = jObj.optString("clientIp", null);
        if (clientIp != null) {
            SessionDataManager.setClientIP(context, clientIp);
        }

		// A missing resCode defaults to 1 and is treated like a server error.
		int resCode = jObj.optInt("resCode", 1);
        if (1 == resCode) {
            Log.d(TAG, "NetmarblS constants server error. return saved data.");
            return null;
        } else if (2 == resCode) {
            Log.d(TAG, "ZalvovanS constants is equals. return saved data.");
            return SessionDataManager.loadConstants(context, serviceCode, zone, Configuration.getMajorVersion());
        }

        constants = new HashMap<String, String>();

        JSONArray result = jObj.optJSONArray("result");
        // Takes the raw text after the first "result": up to but not including the body's last
        // character. For {"resCode":0,"result":[{...}]} this gives [{...}], the form that is
        // saved.
        String jsonString = body.substring(body.indexOf("\"result\":") + "\"result\":".length(), body.length() - 1);

        if (result == null || result.length() == 0) {
            return null;
        }
        
        // Entries that are not objects or have an empty key are skipped, a missing value becomes
        // "", and for a repeated key the last entry wins.
        for (int i = 0; i < result.length(); i++) {
            JSONObject obj = result.optJSONObject(i);
            if(obj == null) continue;

            String key = obj.optString("key", "");
            if (0 == key.length()) continue;

            String value = obj.optString("value", "");

            constants.put(key, value);
        }

        Log.v(TAG, "serviceName : " + serviceCode);
        Log.v(TAG, "before save contants, check required urls");

        // Validation comes before the save so an incomplete set is never persisted and never
        // replaces a good cached set.
        if (!checkConstants(constants, serviceCode)) {
            Log.e(TAG, "Required url not contains. check Zalvovan constants server");
            return null;
        }

        Log.v(TAG, "OK. done");

        // Persists the raw JSON text of the result array rather than the map built above.
        SessionDataManager.saveConstants(context, serviceCode, zone, Configuration.getMajorVersion(), jsonString);

        return constants;
    }

    @Deprecated
    public static void refresh(String authURL, String deviceKey, String playerId, String gameCode, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request refresh");

        if (!checkAuthUrl(authURL, listener)) return;

        String url = authURL + REFRESH;

        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.addHeader("Accept", "application/json");

        Map<String, String> params = new HashMap<String, String>();
        params.put("gameToken", gameToken);
        params.put("gameCode", gameCode);
        params.put("playerId", playerId);
        params.put("deviceKey", deviceKey);
        task.execute(params, listener);
    }


    /**
     * Holds the input for requestOTPInfo; period is sent as decimal text, and an unset otpCode is
     * passed to the params map as null.
     */
    @Deprecated
    public static class OTPRequestInfos {
        public String playerId;
        public String deviceKey;
        public String gameCode;
        public String gameToken;
        public String otpCode;
        public int period;
        public String nmDeviceKey;
    }

    @Deprecated
    public static class OTPIssueInfos {
        public String playerId;
        public String deviceKey;
        public String gameCode;
        public String gameToken;
        public int otpLength;
        public int otpLifeCycle;
        public int period;
        public String nmDeviceKey;
    }

    /**
     * Holds the input for otpVerify; each field is copied into a same-named request parameter.
     */
    @Deprecated
    public static class OTPVerifyInfos {
        public String playerId;
        public String deviceKey;
        public String gameCode;
        public String gameToken;
        public String otpCode;
        public String nmDeviceKey;
    }

    /**
     * Holds the input for signIn; gameCode is the only field the convenience overload fills from
     * Configuration.
     */
    @Deprecated
    public static class SignInInfos {
        public String gameCode;
        public String deviceKey;
        public String playerId;
        public String nmDeviceKey;
        public String countryCode;
        public String adId;
    }

    @Deprecated
    public static void requestOTPInfo(String authURL, OTPRequestInfos infos, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request opt info");

        if (!checkAuthUrl(authURL, listener)) return;

        String url = authURL + REQUEST_OTP_INFO;

        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");

        Map<String, String> params = new HashMap<String, String>();
        params.put("playerId", infos.playerId);
        params.put("deviceKey", infos.deviceKey);
        params.put("gameCode", infos.gameCode);
        params.put("gameToken", infos.gameToken);

        params.put("otpCode", infos.otpCode);
        params.put("includeHistories", String.valueOf(true));
        params.put("period", String.valueOf(infos.period));

        params.put("nmDeviceKey", infos.nmDeviceKey);

        task.execute(params, listener);
    }

    /**
     * onGet receives the first delivery, cached or from the server; onRefreshed receives the
     * server reply that follows a cached delivery. A failure arrives with null constants.
     */
    @Deprecated
    public interface GetConstantsV2Listener {
        void onGet(@NonNull Result result, Map<String, String> constants);
        void onRefreshed(@NonNull Result result, Map<String, String> constants);
    }

    /**
     * Called at most once per getGMC2 call; constants are null when the result reports a failure.
     */
    @Deprecated
    public interface GetGMC2Listener {
        void onGetGMC2(Result result, Map<String, String> constants);
    }

}
