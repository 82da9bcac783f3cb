/*
 * Publishes a post with trimmed text and an optional image list, and returns the new post's id
 * from the response.
 */
package com.telravel.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.publishPost(content: String, images: List<String>): Long = withContext(Dispatchers.IO) {
    val payload = JSONObject().apply {
        put("content", content.trim())
        // images are sent as a JSON array encoded into a string
        if (images.isNotEmpty()) put("images", JSONArray(images).toString())
    }
    // optLong yields 0 when the response carries no id.
    val env = request("POST", "/post/publish", payload.toString())
    env.optLong("id")
}
