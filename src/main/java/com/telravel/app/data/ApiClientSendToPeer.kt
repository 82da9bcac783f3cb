/*
 * Sends a direct text message to one user by posting toUserId and content on the IO dispatcher,
 * and discards the response.
 */
package com.telravel.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.sendToPeer(toUserId: Long, content: String) {
    withContext(Dispatchers.IO) {
        val payload = JSONObject().put("toUserId", toUserId).put("content", content)
        request("POST", "/chat/send", payload.toString())
    }
}
