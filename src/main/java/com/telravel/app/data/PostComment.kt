/*
 * Immutable post comment; parentId is nullable, so a comment may have no parent.
 */
package com.telravel.app.data

data class PostComment(
    val id: Long,
    val userId: Long,
    val parentId: Long?,
    val content: String,
    val createTime: String,
    val nickname: String,
    val avatar: String,
)
