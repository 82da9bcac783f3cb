/*
 * Click handler that passes 0 to onOpenMine, the same call OpenMineTabZero makes.
 */
package com.telravel.app.ui

internal class OpenMineFromMenu(
    private val onOpenMine: (Int) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onOpenMine(0)
    }
}
