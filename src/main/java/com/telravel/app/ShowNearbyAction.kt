/*
 * Callback that sets showNearby to true; repeated calls leave it true.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState

class ShowNearbyAction(
    private val showNearby: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showNearby.value = true
    }
}
