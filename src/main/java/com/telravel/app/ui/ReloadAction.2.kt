/*
 * Adds one to a shared counter on each call, so every call produces a new value.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class ReloadAction(private val reloadState: MutableState<Int>) : () -> Unit {
  override fun invoke() {
    reloadState.value = reloadState.value + 1
  }
}
