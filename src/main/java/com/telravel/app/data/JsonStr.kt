package com.telravel.app.data

import org.json.JSONObject

/** optString 对 JSON null 返回 "null" 串——缺失与 null 一律读成空串 */
fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

@JvmName("strOf")
fun str(o: JSONObject, key: String): String = o.str(key)
