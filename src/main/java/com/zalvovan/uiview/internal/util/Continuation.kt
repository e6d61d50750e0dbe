/*
 * Each submit appends a value to the shared queue, then counts the shared latch down once.
 */
package com.zalvovan.uiview.internal.util

import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch

internal class Continuation<T>(private val queue: ArrayDeque<T>, private val countDown: CountDownLatch) {
    fun submit(o: T) {
        queue.add(o)
        countDown.countDown()
    }
}
