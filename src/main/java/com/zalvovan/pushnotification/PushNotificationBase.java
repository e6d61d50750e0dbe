/*
 * Empty abstract base for push-notification handling; subclasses inherit no members from it.
 */
package com.zalvovan.pushnotification;

public abstract class PushNotificationBase {
}
