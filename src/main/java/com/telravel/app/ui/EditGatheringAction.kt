/*
 * Click action that passes the captured gathering's id to the edit callback.
 */
package com.telravel.app.ui

import com.telravel.app.data.Gathering

internal class EditGatheringAction(private val onEdit: (Long) -> Unit, private val gathering:
    Gathering) : () -> Unit {
  override fun invoke() {
    onEdit(gathering.id)
  }
}
