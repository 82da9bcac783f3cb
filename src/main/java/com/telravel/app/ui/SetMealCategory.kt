/*
 * A no-argument callback that selects the MEAL category in shared Compose state.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class SetMealCategory(
    private val categoryState: MutableState<String>,
    private val dirtyState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        categoryState.value = "MEAL"
        // Sets dirty every time, even when MEAL was already selected.
        dirtyState.value = true
    }
}
