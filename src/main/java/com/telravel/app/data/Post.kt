/*
 * Immutable feed post with author details, image strings, like and comment counts, and an isLiked
 * flag.
 */
package com.telravel.app.data

/**
 * authorUserId defaults to 0L when not supplied.
 */
data class Post(
    val id: Long,
    val content: String,
    val authorUserId: Long = 0L,
    val authorNickname: String,
    val authorAvatar: String,
    val images: List<String>,
    val likes: Int,
    val comments: Int,
    val isLiked: Boolean,
    val createTime: String,
    val location: String,
)
