/*
 * A stateless handler object whose invoke call returns without changing any state.
 */
package com.telravel.app.ui

internal object VersionRowClick : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
