/*
 * A function object whose invoke does nothing, for callbacks needing no action.
 */
package com.telravel.app.ui

private class NoOpAction : () -> Unit {
    override fun invoke() {

    }
}
