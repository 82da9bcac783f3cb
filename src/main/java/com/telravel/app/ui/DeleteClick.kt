/*
 * Click callback that puts the top-level comment into the shared pendingDelete state. It deletes
 * nothing itself.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.PostComment

/** 删除顶层评论：记下待删除的评论。 */
internal class DeleteClick(
    private val comment: PostComment,
    private val pendingDelete: MutableState<PostComment?>,
) : () -> Unit {
    override fun invoke() { pendingDelete.value = comment }
}
