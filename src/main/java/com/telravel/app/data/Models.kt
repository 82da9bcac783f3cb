/*
 * Builds list preview text for a chat message, replacing messages stored as image arrays with a
 * placeholder.
 */
package com.telravel.app.data

import org.json.JSONArray

/** 消息可能是纯文本，也可能是带图的消息存储值（JSON 数组），后者显示为图片占位 */
fun chatPreview(raw: String): String {
    val s = raw.trim()
    if (!s.startsWith("[")) return raw
    // Invalid JSON or all-blank entries leave the raw text unchanged.
    val urls = runCatching {
        val arr = JSONArray(s)
        (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }.getOrNull()
    return if (!urls.isNullOrEmpty()) "[图片]" else raw
}
