/*
 * Wraps a draft save as a plain no-argument callback. It captures the coroutine scope, API client,
 * login callback and every form and status state, so a click handler can trigger saveDraft without
 * passing any of them.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ApiClient
import kotlinx.coroutines.CoroutineScope

internal class SaveDraftAction(
    private val scope: CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val city: MutableState<String>,
    private val date: MutableState<String>,
    private val time: MutableState<String>,
    private val editing: MutableState<Boolean>,
    private val tip: MutableState<String>,
    private val tipOk: MutableState<Boolean>,
    private val api: ApiClient,
    private val onNeedLogin: () -> Unit,
    private val category: MutableState<String>,
    private val location: MutableState<String>,
    private val description: MutableState<String>,
    private val people: MutableState<String>,
    private val savedDraftId: MutableState<Long>,
    private val dirty: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The MutableState holders are passed, not their current values, so saveDraft sees each field
     * as it stands when it reads it.
     */
    override fun invoke() {
        saveDraft(scope, submitting, title, city, date, time, editing, tip, tipOk, api, onNeedLogin, category, location, description, people, savedDraftId, dirty)
    }
}
