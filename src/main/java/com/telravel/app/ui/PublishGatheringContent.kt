/*
 * Lays out the bottom of the publish form: an optional tip line, a row with the save-draft and
 * publish buttons, and a full-width button that calls onOpenMine once a draft has been saved. It
 * holds no state of its own. Every MutableState, the scope, the API client and the callbacks are
 * passed in. On each recomposition they are forwarded unchanged into new
 * PublishGatheringSaveDraftAction, PublishGatheringPublishAction and PublishGatheringButtonLabel
 * instances. Both buttons read the same submittingState, so they become enabled and disabled
 * together.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telravel.app.data.ApiClient
import kotlinx.coroutines.CoroutineScope

/**
 * dirtyState is handed only to the save-draft action, and onPublished only to the publish action.
 */
internal class PublishGatheringContent(
    private val onOpenMine: () -> Unit,
    private val tipState: MutableState<String>,
    private val tipOkState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val submittingState: MutableState<Boolean>,
    private val titleState: MutableState<String>,
    private val cityState: MutableState<String>,
    private val dateState: MutableState<String>,
    private val timeState: MutableState<String>,
    private val editingState: MutableState<Boolean>,
    private val api: ApiClient,
    private val onNeedLogin: () -> Unit,
    private val categoryState: MutableState<String>,
    private val locationState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val peopleState: MutableState<String>,
    private val savedDraftIdState: MutableState<Long>,
    private val dirtyState: MutableState<Boolean>,
    private val onPublished: (Long) -> Unit,
) {
    /**
     * Reading tipState, tipOkState, submittingState and savedDraftIdState here, plus the form
     * fields inside the label, means any change to them recomposes this block.
     */
    @Composable
    operator fun invoke() {
        // imePadding pads the column by the on-screen keyboard's height so the buttons stay
        // visible while typing.
        val modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).imePadding()
        // Children stack top-down in the order tip, button row, open-mine button. Inside the row,
        // the save-draft button takes its natural width and weight(1f) gives the publish button
        // all the remaining width.
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                if (tipState.value.isNotBlank()) {
                    // Shown only when the tip is non-blank, so setting tipState to an empty
                    // string, as the sentence handler does, hides the line.
                    Text(
                        text = tipState.value,
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = if (tipOkState.value) {
                            // tipOkState true marks a success message in the primary colour.
                            MaterialTheme.colorScheme.primary
                        } else {
                            // Any tip with tipOkState false, such as the missing-fields warning,
                            // uses the error colour.
                            MaterialTheme.colorScheme.error
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                    content = {
                        TextButton(
                            onClick = SaveDraftAction(scope, submittingState, titleState, cityState, dateState, timeState, editingState, tipState, tipOkState, api, onNeedLogin, categoryState, locationState, descriptionState, peopleState, savedDraftIdState, dirtyState),
                            enabled = !submittingState.value,
                            content = publishGatheringSaveDraftLabel
                        )
                        Button(
                            onClick = PublishGatheringPublishAction(titleState, cityState, dateState, timeState, editingState, tipState, tipOkState, scope, submittingState, api, onPublished, onNeedLogin, categoryState, locationState, descriptionState, peopleState, savedDraftIdState),
                            modifier = Modifier.weight(1.0f),
                            enabled = !submittingState.value,
                            content = { PublishGatheringButtonLabel(submittingState, titleState, cityState, dateState, timeState)() }
                        )
                    }
                )
                if (savedDraftIdState.value > 0L) {
                    // Appears only when savedDraftIdState is above zero, so 0 means no saved
                    // draft. Unlike the other buttons, it has no enabled flag and stays clickable
                    // while submitting.
                    TextButton(
                        onClick = onOpenMine,
                        modifier = Modifier.fillMaxWidth(),
                        content = publishGatheringOpenMineLabel
                    )
                }
            }
        )
    }
}
