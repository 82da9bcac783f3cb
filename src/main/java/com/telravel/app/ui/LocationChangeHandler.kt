/*
 * Stores each edited location and sets dirty, but unlike the title and city handlers it leaves tip
 * untouched.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class LocationChangeHandler(
    private val location: MutableState<String>,
    private val dirty: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        location.value = it
        dirty.value = true
    }
}
