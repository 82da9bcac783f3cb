/*
 * An empty callback object that fills a required click or action parameter.
 */
package com.telravel.app.ui

internal object PointsRowClick : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
