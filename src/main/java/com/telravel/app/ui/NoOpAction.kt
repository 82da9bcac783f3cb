/*
 * Singleton Function0 whose invoke returns without doing anything and that holds no state.
 */
package com.telravel.app.ui

internal object NoOpAction : Function0<Unit> {
    override fun invoke() { }
}
