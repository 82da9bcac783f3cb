/*
 * An empty callback object that fills a required click or action parameter.
 */
package com.telravel.app.ui

internal object MeScreenAction5 : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
