/*
 * Stores each edited city, clears the shared tip and sets dirty, so typing a city dismisses the
 * tip.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class CityChangeHandler(
    private val city: MutableState<String>,
    private val tip: MutableState<String>,
    private val dirty: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        city.value = it
        tip.value = ""
        dirty.value = true
    }
}
