/*
 * A string callback that stores a new description in shared Compose state.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class SetDescription(
    private val descriptionState: MutableState<String>,
    private val dirtyState: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(description: String) {
        descriptionState.value = description
        // Sets dirty on every call, even for an empty or unchanged description.
        dirtyState.value = true
    }
}
