/*
 * When invoked, forwards this chat's id and title, fixed at construction, to onOpenGroup.
 */
package com.telravel.app.ui

import com.telravel.app.data.GroupChat

internal class OpenGroupTextButtonAction(
    private val onOpenGroup: (Long, String) -> Unit,
    private val chat: GroupChat,
) : () -> Unit {
    override fun invoke() {
        onOpenGroup(chat.id, chat.title)
    }
}
