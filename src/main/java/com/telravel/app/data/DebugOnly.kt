package com.telravel.app.data

import android.content.Context

/**
 * Debug 专用工具；此实现的 init / failAuth 为 no-op / false。
 * 接口与更新源地址默认为 null（走正式地址）；系统属性 telravel.apiBase / telravel.updateSite
 * 设了值时改用该地址（如本机的替身服务）。
 */
object DebugOnly {
    /** 此实现为 no-op。 */
    fun init(context: Context) {}

    /** 测试后门：此实现恒为 false。 */
    fun failAuth(path: String): Boolean = false

    /** 系统属性 telravel.apiBase，未设为 null。 */
    val apiBase: String? get() = System.getProperty("telravel.apiBase")

    /** 系统属性 telravel.updateSite（更新清单与安装包的站点根），未设为 null。 */
    val updateSite: String? get() = System.getProperty("telravel.updateSite")
}
