/*
 * Empty abstract base for notification builders; it declares no members.
 */
package com.zalvovan.pushnotification.notification;

public abstract class NotificationBuilderBase {
}
