/*
 * A callback that raises the shared reload counter by one on each call.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class MembershipResumeReload(private val reload: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        // Every call writes a new value, so readers of the state see a change.
        reload.value = reload.value + 1
    }
}
