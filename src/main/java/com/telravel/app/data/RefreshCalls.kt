/*
 * Process-wide counter that issues increasing call numbers.
 */
package com.telravel.app.data

import java.util.concurrent.atomic.AtomicInteger

// 进程级刷新调用序号生成器。
object RefreshCalls {
    private val n = AtomicInteger(0)
    /**
     * Atomic increment gives each concurrent caller a distinct value; the first call returns 1.
     */
    fun next(): Int = n.incrementAndGet()
}
