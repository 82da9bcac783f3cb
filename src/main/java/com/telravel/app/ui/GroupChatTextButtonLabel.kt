/*
 * Renders the text for a join-group-chat button, including the chat's memberCount as it is when
 * composed.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telravel.app.data.GroupChat

@Composable
internal fun RowScope.GroupChatTextButtonLabel(chat: GroupChat) {
    Text("进群聊（${chat.memberCount} 人）")
}
