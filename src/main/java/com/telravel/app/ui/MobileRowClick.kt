/*
 * A stateless no-op callback for slots that need a () -> Unit handler.
 */
package com.telravel.app.ui

internal object MobileRowClick : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
