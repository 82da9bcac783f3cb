/*
 * One chat list entry: peer, last message, send time, unread count.
 */
package com.telravel.app.data

data class Conversation(
    val id: String,
    val peerId: Long,
    val nickname: String,
    val avatar: String,
    val lastMessage: String,
    val sendTime: String,
    val unread: Int
)
