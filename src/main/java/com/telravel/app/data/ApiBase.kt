/*
 * Picks the API base URL on every read of current, using the DebugOnly override when present and
 * the fixed production address otherwise.
 */
package com.telravel.app.data

/**
 * API base 路由：
 * - 默认走 Release 公开 URL
 * - 若 [DebugOnly] 提供了 apiBase，则优先使用该值
 */
object ApiBase {
    const val PROD = "https://api.travelapp.example/app-api/app"

    /** 优先读取 [DebugOnly] 中的 apiBase，为 null 时回退到 [PROD] */
    val current: String get() = DebugOnly.apiBase
        ?: PROD
}
