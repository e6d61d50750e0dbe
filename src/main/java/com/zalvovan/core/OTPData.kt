/*
 * Holds three immutable records that share player, device and game identifiers, carrying issue
 * settings (length, lifecycle, period), a code with period, or just a code.
 */
package com.zalvovan.core

/**
 * Has no members of its own and only namespaces the nested types.
 */
class OTPData {
    data class OTPIssueInfo(val playerId: String, val deviceKey: String, val gameCode: String, val gameToken: String, val otpLength: Int, val otpLifeCycle: Int, val period: Int, val nmDeviceKey: String)
    data class OTPRequestInfo(val playerId: String, val deviceKey: String, val gameCode: String, val gameToken: String, val otpCode: String, val period: Int, val nmDeviceKey: String)
    data class OTPVerifyInfo(val playerId: String, val deviceKey: String, val gameCode: String, val gameToken: String, val otpCode: String, val nmDeviceKey: String)
}
