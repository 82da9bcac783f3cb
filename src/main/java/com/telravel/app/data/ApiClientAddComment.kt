/*
 * Sends a comment on a post to the server on the IO dispatcher and ignores the response.
 */
package com.telravel.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.addComment(postId: Long, content: String, parentId: Long?) {
    withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("content", content)
            // A null, zero or negative parentId leaves the parentId key out entirely.
            if (parentId != null && parentId > 0) put("parentId", parentId)
        }
        request("POST", "/post/$postId/comment", payload.toString())
    }
}
