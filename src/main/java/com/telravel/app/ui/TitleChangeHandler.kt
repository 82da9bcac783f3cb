/*
 * Stores each edited title, clears the shared tip and sets dirty, so any keystroke dismisses the
 * tip.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class TitleChangeHandler(
    private val title: MutableState<String>,
    private val tip: MutableState<String>,
    private val dirty: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        title.value = it
        tip.value = ""
        dirty.value = true
    }
}
