/*
 * Callback taking a post id and storing it in openedPost, never null.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState

/** 打开贴详情页：记下贴 id */
class OpenedPostChanged(private val openedPost: MutableState<Long?>) : (Long) -> Unit {

    override fun invoke(postId: Long) {
        openedPost.value = postId
    }
}
