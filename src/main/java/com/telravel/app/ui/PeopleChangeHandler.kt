/*
 * Cleans the typed people count before storing it and marks the draft dirty on every call.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class PeopleChangeHandler(
    private val people: MutableState<String>,
    private val dirty: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Keep only digits, at most two of them.
        val str = v.filter { Character.isDigit(it) }
        // This caps the count at 99. For example, "1a23" filters to "123" and "12" is stored.
        // Input with no digits stores an empty string and still sets dirty.
        people.value = str.take(2)
        dirty.value = true
    }
}
