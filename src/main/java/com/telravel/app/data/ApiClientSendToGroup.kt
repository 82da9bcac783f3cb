/*
 * Sends a text message to a group chat on the IO dispatcher; the server's response is not passed
 * back to the caller.
 */
package com.telravel.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.sendToGroup(groupId: Long, content: String) {
    withContext(Dispatchers.IO) {
        val payload = JSONObject().put("content", content)
        request("POST", "/chat/group/$groupId/send", payload.toString())
    }
}
