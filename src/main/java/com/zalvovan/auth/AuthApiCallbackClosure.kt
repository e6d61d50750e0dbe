/*
 * Wraps a Kotlin function as a Runnable that calls it once on each run.
 */
package com.zalvovan.auth

class AuthApiCallbackClosure(internal val action: () -> Unit) : Runnable {

    override fun run() {
        this.action.invoke()
    }
}
