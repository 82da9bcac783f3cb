/*
 * Closes the delete-confirmation state by setting the pending comment to null, without deleting
 * anything.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

import com.telravel.app.data.PostComment

internal class DismissDeleteDialog(
    private val pendingDelete: MutableState<PostComment?>,
) : () -> Unit {
    override fun invoke(): Unit {
        pendingDelete.value = null
    }
}
