package com.zalvovan.network

import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.TimeoutError
import com.zalvovan.Log
import com.zalvovan.Result
import org.json.JSONException
import org.json.JSONObject

/**
 * network 통신 도우미
 *
 * @param <T>  network 결과 body 변환할 객체의 자료형
 *             example : [CONVERTER_JSON_OBJECT] 결과 body를 변환할 객체가 json 형태
 *                       [CONVERTER_STRING]      결과 body를 변환할 객체가 텍스트
 *                       [CONVERTER_BYTE_ARRAY]  결과 body를 변환할 객체가 바이너리 데이터
 *
 * @param url       통신할 url
 * @param method    http 방식 [GET], [POST], [PUT], [DELETE], [HEAD], [OPTIONS], [TRACE], [PATCH]
 * @param converter network 결과를 객체로 변환하는 메서드
 */
open class NetworkHelper<out T>(private val url: String, private val method: String, private val converter: (ByteArray) -> T) {

    /**
     * network request 태그
     */
    var requestQueueTag: String?                                = null

    private var ignoreLog: Boolean                              = false
    private var timeOutSec: Int                                 = 15              // The default socket timeout in seconds
    private var retryCount: Int                                 = 1               // The default number of retries
    private var retryMultiplier: Float                          = 0f              // The default backoff multiplier
    private var contentType: String                             = ""              // Http Header Content-Type
    private var headers: MutableMap<String, String>             = hashMapOf()     // Http Headers

    companion object {
        private const val tag                                   = "NetworkHelper"

        private const val ENCODING                              = "UTF-8"
        const val IMAGE_MAX_RETRIES_DEFAULT                     = 2               // The default number of retries
        const val IMAGE_MAX_MULT_DEFAULT                        = 2f              // The default backoff multiplier
        const val IMAGE_SHOULD_CACHE_DEFAULT                    = true            // The default should cache

        /**
         * network 결과 body 텍스트를 json 형태로 변환하는 메서드
         */
        @JvmStatic
        val CONVERTER_JSON_OBJECT                               = {
            body: ByteArray -> try {
                JSONObject(String(body, Charsets.UTF_8))
            } catch(ignore: JSONException) {
                JSONObject()
            }
        }

        /**
         * network 결과 body 텍스트로 변환하는 메서드
         */
        @JvmStatic
        val CONVERTER_STRING                                    = {
            body: ByteArray -> String(body, Charsets.UTF_8)
        }

        /**
         * network 결과 body 를 그대로 반환하는 메서드
         */
        @JvmStatic
        val CONVERTER_BYTE_ARRAY                                = {
            body: ByteArray -> body
        }

        const val PATCH                                         = "PATCH"
        const val GET                                           = "GET"
        const val POST                                          = "POST"
        const val PUT                                           = "PUT"
        const val DELETE                                        = "DELETE"
        const val HEAD                                          = "HEAD"
        const val OPTIONS                                       = "OPTIONS"
        const val TRACE                                         = "TRACE"
    }

    /**
     * 요청 파라미터 없이 network request 수행
     */
    fun execute(listener: (result: Result, body: T) -> Unit) {
        execute(mapOf(), listener)
    }

    /**
     * network request 수행
     *
     * @param params 요청 파라미터
     */
    fun execute(params: Map<String, String>, listener: (result: Result, body: T) -> Unit) {
        if(TextUtils.isEmpty(contentType))
            contentType = "application/x-www-form-urlencoded"

        if(method == GET)
            execute(makeGetUrl(url, params), method, ByteArray(0), listener)
        else
            execute(url, method, encodeParameters(params), listener)
    }

    /**
     * network request 수행
     *
     * @param jsonObject 요청 body 로 보낼 json
     */
    fun execute(jsonObject: JSONObject, listener: (result: Result, body: T) -> Unit) {
        if(TextUtils.isEmpty(contentType))
            contentType = "application/json"

        execute(url, method, jsonObject.toString().toByteArray(Charsets.UTF_8), listener)
    }

    /**
     * network request 수행
     *
     * @param contents 요청 body 바이너리 데이터
     */
    fun execute(contents: ByteArray, listener: (result: Result, body: T) -> Unit) {
        if(TextUtils.isEmpty(contentType))
            contentType = "application/octet-stream"

        execute(url, method, contents, listener, Request.Priority.NORMAL)
    }

    /**
     * network request url 에 파라미터 추가
     */
    private fun makeGetUrl(url: String, params: Map<String, String>) = Uri.parse(url).buildUpon().apply { params.forEach { appendQueryParameter(it.key, it.value) } }.toString()

    /**
     * network request 파라미터를 바이너리로 변환
     */
    private fun encodeParameters(params: Map<String, String>): ByteArray {
        if(params.isEmpty()) return ByteArray(0)

        val builder = Uri.Builder()
        for((key, value) in params) {
            if (key.isEmpty()) continue
            builder.appendQueryParameter(key, value)
        }

        return builder.build().encodedQuery?.toByteArray() ?: ByteArray(0)
    }

    /**
     * network request header 추가
     */
    fun addHeader(name: String, value: String) {
        if(name.isEmpty()) {
            Log.w(tag, "Header key is null.")
            return
        }
        for(ch in value) {
            if(ch < '\u0020' || ch > '\u007e') return
        }
        if(name.equals("Content-Type", true))
            contentType = value

        headers[name] = value
    }

    /**
     * network request header 추가
     */
    fun addHeaders(headers: Map<String, String>) = headers.forEach { addHeader(it.key, it.value) }

    /**
     * network request 재시도 횟수
     */
    fun setRetryCount(count: Int) { retryCount = count }

    /**
     * network request 재시도 시간 증가 인자
     */
    fun setRetryMultiplier(multiplier: Float) { retryMultiplier = multiplier }

    /**
     * network request 타임아웃 시간
     */
    fun setTimeoutSecond(time: Int) { timeOutSec = time }

    /**
     * network request 수행
     *
     * @param url           요청 url
     * @param method        요청 method
     * @param contents      요청 body
     * @param callback      요청 결과 콜백
     * @param priority      요청 우선 순위
     * @param shouldCache   캐쉬 사용 여부
     */
    private fun execute(url: String, method: String, contents: ByteArray, callback: (result: Result, body: T) -> Unit, priority: Request.Priority = Request.Priority.IMMEDIATE, shouldCache: Boolean = false) {
        if(TextUtils.isEmpty(url)) {
            callback(Result(65538, "url is null or empty"), converter(ByteArray(0)))
            return
        }

        val req = convertRequestMethod(method)
        if(req < 0) {
            val errMsg = "wrong method :  $method"
            Log.e(tag, errMsg)
            callback(Result(65538, errMsg), converter(ByteArray(0)))
            return
        }

        val retryPolicy = ZalvovanRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier)
        executeRequest(url, req, priority, shouldCache, retryPolicy, contents, callback)
    }

    private fun convertRequestMethod(method: String?): Int {
        return when (method) {
            GET -> Request.Method.GET
            POST -> Request.Method.POST
            PUT -> Request.Method.PUT
            DELETE -> Request.Method.DELETE
            HEAD -> Request.Method.HEAD
            OPTIONS -> Request.Method.OPTIONS
            TRACE -> Request.Method.TRACE
            PATCH -> Request.Method.PATCH
            else -> -1
        }
    }

    private var startTime = 0L
    private var latency = 0L
    private fun httpStart(body: ByteArray?) {
        startTime = System.nanoTime()
        if(!ignoreLog)
            Log.HttpStart(hashCode(), method, url, headers, body?.let { String(it, Charsets.UTF_8) })
    }
    private fun httpEndSuccess(response: String?) {
        latency = (System.nanoTime() - startTime) / 1000000
        Log.v(tag, "$url : $latency" +"ms")
        if(!ignoreLog)
            Log.HttpEndSuccess(hashCode(), method, url, response)
    }
    private fun httpEndFail(errorMessage: String?) {
        if(!ignoreLog)
            Log.HttpEndFail(hashCode(), method, url, errorMessage)
    }

    /**
     * network request 실행
     *
     * @param url           요청 url
     * @param method        요청 method
     * @param priority      요청 우선 순위
     * @param shouldCache   캐쉬 사용 여부
     * @param retryPolicy   재시도 정책
     * @param requestBody   요청 body
     * @param callback      요청 결과 콜백
     */
    private fun executeRequest(url: String, method: Int, priority: Request.Priority, shouldCache: Boolean, retryPolicy: RetryPolicy, requestBody: ByteArray, callback: (result: Result, body: T) -> Unit) {

        val successListener = Response.Listener<String> {
            response ->
            httpEndSuccess(response)
            callback(Result(0, "Success"), converter(response.toByteArray()))
        }

        val errorListener = Response.ErrorListener {
            error       ->
            var resBody: String? = null
            if(error != null) {
                val sb                      = StringBuilder()
                var statusCode              = 0

                sb.append(error.javaClass.simpleName)

                if(!TextUtils.isEmpty(error.message))
                    sb.append(" [Error Message] ").append(error.message)

                error.networkResponse?.let { response ->
                    statusCode = response.statusCode

                    response.data?.let {
                        if(it.isNotEmpty()) {
                            resBody = String(it, Charsets.UTF_8)
                            sb.append(" Response ").append(resBody)
                        }
                    }
                }

                httpEndFail(sb.toString())

                val result = if(error is TimeoutError)
                    Result(65540, sb.toString(), statusCode)
                else if(error is NoConnectionError || error is NetworkError)
                    Result(65539, sb.toString(), statusCode)
                else
                    Result(65538, sb.toString(), statusCode)

                callback(result, resBody.let { if (it == null) converter(ByteArray(0)) else converter(it.toByteArray()) })
            } else {
                httpEndFail(null)
                callback(Result(65539, "Unknown Error"), converter(ByteArray(0)))
            }
        }

        val request = ZalvovanRequest(method, url, priority, headers, successListener, errorListener).apply {
            this.setShouldCache(shouldCache)
            setShouldRetryServerErrors(true)
            setRetryPolicy(retryPolicy)
            this.setBodyContentType(contentType, ENCODING)
            this.setBody(requestBody)
        }

        httpStart(requestBody)

        ZalvovanRequestQueue.getInstance().add(request, requestQueueTag)
    }

    /**
     * url 의 이미지를 Bitmap 으로 요청
     */
    fun executeBitmap(listener: (Result, Bitmap?) -> Unit) {
        if(TextUtils.isEmpty(url)) {
            listener(Result(65538, "url is null or empty"), null)
            return
        }

        val successListener     = Response.Listener<Bitmap> {
            httpEndSuccess("bitmap")
            listener(Result(0, "Success"), it)
        }

        val errorListener       = Response.ErrorListener {
            error ->
            if(error != null) {
                val sb = StringBuilder()
                var statusCode = 0

                //error name
                sb.append(error.javaClass.simpleName)

                //error message
                if(!TextUtils.isEmpty(error.message)) {
                    sb.append(" [Error Message] ").append(error.message)
                }

                //error response
                error.networkResponse?.let { response ->
                    statusCode = response.statusCode

                    response.data?.let {
                        if(it.isNotEmpty() ) {
                            sb.append(" [Response Data] ").append(String(it, Charsets.UTF_8))
                        }
                    }
                }

                httpEndFail(sb.toString())

                val result = if(error is TimeoutError)
                    Result(65540, sb.toString(), statusCode)
                else
                    Result(65539, sb.toString(), statusCode)
                listener(result, null)
            } else {
                httpEndFail(null)
                listener(Result(65539, "Unknown Error"), null)
            }
        }

        val request = ZalvovanImageRequest(url, headers, successListener, errorListener).apply {
            setRetryPolicy(ZalvovanRetryPolicy(
                timeOutSec * 1000,
                NetworkHelper.IMAGE_MAX_RETRIES_DEFAULT,
                NetworkHelper.IMAGE_MAX_MULT_DEFAULT
            ))
            this.setShouldCache(NetworkHelper.IMAGE_SHOULD_CACHE_DEFAULT)
        }

        httpStart(null)

        ZalvovanRequestQueue.getInstance().add(request, requestQueueTag)
    }
}
