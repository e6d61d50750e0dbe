/*
 * Runs as a WorkManager worker that ships stored logs to a server. It reads each file in the app's
 * _monitoringLog folder, decrypts it with AES256 and keeps entries whose log time falls inside the
 * validation window, stopping once ten are kept. Files that are empty, outside the window or throw
 * while being read are deleted at once. The kept entries are posted in one request, and their
 * files are deleted only after the response body has been read.
 */
package com.zalvovan.logger

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

internal class SendLogWorker(val context: Context, val params: WorkerParameters) : Worker(context, params) {
    /**
     * Held per worker instance, so a leftover connection from an earlier call is disconnected
     * before a new one is opened.
     */
    private var urlConnection: HttpURLConnection? = null

    override fun doWork(): Result {
        Log.d("#####", "worker execute ! : $params")
        sendLog(params)
        // Success is returned whether or not anything was sent.
        return Result.success()
    }

    private fun sendLog(params: WorkerParameters) {
        // Without a URL or authorization value the run ends before any file is touched.
        val urlString = params.inputData.getString(LogConst.KEY_URL) ?: return
        val authenticate = params.inputData.getString(LogConst.KEY_AUTHENTICATE) ?: return
        // When the input data has no day count, the value from Logger.config is used.
        val validationPeriodDay = params.inputData.getInt(LogConst.KEY_VALIDATEDAY, Logger.config.validationDay)

        val rootDir = File(context.filesDir, "_monitoringLog")
        if (!rootDir.exists()) {
            return
        }

        val logList = ArrayList<String>()
        val sentFiles = ArrayList<File>()
        val timestamp = System.currentTimeMillis()
        // Lower bound of the window, computed by LoggerUtil as the current time shifted back by
        // the day count.
        val targetDay = LoggerUtil.calculateDateAddingDate(
            context,
            System.currentTimeMillis(),
            -validationPeriodDay
        )
        // Files are processed in file-name order. Once ten entries are kept, the remaining files
        // are left untouched.
        for (file in rootDir.listFiles().sorted()) {
            // at most 10 log entries are sent per run
            if (logList.size >= 10) break

            try {
                val data = AES256.decode(file.readText())
                val result = if (data != null && data.isNotEmpty()) {
                    val json = JSONObject(data)
                    // Expired means the entry is older than targetDay, or stamped at or after this
                    // run's start time.
                    val isExpired = targetDay > json.getLong(LogConst.LOGTIME) || timestamp <= json.getLong(LogConst.LOGTIME)
                    if (isExpired) {
                        print("NML expired. delete it.")
                        null
                    } else {
                        data
                    }
                } else {
                    print("NML expired. delete it.")
                    null
                }

                // Newlines are flattened so that each entry fits on one ndjson line. The
                // TEMP_NEWLINE placeholder becomes a literal backslash-n.
                if (result != null) {
                    logList.add(
                        result
                            .replace("\n", " ")
                            .replace("\r", "")
                            .replace(LogConst.TEMP_NEWLINE, "\\n")
                    )
                    sentFiles.add(file)
                }
            } catch (e: Exception) {
            }
            // Every file that was not kept is removed here, including files whose decode or parse
            // threw.
            if (!sentFiles.contains(file)) file.delete()
        }

        if (logList.size >= 1) {
            if (urlConnection != null) urlConnection!!.disconnect()

            val url = URL(urlString)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection?.run {
                requestMethod = "POST"
                setRequestProperty("Authorization", authenticate)
                setRequestProperty("Content-Type", "application/ndjson")
                doOutput = true
                doInput = true

                val writer = OutputStreamWriter(outputStream)
                writer.write(logList.joinToString("\n"))
                writer.flush()
                writer.close()

                outputStream.flush()
                outputStream.close()

                println("URL : $urlString")
                // Reading responseCode is what sends the request. If this step or a later one
                // throws, the kept files survive for a later run.
                println("Response Code : $responseCode")

                BufferedReader(InputStreamReader(inputStream)).use { inputStream ->
                    val sb = StringBuffer()
                    var readContent: String?
                    while (inputStream.readLine().let { inputContent ->
                            readContent = inputContent
                            readContent != null
                        }) {
                        sb.append(readContent)
                    }

                    inputStream.close() // Stream Close

                    println("Response : $sb")

                    val lastTimeShave = context.getSharedPreferences(LogConst.PREF_NAME, Context.MODE_PRIVATE)
                    val timestampSuccess = System.currentTimeMillis()
                    // apply() saves the timestamp asynchronously.
                    lastTimeShave.edit().putLong(LogConst.PREF_KEY_LASTTIME, timestampSuccess).apply()
                    Logger.updateSendLogTime(timestampSuccess)
                    sentFiles.forEach { it.delete() }
                }
            }
        }
    }
}
