/*
 * A handler that increments the shared Int reload state.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class MembershipRetryAction(private val reload: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        // For example, a value of 0 becomes 1, and the next call makes it 2.
        reload.value = reload.value + 1
    }
}
