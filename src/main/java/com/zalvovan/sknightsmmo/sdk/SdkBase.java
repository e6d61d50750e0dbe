/*
 * Declares an empty abstract base type that cannot be instantiated directly.
 */
package com.zalvovan.sknightsmmo.sdk;

public abstract class SdkBase {
}
