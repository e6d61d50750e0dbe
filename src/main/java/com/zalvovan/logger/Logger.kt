/*
 * Formats tagged log messages, prints them to Logcat according to the config levels, and hands
 * each one to a single background thread. On that thread, a message below the write level is
 * appended as a short line to a shared in-memory trail. A message at or above that level is
 * written as an AES256-encoded JSON file, carrying the trail with it. At or above the send level,
 * a WorkManager job for SendLogWorker is also queued. init must run first, because it sets the
 * context, URL and formatter used throughout; it also registers an observer that requests a
 * throttled send whenever the app comes to the foreground.
 */
package com.zalvovan.logger

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * All buffers, config and executors live in the companion, so every Logger instance feeds the same
 * trail and the same output directory.
 */
open class Logger(val tag: String?, var context: LogContext){
    class LoggerLifeCycleObserver : Application(), LifecycleObserver{

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun enterForeground() {
            Log.i("Logger", "logger into foreground!")
            // A missing preference yields 0, so the first foreground entry always passes the
            // one-hour throttle in sendLog.
            val prefs = Logger.applicationContext.getSharedPreferences(LogConst.PREF_NAME, Context.MODE_PRIVATE)
            sendLogTime = prefs.getLong(LogConst.PREF_KEY_LASTTIME, 0)
            sendLog(true)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun enterBackground() {
            Log.i("Logger", "logger into background!")
        }
    }

    /**
     * Builds a logger with no tag, so its console tag omits that segment.
     */
    constructor(context: LogContext) : this(null, context)

    companion object{
        // Being lateinit, any logging before init throws instead of using a null context.
        private lateinit var applicationContext: Context
        private lateinit var logFormatter: SimpleDateFormat
        var url: URL? = null
            internal set

        // Serves both as the first console tag segment and as the WorkManager tag that sendLog
        // cancels by.
        val logTag = "NML"

        private lateinit var lifeCycleObserver: LoggerLifeCycleObserver

        @JvmStatic
        fun init(context: Context, url: URL){
            applicationContext = context
            this.url = url

            // Repeated init calls replace the context and URL but register only one lifecycle
            // observer.
            if(!::lifeCycleObserver.isInitialized) {
                lifeCycleObserver = LoggerLifeCycleObserver()
                // addObserver must run on the main thread, so registration is posted and happens
                // only once the main looper processes it.
                Handler(Looper.getMainLooper()).post { ProcessLifecycleOwner.get().lifecycle.addObserver(lifeCycleObserver) }
            }
            // Uses the device time zone for the trail lines, unlike the UTC timestamp in written
            // records.
            logFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
        }

        // Returns a new SimpleDateFormat on each access, so no formatter instance is shared
        // between threads; for example, time 0 formats as 1970-01-01T00:00:00.000Z.
        private val serverFormatter: SimpleDateFormat get() {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormat
        }

        @JvmStatic
        val config = LoggerConfig()

        // Merged into every written record after the LogContext fields, so it overrides them;
        // default-context and extra fields override it in turn.
        @JvmStatic
        val commonParams = hashMapOf<String, Any>()
        // Touched only inside addBufferExecutor tasks, so it is used by one thread at a time.
        private val logBuffer: ArrayList<String> = arrayListOf()

        private var sendLogTime: Long = 0
        fun updateSendLogTime(time: Long){
            sendLogTime = time
        }

        // With force true the call is throttled; with force false it always reschedules.
        private fun sendLog(force: Boolean){
            val now = System.currentTimeMillis()
            // Throttled requests are sent at most once per hour
            if(force && now - sendLogTime < 3600000)
                return

            val workManager = WorkManager.getInstance(applicationContext)
            // Cancelling earlier jobs first keeps one pending request, so repeated calls restart
            // the initial delay instead of stacking uploads.
            workManager.cancelAllWorkByTag(logTag)

            val data = Data.Builder()
                .putString(LogConst.KEY_URL, url?.toString())
                .putString(LogConst.KEY_AUTHENTICATE, authenticateValue)
                .putInt(LogConst.KEY_VALIDATEDAY, config.validationDay)
                .build()

            // The job runs only once some network is connected, and only after periodSeconds have
            // passed.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val request = OneTimeWorkRequest.Builder(SendLogWorker::class.java)
                .addTag(logTag)
                .setConstraints(constraints)
                .setInitialDelay(config.periodSeconds.toLong(), TimeUnit.SECONDS)
                .setInputData(data)
                .build()

            workManager.enqueue(request)
        }

        @JvmStatic
        var authenticateValue: String? = null
            set(value) {
                // The prefix check ignores case, so "basic xyz" is kept as is, while "abc" becomes
                // "BASIC abc".
                field = if(value == null || !value.startsWith("BASIC ", true))
                    String.format("BASIC %s", value?:"")
                else
                    value

                // The normalized header value, not the raw input, is what AES256 receives as its
                // key.
                AES256.setSecretKey(field)
            }

        var lastContext: LogContext? = null

        // A single thread runs the buffer tasks one at a time, in submission order.
        private val addBufferExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }

    /**
     * Wi-Fi is tested before cellular, so a network with both transports reports "wifi"; no active
     * network gives "none".
     */
    private fun currentNetwork(): String{
        val connectivity = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork
        val properties = connectivity.getNetworkCapabilities(network)

        return if (properties != null) {
            when {
                properties.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                properties.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "celluar"
                else -> "none"
            }
        }else
            "none"
    }

    private fun getAppVersion(): String {
        return try {
            applicationContext.packageManager.getPackageInfo(applicationContext.packageName, PackageManager.GET_META_DATA).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    private fun getMethodInfo(): String{
        var checkFlag = false
        // Skip frames up to this method and inside Logger to find the caller
        Thread.currentThread().stackTrace.forEach {
            // Once the frame for this method has been seen, the flag stays true for all later,
            // deeper-caller frames.
            checkFlag = checkFlag || it.methodName == "getMethodInfo"
            // The first later frame outside Logger is the caller, yielding text like
            // "(MainActivity.onCreate, 42)".
            if(checkFlag && it.className != Logger::class.qualifiedName){
                it.fileName
                return "(${it.className.split(".").last()}.${it.methodName}, ${it.lineNumber})"
            }
        }

        // Returns empty when no frame outside Logger follows.
        return ""
    }

    /**
     * The device and app fields go in first, then level, message and time, and extra goes in last,
     * so extra can override any of them.
     */
    private fun makeLogStringWithContext(message: String, level: LogLevel, time: Long, extra: HashMap<String, Any?>): String {
        val dic = hashMapOf<String, Any?>()
        dic[LogConst.contextKey("bundleId")] = applicationContext.packageName
        dic[LogConst.contextKey("modelName")] = LoggerUtil.deviceName()
        dic[LogConst.contextKey("appVersion")] = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName
        dic[LogConst.contextKey("loggerVersion")] = "1.0.4"
        dic[LogConst.contextKey("os")] = "AOS"
        dic[LogConst.contextKey("osVersion")] = android.os.Build.VERSION.RELEASE
        dic[LogConst.contextKey("networkType")] = currentNetwork()


        dic[LogConst.LEVEL] = LoggerUtil.convertLogLevel(level)
        dic[LogConst.MESSAGE] = message
        dic[LogConst.LOGTIME] = time
        // LOGTIME keeps raw epoch milliseconds, while TIMESTAMP is the same instant as a UTC
        // string.
        dic[LogConst.TIMESTAMP] = serverFormatter.format(Date(time))

        dic.putAll(extra)
        while (dic.values.remove(null));

        // The loop above removes one null value per pass until none remain, so no key with a null
        // value reaches the JSON.
        return JSONObject(dic).toString()
    }

    private fun makeTypeString(level: LogLevel): String{
        return when(level){
            LogLevel.Error -> LogConst.LOG_TAG_ERROR
            LogLevel.Warning -> LogConst.LOG_TAG_WARNING
            LogLevel.Info -> LogConst.TAG_INFORMATION
            LogLevel.Debug -> LogConst.LOG_TAG_DEBUG
            LogLevel.Verbose -> LogConst.LOG_TAG_VERBOSE
        }
    }

    /**
     * In debug mode every level is printed; otherwise only levels at or above consoleLogLevel are
     * printed.
     */
    private fun printLog(level: LogLevel, message: String){
        if(config.debug || level >= config.consoleLogLevel){
            when(level){
                LogLevel.Error -> Log.e(context.kitName(), message)
                LogLevel.Warning -> Log.w(context.kitName(), message)
                LogLevel.Info -> Log.i(context.kitName(), message)
                LogLevel.Debug -> Log.d(context.kitName(), message)
                LogLevel.Verbose -> Log.v(context.kitName(), message)
            }
        }
    }

    /**
     * The file name is the current millisecond; with overwrite false, a second record in the same
     * millisecond is refused and false is returned.
     */
    private fun writeLogFile(message: String, level: LogLevel, extra: HashMap<String, Any?>, overwrite: Boolean): Boolean {
        val path = File(applicationContext.filesDir, "_monitoringLog").also{ if(!it.exists()) it.mkdir() }
        val time = System.currentTimeMillis()
        val file = File(path, time.toString() + ".nmlog")
        if (!overwrite && file.exists())
            return false
        // The same time value names the file and fills LOGTIME and TIMESTAMP.
        val encodingLog = AES256.encode(makeLogStringWithContext(message, level, time, extra))
        file.writeText(encodingLog)
        return true
    }

    /**
     * Subclasses can add fields here; they override commonParams but are overridden by per-call
     * extra.
     */
    open fun makeDefaultContext(): HashMap<String, Any?>? = null

    /**
     * The caller returns immediately; filtering, buffering and file writing all happen on
     * addBufferExecutor.
     */
    fun addBuffer(message: String?, functionName: String, type: LogLevel, errorCode: String?, extra: HashMap<String, Any?>?) {
        addBufferExecutor.submit {
            if(type >= config.writeLogLevel) {
                // The merge order decides which value wins: LogContext, then commonParams, then
                // the default context, then extra, then errorCode.
                val map = context.make().toMutableMap() as HashMap<String, Any?>
                map.putAll(commonParams)
                this.makeDefaultContext()?.let { map.putAll(it) }
                extra?.let { map.putAll(it) }
                errorCode?.let {  map[LogConst.ERRORCODE] = it }
                while(map.values.remove(null));

                val buffer = JSONObject(map).toString()
                // The size is counted in characters of the field JSON.
                val totalByte = buffer.length

                val wrappedBuffer = mutableListOf<String>()

                    // The written message text is the message, then the error code, then the
                    // joined trail, all separated by TEMP_NEWLINE.
                    message?.let { wrappedBuffer.add(it) }
                    map[LogConst.ERRORCODE]?.let { wrappedBuffer.add(it as String) }

                    var currentLogBuffer = logBuffer.joinToString(LogConst.TEMP_NEWLINE)
                    if(currentLogBuffer.isNotEmpty()) {
                        // For example, loggerTotalSize 10 and a 240-character field JSON leave
                        // 10,000; if the result is 0 or less, the trail is left out.
                        val availableByte = config.loggerTotalSize * 1024 - totalByte
                        if (availableByte > 0) {
                            // Drop the oldest buffered line when the buffer exceeds the available size
                            if (currentLogBuffer.length > availableByte) {
                                // TEMP_NEWLINE is used as a regex, and only the text up to its
                                // first match is cut.
                                val match = LogConst.TEMP_NEWLINE.toRegex()
                                match.find(currentLogBuffer)?.let {
                                    val index = it.range.last
                                    currentLogBuffer = currentLogBuffer.substring(index + 1)
                                }
                            }
                            wrappedBuffer.add(currentLogBuffer)
                        }
                    }

                    writeLogFile(wrappedBuffer.joinToString(LogConst.TEMP_NEWLINE), type, map, true)
                // The trail is cleared after every write, including when it was left out for lack
                // of space.
                logBuffer.clear()
                // This unforced send skips the hourly throttle, but it still cancels and restarts
                // any pending job.
                if(type >= config.sendLogLevel){
                    sendLog(false)
                }
            }else{
                // Keeps at most bufferCount lines; with 3 lines and a limit of 3, the oldest is
                // dropped before the new one is added.
                if (logBuffer.size >= config.bufferCount) {
                    logBuffer.removeAt(0)
                }
                // Each trail line has the form "[local time] message caller".
                logBuffer.add("[${logFormatter.format(Date())}] ${message?:""} $functionName")
            }
        }
    }

    /**
     * With tag null and category null, the console tag is "[NML|kit|type]".
     */
    fun log(message: String, category: String?, level: LogLevel, errorCode: String?, extra: HashMap<String, Any?>?){
        val tagComponent = mutableListOf<String>().apply {
            add(logTag)
            tag?.let { add(it) }
            add(context.kitName())
            add(makeTypeString(level))
            category?.let { add(it) }
        }
        val tagString = "[${tagComponent.joinToString("|")}]"
        // The caller is captured on the calling thread, because the executor's stack would not
        // contain it.
        val methodInfo = getMethodInfo()

        // Outside debug mode, levels at or above writeLogLevel show only the error code or
        // "ERROR_UNKNOWN" instead of the message.
        printLog(level, if(config.debug) "$tagString $message $methodInfo" else "$tagString ${if(level >= config.writeLogLevel) errorCode?:"ERROR_UNKNOWN" else message}")

        // Console output happens even when logging is disabled; only buffering and file writing
        // depend on enable.
        if(config.enable)
            addBuffer(message, methodInfo, level, errorCode, extra)
    }

    /**
     * The error and warning helpers require an error code, which is written into the record and
     * shown on the console in place of the message.
     */
    fun e(message: String, errorCode: String) =
        log(message, null, LogLevel.Error, errorCode, null)

    fun w(message: String, errorCode: String) =
            log(message, null, LogLevel.Warning, errorCode, null)

    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>?) =
        log(message, null, LogLevel.Error, errorCode, extra)

    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>?) =
            log(message, null, LogLevel.Warning, errorCode, extra)

    fun i(message: String) =
            log(message, null, LogLevel.Info, null, null)

    fun d(message: String) =
            log(message, null, LogLevel.Debug, null, null)

    /**
     * A null message becomes an empty string, and the MethodCall category marks the entry at Debug
     * level.
     */
    fun methodCall(message: String?) =
        log(message?:"", "MethodCall", LogLevel.Debug, null, null)

    fun methodFinish(message: String?) =
            log(message?:"", "MethodFinish", LogLevel.Debug, null, null)
}
