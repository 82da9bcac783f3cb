package com.telravel.app.data

import android.content.Context

/**
 * Debug 专用工具；此实现全部返回 null / false / no-op。
 */
object DebugOnly {
    /** 此实现为 no-op。 */
    fun init(context: Context) {}

    /** 测试后门：此实现恒为 false。 */
    fun failAuth(path: String): Boolean = false

    /** 此实现恒为 null。 */
    val apiBase: String? get() = null
}
