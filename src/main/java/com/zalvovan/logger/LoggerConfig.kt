package com.zalvovan.logger

/*
    example

    val configs = LoggerConfig().apply {
        enable = true
        consoleLogLevel = LogLevel.Info
        writeLogLevel = LogLevel.Warning
        sendLogLevel = LogLevel.Error
    }
*/
data class LoggerConfig(
    var enable: Boolean = false,
    var debug: Boolean = false,
    var consoleLogLevel: LogLevel = LogLevel.Info,
    var writeLogLevel: LogLevel = LogLevel.Warning,
    var sendLogLevel: LogLevel = LogLevel.Error,
    var bufferCount: Int = 50,
    var validationDay: Int = 3,
    var periodSeconds: Long = 30L,
    var loggerTotalSize: Int = 5
)
