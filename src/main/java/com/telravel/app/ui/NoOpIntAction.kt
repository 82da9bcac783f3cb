/*
 * An Int callback that ignores its argument and does nothing.
 */
package com.telravel.app.ui

private object NoOpIntAction : (Int) -> Unit {
    override fun invoke(value: Int) {
    }
}
