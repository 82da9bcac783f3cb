/*
 * Holds one gathering's listing data; description, organizer nickname and host id have defaults,
 * so callers may leave them out.
 */
package com.telravel.app.data

data class Gathering(
    val id: Long,
    val title: String,
    val city: String,
    val category: String,
    val location: String,
    val startTime: String,
    val joinedCount: Int,
    val maxParticipants: Int,
    val status: String,
    val description: String = "",
    val organizerNickname: String = "",
    val hostUserId: Long = 0
)
