/*
 * A no-argument callback that selects the MOVIE category in shared Compose state.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class SetMovieCategory(
    private val categoryState: MutableState<String>,
    private val dirtyState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        categoryState.value = "MOVIE"
        // Sets dirty every time, even when MOVIE was already selected.
        dirtyState.value = true
    }
}
