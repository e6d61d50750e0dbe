package com.zalvovan.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP 통신 수행 및 처리
 *
 * @see HttpAsyncTask.HttpAsyncTaskListener
 * @see HttpAsyncTask.HttpAsyncTaskBitmapListener
 */
public class HttpAsyncTask
{
    /** 디버깅용 태그 */
    private static final String TAG = HttpAsyncTask.class.getName();

    /** HTTP GET method */
    public static final String GET = "GET";

    /** HTTP POST method */
    public static final String POST = "POST";

    /** HTTP PUT method */
    public static final String PUT = "PUT";

    /** HTTP DELETE method */
    public static final String DELETE = "DELETE";

    /** 기본 재요청 횟수 */
    public static final int MAX_RETRIES_DEFAULT = 1;

    /** 기본 Timeout 시간 */
    public static final int TIMEOUT_DEFAULT = 5;

    /** 기본 Timeout 배수 */
    public static final float MAX_MULT_DEFAULT = 2f;


    /** Log 기본 재요청 횟수 */
    public static final int LOG_MAX_RETRIES_DEFAULT = 2;

    /** Log 기본 Timeout 배수 */
    public static final float LOG_MAX_MULT_DEFAULT = 2f;


    /** 이미지 기본 재요청 횟수 */
    public static final int IMAGE_MAX_RETRIES_DEFAULT = 2;

    /** 이미지 기본 Timeout 배수 */
    public static final float IMAGE_MAX_MULT_DEFAULT = 2f;



    /** 기본 Encoding 값 */
    public static final String ENCODING_DEFAULT = "utf-8";

    /** 기본 요청 HTTP method */
    public static final String METHOD_DEFAULT = POST;


    /** Cache 기본 적용 값 */
    public static final boolean SHOULD_CACHE_DEFAULT = false;


    /** Log Cache 기본 적용 값 */
    public static final boolean LOG_SHOULD_CACHE_DEFAULT = false;

    /** 이미지 Cache 기본 적용 값 */
    public static final boolean IMAGE_SHOULD_CACHE_DEFAULT = true;


    /** 요청 Listener */
    public interface HttpAsyncTaskListener {
        /** 콜백 수신
         *
         * @param result 요청 결과
         * @param data 수신된 데이터
         */
        public void onReceive(Result result, String data);
    }

    /** 비트맵 이미지 호출을 위한 콜백 */
    public interface HttpAsyncTaskBitmapListener {
        /** 콜백 수신
         *
         * @param result 요청 결과
         * @param bitmap 수신된 데이터
         */
        public void onReceive(Result result, Bitmap bitmap);
    }

    /** Http 요청에 사용할 url */
    protected String url;

    /** Http 요청에 사용할 method */
    protected String method;

    /** 요청 데이터를 위한 Encoding */
    protected String encoding;

    /** Http 요청 timeout 시간(초) */
    protected int timeOutSec;

    /** Http 요청의 재요청 횟수 */
    protected int retryCount;

    /** Http 요청의 timeout 시간 배수 */
    protected float retryMultiplier;

    /** Http 요청의 Header Content-Type */
    protected String contentType;

    /** Http 요청의 header */
    protected Map<String, String> headers = new HashMap<>();


    /** Http 요청의 응답 수신까지 소요한 시간 */
    protected long latency;

    /** Network 측정을 위한 요청 시작 시간 (nano time) */
    protected long startTime;

    /** 기본 요청 API
     *
     * @param url 요청할 URL
     */
    public HttpAsyncTask(String url) {
        initialize(url, METHOD_DEFAULT , ENCODING_DEFAULT, null);
    }


    /** 기본 요청 API
     *
     * @param url 요청할 URL
     * @param method 사용할 HTTP Method
     */
    public HttpAsyncTask(String url, String method) {
        initialize(url, method, ENCODING_DEFAULT, null);
    }

    /** 기본 요청 API
     *
     * @param url 요청할 URL
     * @param method 사용할 HTTP Method
     * @param encoding Encoding type (utf-8, euc-kr...)
     */
    public HttpAsyncTask(String url, String method, String encoding) {
        initialize(url, method, encoding, null);
    }
    /** 기본 요청 API
     *
     * @param url 요청할 URL
     * @param method 사용할 HTTP Method
     * @param extraCookies 추가할 cookie 정보
     */
    public HttpAsyncTask(String url, String method, Map<String, String> extraCookies) {
        initialize(url, method, ENCODING_DEFAULT, extraCookies);
    }

    /** 기본 요청 API
     *
     * 전송할 데이터 없이 요청한다.
     *
     * @param listener 수신 콜백
     */
    public void execute(HttpAsyncTaskListener listener) {
        execute((Map)null, listener);
    }

    /** 기본 요청 API
     *
     * Map 데이터를 전송할 때 사용한다. GET 방식이면 URL 에 붙인다.
     *
     * @param data 전송할 데이터
     * @param listener 수신 콜백
     */
    public void execute(Map<String, String> data, HttpAsyncTaskListener listener) {
        if( TextUtils.isEmpty(contentType)) {
            this.contentType = "application/x-www-form-urlencoded";
        }

        String body = encodeParameters(data);
        DefaultRetryPolicy policy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);

        if(method != null && method.equals(GET)) {
            makeGetUrl(body);
            execute(Request.Priority.IMMEDIATE, false, policy, null, listener);
        } else {
            execute(Request.Priority.IMMEDIATE, false, policy, body.getBytes(), listener);
        }
    }


    /** 기본 요청 API
     *
     * JSON 데이터를 전송할 때 사용한다.
     *
     * @param data 전송할 데이터
     * @param listener 수신 콜백
     */
    public void execute(JSONObject data, HttpAsyncTaskListener listener) {
        // data가 비어있을 경우 변환하기
        if( data == null ) {
            execute((Map)null, listener);
            return;
        }

        if( TextUtils.isEmpty(contentType)) {
            this.contentType = "application/json";
        }

        DefaultRetryPolicy policy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);
        execute(Request.Priority.IMMEDIATE, false, policy, data.toString().getBytes(), listener);
    }

    /** 기본 요청 API
     *
     * 바이너리 데이터를 전송할 때 사용한다.
     *
     * @param data 전송할 데이터
     * @param listener 수신 콜백
     */
    public void execute(byte[] data, HttpAsyncTaskListener listener) {
        // data가 비어있을 경우 변환하기
        if( data == null ) {
            execute((Map)null, listener);
            return;
        }

        if(TextUtils.isEmpty(contentType) ){
            this.contentType = "application/octet-stream";
        }

        DefaultRetryPolicy policy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);
        execute(Request.Priority.NORMAL, false,  policy, data, listener);
    }


    /**  ZalvovanRequest 생성 및 Queue 처리 요청
     *
     * @param priority Request queue 수행 우선순위
     * @param isCached Request 처리 시 캐쉬를 적용할지 여부
     * @param policy Request 재시도 policy
     * @param data Request body
     * @param listener 수신 콜백
     */
    public void execute(Request.Priority priority, boolean isCached, RetryPolicy policy, final byte[] data, final HttpAsyncTaskListener listener) {

        if (TextUtils.isEmpty(url)) {
            if( listener != null ) {
                listener.onReceive(new Result(65538, "url is null or empty"), null);
            }
            return;
        }

        final int requestMethod = convertRequestMethod(method);
        if( requestMethod < 0 ) {
            if( listener != null ) {
                String message = "wrong method :  " + method;
                Log.e(TAG, message);
                listener.onReceive(new Result(65538, message), null);
            }
            return;
        }

        ZalvovanRequest request = new ZalvovanRequest(requestMethod,
                url,
                priority,
                headers,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        setLatency();

                        if(sendGlobalLatencyLog(response)) {
                            Log.v(TAG, "isSendGlobalLatencyLog true. return");
                            return;
                        }

                        httpEndSuccess(response);

                        if( listener != null ) {
                            Result result = new Result(0, "Success");
                            listener.onReceive(result, response);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {
                        if( volleyError != null ) {
                            int statusCode = 0;
                            StringBuilder messageBuilder = new StringBuilder();
                            messageBuilder.append(volleyError.getClass().getSimpleName());

                            if( !TextUtils.isEmpty(volleyError.getMessage())) {
                                messageBuilder.append(" [Error Message] ").append(volleyError.getMessage());
                            }
                            if( volleyError.networkResponse != null ) {
                                statusCode = volleyError.networkResponse.statusCode;
                                if( volleyError.networkResponse.data != null && volleyError.networkResponse.data.length > 0) {
                                    String responseData = new String(volleyError.networkResponse.data);
                                    messageBuilder.append(" [Response Data] ").append(responseData);
                                }
                            }
                            httpEndFail(messageBuilder.toString());
                            if( listener == null ) {
                                return;
                            }

                            Result result;
                            if( volleyError instanceof TimeoutError) {
                                result = new Result(65540, messageBuilder.toString(), statusCode);
                            } else {
                                result = new Result(65539, messageBuilder.toString(), statusCode);
                            }
                            listener.onReceive(result, null);
                        } else {
                            httpEndFail(null);
                            if( listener == null ) {
                                return;
                            }
                            Result result = new Result(65539, "Unknown Error");
                            listener.onReceive(result, null);
                        }
                    }
                }
        );

        request.setShouldCache(isCached);
        request.setRetryPolicy(policy);

        request.setBodyContentType(contentType, encoding);
        request.setBody(data);

        httpStart(data);
        setStartTime();

        ZalvovanRequestQueue queue = ZalvovanRequestQueue.getInstance();
        queue.add(request);
    }


    /**  이미지 Bitmap 데이터 수신을 위한 Request Queue 처리 요청
     *
     * @param listener 수신 콜백
     */
    public void executeBitmap(final HttpAsyncTaskBitmapListener listener)
    {
        if( TextUtils.isEmpty(url) )
        {
            if( listener != null ) {
                listener.onReceive(new Result(65538, "url is null or empty"), null);
            }
            return;
        }

        int method = convertRequestMethod(this.method);
        if( method < 0 ) {
            if( listener != null ) {
                String message = "wrong method :  " + this.method;
                Log.e(TAG, message);
                listener.onReceive(new Result(65538, message), null);
            }
            return;
        }

        Request request = new ZalvovanImageRequest(
                url,
                headers,
                new Response.Listener<Bitmap>()
                {
                    @Override
                    public void onResponse(Bitmap bitmap)
                    {
                        setLatency();
                        httpEndSuccess("bitmap");
                        if( listener != null ) {
                            Result result = new Result(0, "Success");
                            listener.onReceive(result, bitmap);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {
                        if( volleyError != null ) {
                            int statusCode = 0;
                            StringBuilder messageBuilder = new StringBuilder();
                            messageBuilder.append(volleyError.getClass().getSimpleName());

                            if( !TextUtils.isEmpty(volleyError.getMessage())) {
                                messageBuilder.append(" [Error Message] ").append(volleyError.getMessage());
                            }

                            if( volleyError.networkResponse != null ) {
                                statusCode = volleyError.networkResponse.statusCode;
                                if( volleyError.networkResponse.data != null && volleyError.networkResponse.data.length > 0) {
                                    String responseData = new String(volleyError.networkResponse.data);
                                    messageBuilder.append(" [Response Data] ").append(responseData);
                                }
                            }

                            httpEndFail(messageBuilder.toString());
                            if( listener == null ) {
                                return;
                            }
                            Result result;
                            if( volleyError instanceof TimeoutError) {
                                result = new Result(65540, messageBuilder.toString(), statusCode);
                            } else {
                                result = new Result(65539, messageBuilder.toString(), statusCode);
                            }
                            listener.onReceive(result, null);
                        } else {
                            httpEndFail(null);

                            if( listener == null ) {
                                return;
                            }
                            Result result = new Result(65539, "Unknown Error");
                            listener.onReceive(result, null);
                        }
                    }
                }
        );

        request.setRetryPolicy(new DefaultRetryPolicy(timeOutSec * 1000, IMAGE_MAX_RETRIES_DEFAULT, IMAGE_MAX_MULT_DEFAULT));
        request.setShouldCache(IMAGE_SHOULD_CACHE_DEFAULT);

        httpStart(null);
        setStartTime();

        ZalvovanRequestQueue queue = ZalvovanRequestQueue.getInstance();
        queue.add(request);
    }

    /** Multiplier 설정
     *
     * Http 요청의 timeout 시간 배수
     *
     * @param mult multiplier (ex: 2)
     */
    public void setRetryMultiplier(float mult) {
        this.retryMultiplier = mult;
    }

    /** Set number of retries
     *
     * Http 요청의 재시도 횟수
     *
     * @param count 재시도 횟수 (ex: 2)
     */
    public void setRetryCount(int count) {
        this.retryCount = count;
    }

    /**
     * @param sec timeOutSec Second
     * @deprecated 재시도 횟수 설정때문에 {@link HttpAsyncTask#setTimeoutSecond(int)} 를 사용하도록 변경
     */
    @Deprecated
    public void setTimeOutSec(int sec) {
        this.timeOutSec = sec;
        this.retryCount = 0;
    }

    /** Timeout 설정
     *
     * @param sec timeout Second
     */
    public void setTimeoutSecond(int sec) {
        this.timeOutSec = sec;
    }

    /** Http Header 추가
     *
     * <pre>
     * "Content-Type" 은 header 가 아닌 contentType 으로 설정됨
     * 제어 문자가 포함된 value 는 무시됨
     * </pre>
     *
     * @param key header key
     * @param value header value
     */
    public void addHeader(String key, String value) {

        if( TextUtils.isEmpty(key) || value == null ) {
            Log.v(TAG, "Header key or value is null.");
            return;
        }

        for(int i = 0, len = value.length(); i < len; i ++) {
            char c = value.charAt(i);
            // control char or 127
            if(c <= 31 || c >= 127) return;
        }

        if( key.equalsIgnoreCase("Content-Type") ) {
            this.contentType = value;
        } else {
            headers.put(key, value);
        }
    }


    /**
     * Cookie 목록을 "; " 로 이어 Cookie header 로 추가
     *
     * @param cookies Cookie list
     */
    private void addCookie(List<String> cookies) {
        if( cookies == null ) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        for (String cookie : cookies) {
            sb.append(cookie.concat("; "));
        }

        addHeader("Cookie", sb.toString());
    }


    /** http 요청에서 Encoding 한 body 요청 데이터를 만든다.
     *
     * @param params body 요청 데이터
     *
     * @return Encoding 된 String 데이터
     */
    private String encodeParameters(Map<String, String> params)
    {
        if((params != null) && (params.size() > 0))
        {
            StringBuilder bodyLength = new StringBuilder();

            try
            {
                for (Map.Entry<String, String> entry : params.entrySet())
                {
                    String key = entry.getKey();
                    if(TextUtils.isEmpty(key)==true) continue;
                    String val = entry.getValue();
                    if(val==null) val="";
                    bodyLength.append(URLEncoder.encode(key, encoding));
                    bodyLength.append('=');
                    bodyLength.append(URLEncoder.encode(val, encoding));
                    bodyLength.append('&');
                }

                bodyLength.deleteCharAt(bodyLength.length()-1);

                return bodyLength.toString();
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        return "";
    }


    /** Get 방식에서 Body 데이터를 URL 에 붙인다.
     *
     * GET 방식의 경우 body Data 는 Url 뒤에 'key1=value&key2=value2' 형태로 붙임니다.
     *
     * @param bodyData Encoding 된 바디 데이터
     */
    private void makeGetUrl(String bodyData) {
        if( TextUtils.isEmpty(this.url) || TextUtils.isEmpty(bodyData)) {
            return;
        }

        if(this.url.contains("?")) {

            if( !(this.url.substring(this.url.length() - 1).equals("&")) ) {
                this.url = this.url + "&";
            }
            this.url = this.url + bodyData;

        } else {

            this.url = this.url + "?" + bodyData;
        }
    }

    private boolean sendGlobalLatencyLog(String response) {

        final SessionImpl s = SessionImpl.getInstance();
        final String latencyUrl = s.getUrl("latencyUrl");

        if(TextUtils.isEmpty(latencyUrl)) {
            Log.v(TAG, "latencyUrl is null or empty");
            return false;
        }

        if(!latencyUrl.contains(getDomain())) {
            Log.v(TAG, "Url is not latencyUrl.");
            return false;
        }

        final Context c = ActivityManager.getInstance().getApplicationContext();

        if(c==null) {
            Log.v(TAG, "Activity is null. don't send");
            return false;
        }

        String serverIp = "0";
        try {
            JSONObject result = new JSONObject(response);
            serverIp = result.optString("serverIp", "0");
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("serverIp", serverIp);
        String clientIp = s.getClientIP();
        params.put("clientIp", !TextUtils.isEmpty(clientIp) ? clientIp : "0");
        params.put("decimalTimestamp", System.currentTimeMillis());
        params.put("latency", latency);

        params.put("networkKind", Utils.getNetwork(c));
        String carrier = Utils.getNetworkOperater(c);
        params.put("carrier", !TextUtils.isEmpty(carrier) ? carrier : "NONE");

        ZalvovanLog.sendLatency(3, params);

        return true;
    }

    /** 기본 공통 헤더
     *
     *  <pre>
     *
     *  Country code, Geo location, Device Model, Time zone,
     *  Network status, Screen size, locale, platform, version,
     *  module
     *
     *  {@link SessionImpl#getZalvovanSDeviceInfo()} 으로 설정된
     *  Device info 설정
     *
     *  Language, region 을 기본 쿠키(NS_Lang, NS_Region) 로 설정
     *
     *  Game 에서 추가로 설정한 Extension 쿠키 설정
     *  </pre>
     *
     * @see NetworkExtensionCache
     */
    private void setCommonHeader(Map<String, String> cookies) {

        /** 세션 정보 */
        SessionImpl session = SessionImpl.getInstance();

        /** 앱 컨텍스트 정보 */
        Context context = ActivityManager.getInstance().getApplicationContext();
        /** 앱 액티비티 */
        Activity activity = ActivityManager.getInstance().getActivity();

        /** Game 국가 코드 */
        String countryCode = session.getCountryCode();

        if(countryCode != null) {
            addHeader("countryCode", countryCode);
        } else {
            countryCode = new String();
        }
        addHeader("GeoLocation", countryCode);

        /** 단말 정보 */
        String deviceModel = Utils.getDeviceModelName();
        addHeader("DeviceModel", deviceModel);

        /** Device Time Zone 정보 */
        String timezone = Utils.getTimeZoneOnLog();
        addHeader("TimeZone", timezone);

        /** Device Network Status */
        String networkStatus = Utils.getNetwork(context);
        addHeader("NetworkStatus", networkStatus);

        /** Device Screen Size */
        String screenSize = Utils.getScreenSize(activity);
        addHeader("ScreenSize", screenSize);

        /** Device Locale */
        String locale = Locale.getDefault().toString();
        addHeader("locale", locale);

        /** Device / SDK Platform */
        addHeader("platform", "android");

        /** SDK Version */
        String version = Configuration.getSDKVersion();
        addHeader("version", version);

        addHeader("module", "sdk");

        String userRegion = session.getRegion();

        /** Zalvovan deviceInfo  */
        Map<String, String> deviceInfo = session.getZalvovanSDeviceInfo();
        if(deviceInfo != null) {
            for(String key: deviceInfo.keySet()) {
                String value = deviceInfo.get(key);

                if(value == null) {
                    value = new String();
                }
                addHeader(key, value);
            }
        }

        /** Language */
        String userLanguage = locale;

        addHeader("NMLanguage", userLanguage);

        /** Region */
        if(userRegion != null) {
            addHeader("NMRegion", userRegion);
        } else {
            addHeader("NMRegion", new String());
        }

        /** extension 정보 담고 있는 Cache 가져오기 */
        Set<String> keys = NetworkExtensionCache.getInstance().keySet();
        if(keys != null) {
            for(String key : keys) {
                String value = NetworkExtensionCache.getInstance().get(key);
                if(!TextUtils.isEmpty(value)) {
                    addHeader(key, value);
                }
            }
        }

        List<String> cookiesCache = new ArrayList<String>();

        cookiesCache.add("NS_Lang=" + userLanguage);

        String ns_region_str = "NS_Region=";
        if(userRegion != null) {
            ns_region_str += userRegion;
        }
        cookiesCache.add(ns_region_str);

        setCookies(cookies, cookiesCache);

        addCookie(cookiesCache);
    }

    private void setCookies(Map<String, String> cookies, List<String> cookiesCache) {
        if(cookies == null) {
            return;
        }

        for(String key: cookies.keySet()) {

            if(TextUtils.isEmpty(key)) {
                Log.w(TAG, "key is null or empty");
                continue;
            }

            if(key.equalsIgnoreCase("NS_Lang")) {
                Log.v(TAG, "already contains : NS_Lang");
                continue;
            }

            if(key.equalsIgnoreCase("NS_Region")) {
                Log.v(TAG, "already contains : NS_Region");
                continue;
            }

            String value = cookies.get(key);

            if(value == null) {
                value = new String();
            }
            cookiesCache.add(key + "=" + value);
        }
    }

    /** Set latency (millisecond)
     *
     * @see ZalvovanRequest
     */
    private void setLatency() {
        latency = (System.nanoTime() - startTime) / 1000000L;
        Log.v(TAG, url + " : " + latency + "ms");
    }

    /** Set start time (nano time)
     *
     * @see ZalvovanRequest
     */
    private void setStartTime() {
        startTime = System.nanoTime();
    }

    /** 초기화 (생성자)
     *
     * @param url 요청할 URL
     * @param method 사용할 HTTP method
     * @param encoding encoding type
     * @param extraCookies 추가할 쿠키 정보
     */
    protected void initialize(String url, String method, String encoding, Map<String, String> extraCookies) {

        this.url = url;
        this.method = method;
        this.encoding = encoding;

        this.timeOutSec = TIMEOUT_DEFAULT;
        this.retryCount = MAX_RETRIES_DEFAULT;
        this.retryMultiplier = MAX_MULT_DEFAULT;

        if( !isGameLogUrl() ) {
            setCommonHeader(extraCookies);
        }
    }

    /** request method 요청을 int 변환.
     *
     * PUT, GET, POST, DELETE 4가지만 변환하며 그 외는 -1
     *
     * @param method 사용할 HTTP method
     *
     * @return 변환된 method int 값
     */
    private int convertRequestMethod(String method) {
        if( TextUtils.isEmpty(method )) {
            return -1;
        }

        int res = -1;
        switch (method) {
            case GET:
                res = Request.Method.GET;
                break;
            case POST:
                res = Request.Method.POST;
                break;
            case PUT:
                res = Request.Method.PUT;
                break;
            case DELETE:
                res = Request.Method.DELETE;
                break;
        }

        return res;
    }

    /** Log url 이 아니면 요청 시작 log 를 남긴다.
     *
     * @param bodyData Request Body
     */
    private void httpStart(byte[] bodyData) {
        if( !isGameLogUrl() ) {
            String body = null;
            if( bodyData != null )
                body = new String(bodyData);
            Log.HttpStart(hashCode(), method, url, headers, body);
        }
    }

    /** Log url 이 아니면 통신 성공 log 를 남긴다.
     *
     * @param responseData Response data
     */
    private void httpEndSuccess(String responseData) {
        if( !isGameLogUrl() ) {
            Log.HttpEndSuccess(hashCode(), method, url, responseData);
        }
    }

    /** Log url 이 아니면 통신 실패 log 를 남긴다.
     *
     * @param errorMessage 에러 메시지
     */
    private void httpEndFail(String errorMessage) {
        if( !isGameLogUrl() ) {
            Log.HttpEndFail(hashCode(), method, url, errorMessage);
        }
    }

    /** request url 을 Log 를 전송할 수 있는 url 를 비교한다.
     *
     * Log 전송과 관련한 url 로 요청을 하는 경우 body log 를 보지 않기 위함이다.
     *
     * @return Log url 에 해당하는지 여부
     */
    protected boolean isGameLogUrl(){
        if(TextUtils.isEmpty(url)) {
            return false;
        }

        SessionImpl session = SessionImpl.getInstance();

        String logUrl = session.getUrl("logUrl");
        String secureLogUrl = session.getUrl("secureLogUrl");

        if( logUrl != null ) {
            if( (url.contains(logUrl)) ) {
                return true;
            }
        }

        if( secureLogUrl != null ) {
            if( url.contains(secureLogUrl) ){
                return true;
            }
        }

        return false;
    }

    protected String getDomain() {
        if(TextUtils.isEmpty(url)) {
            return null;
        }

        final String httpDelim = "://";

        int idx = url.indexOf(httpDelim);
        if(-1 == idx) {
            return null;
        }

        idx += httpDelim.length();

        String str = url.substring(idx);

        int endIdx = str.indexOf("/");
        if( -1 == endIdx) {
            endIdx = str.indexOf("?");
            if( -1 == endIdx) {
                return str;
            }
        }
        return str.substring(0, endIdx);
    }
}
