/*
 * A conversation target is either one user or a group, each with a title.
 */
package com.telravel.app.data

/** The peer or group a conversation is with. */
sealed interface ChatTarget {
    val title: String

    data class Peer(val userId: Long, override val title: String) : ChatTarget
    data class Group(val groupId: Long, override val title: String) : ChatTarget
}
