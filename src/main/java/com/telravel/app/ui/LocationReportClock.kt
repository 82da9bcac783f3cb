/*
 * Keeps one user and the time of their last successful location report, in memory.
 */
package com.telravel.app.ui

/** 会话内限频：同一用户 10 分钟内成功上报过，则视为仍然新鲜。 */
internal object LocationReportClock {
    private var userId: Long = 0L
    private var lastOkAt: Long = 0L
    /**
     * Fresh only for a positive id equal to the last marked user, within 600,000 ms; marking
     * another user replaces it.
     */
    fun isFresh(user: Long): Boolean =
        user > 0L && user == userId && lastOkAt > 0L && System.currentTimeMillis() - lastOkAt < 600_000L
    fun mark(user: Long) {
        userId = user
        lastOkAt = System.currentTimeMillis()
    }
}
