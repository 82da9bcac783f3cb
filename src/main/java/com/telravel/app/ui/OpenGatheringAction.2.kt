/*
 * Opens a row's gathering by passing its id to the onOpen callback.
 */
package com.telravel.app.ui

import com.telravel.app.data.Gathering

/** GatheringRow onOpen */
internal class OpenGatheringAction(private val onOpen: (Long) -> Unit, private val g: Gathering) : () -> Unit {
    override fun invoke() { onOpen(g.id) }
}
