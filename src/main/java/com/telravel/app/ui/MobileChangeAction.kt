/*
 * Handles edits to the mobile-number field and clears the error on every change.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class MobileChangeAction(
    private val mobile: MutableState<String>,
    private val error: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Input made only of whitespace is stored as an empty string.
        mobile.value = it.trim()
        error.value = ""
    }
}
