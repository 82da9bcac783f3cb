package com.telravel.app.ui

import androidx.compose.runtime.MutableState

/** Retry action: bumps the reload counter so the chat is fetched again. */
internal fun ReloadAction(reload: MutableState<Int>): () -> Unit = {
    reload.value = reload.value + 1
}
