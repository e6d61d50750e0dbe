/*
 * Empty abstract base for permission requests; it declares no members.
 */
package com.zalvovan.pushnotification.permission;

public abstract class PermissionRequestBase {
}
