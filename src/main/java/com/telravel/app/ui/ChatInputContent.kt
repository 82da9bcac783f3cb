/*
 * Renders the chat composer at the bottom of the screen: an optional error tip, a multi-line text
 * field for the draft, and a send button. All state is hoisted `MutableState` owned by the caller.
 * Typing is handled by `DraftChangedAction` and tapping send by `ChatInputSendClick`, both of
 * which get the same `draft` and `sendTip` holders. Sending also gets `sending`, `scope`,
 * `target`, `api`, `onNeedLogin` and `reload`. This composable only reads the state to decide what
 * to show and whether the button is enabled.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telravel.app.data.ApiClient
import com.telravel.app.data.ChatTarget

import kotlinx.coroutines.CoroutineScope

/** Bottom input bar: optional send error tip above the text field and send button. */
@Composable
internal fun ChatInputContent(
    sendTip: MutableState<String>,
    draft: MutableState<String>,
    sending: MutableState<Boolean>,
    scope: CoroutineScope,
    target: ChatTarget,
    api: ApiClient,
    onNeedLogin: () -> Unit,
    reload: MutableState<Int>,
) {
    // `imePadding` lifts the whole bar above the soft keyboard when it opens.
    Column(
        modifier = Modifier.fillMaxWidth().padding(10.dp).imePadding(),
    ) {
        // A blank `sendTip` removes the tip entirely rather than leaving an empty row, so clearing
        // it to "" hides the error.
        if (sendTip.value.isNotBlank()) {
            Text(
                sendTip.value,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // `weight(1f)` gives the field all width left after the button, and `maxLines = 4`
            // stops it growing taller than four lines.
            OutlinedTextField(
                value = draft.value,
                onValueChange = DraftChangedAction(draft, sendTip),
                placeholder = ChatScreenSingletons.inputPlaceholder,
                modifier = Modifier.weight(1f),
                maxLines = 4,
            )
            // Disabled while a send is in flight or when the draft is only whitespace, for example
            // "   ", which blocks duplicate or empty sends.
            TextButton(
                onClick = ChatInputSendClick(scope, draft, sending, sendTip, target, api, onNeedLogin, reload),
                enabled = !sending.value && draft.value.isNotBlank(),
                modifier = Modifier.padding(bottom = 6.dp),
            ) {
                SendButtonLabel(sending)(this)
            }
        }
    }
}
