/*
 * Exposes the kit name and version a log context belongs to.
 */
package com.zalvovan.logger

interface LogContextInterface {
    fun kitName(): String
    fun kitVersion(): String
}
