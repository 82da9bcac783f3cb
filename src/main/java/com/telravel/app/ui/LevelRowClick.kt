/*
 * A singleton () -> Unit handler whose invocation has no effect at all.
 */
package com.telravel.app.ui

internal object LevelRowClick : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
