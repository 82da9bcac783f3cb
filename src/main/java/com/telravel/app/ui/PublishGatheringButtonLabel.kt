/*
 * Chooses the publish button's text from the shared form states, so the label follows every state
 * change.
 */
package com.telravel.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PublishGatheringButtonLabel(
    private val submittingState: MutableState<Boolean>,
    private val titleState: MutableState<String>,
    private val cityState: MutableState<String>,
    private val dateState: MutableState<String>,
    private val timeState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // While submittingState is true, the progress label wins even if fields are incomplete;
        // only otherwise does formReady choose between the fill-in prompt and the ready label.
        val t = if (submittingState.value) {
            "发布中…"
        } else if (!formReady(titleState, cityState, dateState, timeState)) {
            "补齐标题/城市/时间"
        } else {
            "发布这场局"
        }
        Text(
            text = t,
        )
    }
}
