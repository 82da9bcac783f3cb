/*
 * Implements the publish button's click as a zero-argument function object. The form's Compose
 * states, the coroutine scope, the API client and the callbacks are captured at construction and
 * only read when invoke runs, so each click checks the field values current at that moment. When
 * the required fields pass formReady, every captured state and callback is forwarded to submit;
 * otherwise nothing is submitted.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ApiClient
import kotlinx.coroutines.CoroutineScope

// Publishes when title, city and time are filled in; otherwise switches back to editing and shows a warning.
internal class PublishGatheringPublishAction(
    private val titleState: MutableState<String>,
    private val cityState: MutableState<String>,
    private val dateState: MutableState<String>,
    private val timeState: MutableState<String>,
    private val editingState: MutableState<Boolean>,
    private val tipState: MutableState<String>,
    private val tipOkState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val submittingState: MutableState<Boolean>,
    private val api: ApiClient,
    private val onPublished: (Long) -> Unit,
    private val onNeedLogin: () -> Unit,
    private val categoryState: MutableState<String>,
    private val locationState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val peopleState: MutableState<String>,
    private val savedDraftIdState: MutableState<Long>,
) : Function0<Unit> {
    /**
     * Runs once per click and returns immediately; any network work happens inside submit on the
     * captured scope.
     */
    override operator fun invoke() {
        if (!formReady(titleState, cityState, dateState, timeState)) {
            // Setting editingState to true puts the form back into editing so the user can fill in
            // the missing fields.
            editingState.value = true
            warn(tipState, tipOkState, "标题、城市、时间要填上才能发布")
        } else {
            // Category, location, description, people and the saved draft id are passed along
            // without being checked here, so they may still be empty or zero.
            submit(
                scope = scope,
                submitting = submittingState,
                title = titleState,
                city = cityState,
                date = dateState,
                time = timeState,
                editing = editingState,
                tip = tipState,
                tipOk = tipOkState,
                api = api,
                onPublished = onPublished,
                onNeedLogin = onNeedLogin,
                category = categoryState,
                location = locationState,
                description = descriptionState,
                people = peopleState,
                savedDraftId = savedDraftIdState,
            )
        }
    }
}
