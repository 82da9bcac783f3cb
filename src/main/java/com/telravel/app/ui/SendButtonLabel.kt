/*
 * Labels the send button from the shared sending flag: the in-progress text while it is true, and
 * the plain send text otherwise.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SendButtonLabel(
    private val sending: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(text = if (sending.value) "发送中" else "发送")
    }
}
