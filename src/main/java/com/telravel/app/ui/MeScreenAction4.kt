/*
 * A singleton () -> Unit handler whose invocation has no effect at all.
 */
package com.telravel.app.ui

private object MeScreenAction4 : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
