package com.telravel.app.data

/** 一个群聊（如某场局的活动群）及其最近一条消息与未读数。 */
data class GroupChat(
    val id: Long,
    val title: String,
    val subjectType: String,
    val subjectId: Long,
    val memberCount: Int,
    val lastMessage: String,
    val sendTime: String,
    val unread: Int,
)
