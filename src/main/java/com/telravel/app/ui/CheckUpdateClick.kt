/*
 * Calls onCheckUpdate unless checkingUpdate, a value fixed when the object is built, is true.
 */
package com.telravel.app.ui

internal class CheckUpdateClick(
    private val checkingUpdate: Boolean,
    private val onCheckUpdate: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        if (!checkingUpdate) onCheckUpdate()
    }
}
