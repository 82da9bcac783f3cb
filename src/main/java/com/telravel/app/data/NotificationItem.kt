/*
 * Immutable notification record carrying sender details plus a related target type and id.
 */
package com.telravel.app.data

/**
 * isUnread defaults to status == "unread" unless passed explicitly.
 */
data class NotificationItem(
    val id: Long,
    val type: String,
    val title: String,
    val content: String,
    val status: String,
    val isUnread: Boolean = status == "unread",
    val relatedType: String,
    val relatedId: Long,
    val fromUserId: Long,
    val fromUserNickname: String,
    val fromUserAvatar: String,
    val createTime: String,
)
