/*
 * Click handler that always passes 1 to the onOpenMine callback.
 */
package com.telravel.app.ui

internal class OpenMineTabOne(
    private val onOpenMine: (Int) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onOpenMine(1)
    }
}
