/*
 * Declares an empty class with no members or behavior.
 */
package com.zalvovan.pushnotification.impl

class PushNotificationLoggerKt
