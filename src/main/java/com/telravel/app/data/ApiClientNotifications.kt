/*
 * Fetches a page of notifications and maps each JSON entry to a NotificationItem, returning them
 * in a Page with the server's total.
 */
package com.telravel.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.notifications(status: String, page: Int, size: Int): Page<NotificationItem> = withContext(Dispatchers.IO) {
    // A blank status adds no filter; otherwise it is appended as an encoded query parameter.
    val st = if (status.isBlank()) "" else "&status=${enc(status)}"
    val envelope = request("GET", "/notification/list?page=$page&size=$size$st")
    val arr = envelope.optJSONArray("list") ?: JSONArray()
    val items = ArrayList<NotificationItem>()
    for (i in 0 until arr.length()) {
        // Entries in the list that are not objects are skipped instead of failing the whole page.
        val o = arr.optJSONObject(i) ?: continue
        val statusStr = o.str("status")
        items.add(
            NotificationItem(
                id = o.optLong("id"),
                type = o.str("type"),
                title = o.str("title").ifBlank { "新消息" },
                content = o.str("content"),
                status = statusStr,
                isUnread = statusStr == "unread",
                relatedType = o.str("relatedType"),
                relatedId = o.optLong("relatedId"),
                fromUserId = o.optLong("fromUserId"),
                fromUserNickname = o.str("fromUserNickname"),
                fromUserAvatar = o.str("fromUserAvatar"),
                createTime = o.str("createTime")
            )
        )
    }
    // Entries with a missing or non-positive id are dropped, so list may be shorter than size even
    // though total is still the server's figure.
    Page(list = items.filter { it.id > 0 }, total = envelope.optInt("total"))
}
