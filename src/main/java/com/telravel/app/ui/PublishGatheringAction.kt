/*
 * Click action that hands a gathering's id, together with the screen's shared states, API client
 * and callbacks, to publishNow.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ApiClient
import com.telravel.app.data.Gathering
import kotlinx.coroutines.CoroutineScope

internal class PublishGatheringAction(
  private val gathering: Gathering,
  private val scope: CoroutineScope,
  private val publishingIdState: MutableState<Long>,
  private val tipState: MutableState<String>,
  private val api: ApiClient,
  private val onOpen: (Long) -> Unit,
  private val onNeedLogin: () -> Unit,
  private val reloadState: MutableState<Int>,
) : () -> Unit {
  override fun invoke() {
    // The gathering is captured at construction, so the id sent is always the one this action was
    // built for.
    publishNow(scope, publishingIdState, tipState, api, onOpen, onNeedLogin, reloadState,
        gathering.id)
  }
}
