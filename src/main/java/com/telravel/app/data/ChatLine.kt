package com.telravel.app.data

/** A single chat message line. */
data class ChatLine(
    val id: Long,
    val fromUserId: Long,
    val content: String,
    val sendTime: String,
    val type: String = "text",
)
