/*
 * Click handler that always passes 0 to the onOpenMine callback.
 */
package com.telravel.app.ui

internal class OpenMineTabZero(
    private val onOpenMine: (Int) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onOpenMine(0)
    }
}
