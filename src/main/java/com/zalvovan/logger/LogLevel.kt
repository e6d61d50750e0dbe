/*
 * Log severities, numbered from Verbose at 100 to Error at 104.
 */
package com.zalvovan.logger

enum class LogLevel(val value: Int) {
    Verbose(100),
    Debug(101),
    Info(102),
    Warning(103),
    Error(104);
}
