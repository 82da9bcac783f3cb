/*
 * Click action that passes the captured gathering's id to the open callback.
 */
package com.telravel.app.ui

import com.telravel.app.data.Gathering

internal class OpenGatheringAction(private val onOpen: (Long) -> Unit, private val
    gathering: Gathering) : () -> Unit {
  override fun invoke() {
    onOpen(gathering.id)
  }
}
