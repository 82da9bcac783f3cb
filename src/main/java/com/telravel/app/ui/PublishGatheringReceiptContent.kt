/*
 * Renders a summary card of a gathering draft from shared MutableState holders: a header with an
 * edit toggle, one row per field with placeholder text when blank, then the draft's assumptions
 * and a follow-up prompt. Each state is read during composition, so the card recomposes whenever
 * the change handlers write those same states.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telravel.app.data.IntakeDraft

internal class PublishGatheringReceiptContent(
    private val missing: List<String>,
    private val editing: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val date: MutableState<String>,
    private val time: MutableState<String>,
    private val parsed: MutableState<IntakeDraft?>,
    private val location: MutableState<String>,
    private val city: MutableState<String>,
    private val people: MutableState<String>,
) {
    /**
     * parsed must hold a draft whenever this composes, because its assumptions are always read
     * with !!.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "我先这样写的",
                    Modifier.weight(1.0f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall
                )
                // remember keeps one lambda across recompositions, and it still flips correctly
                // because it reads editing.value at click time.
                val toggleEditing = remember<() -> Unit> { { editing.value = !editing.value } }
                TextButton(onClick = toggleEditing) {
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = if (editing.value) "关闭" else "改一改"
                    )
                    Text(if (editing.value) "完成改" else "改一改")
                }
            }
            // Title passes false as the third argument; every other row takes it from guessed for
            // its own field.
            ReceiptRow("题目", if (title.value.isBlank()) "还没想好" else title.value, false)
            // A blank date shows the placeholder even if a time is set; otherwise date and time
            // are joined with a space, so an empty time leaves a trailing space.
            ReceiptRow(
                "时间",
                if (date.value.isBlank()) {
                    "还没定"
                } else {
                    "${date.value} ${time.value}"
                },
                guessed(parsed, "时间")
            )
            ReceiptRow("地点", if (location.value.isBlank()) "还没定" else location.value, guessed(parsed, "地点"))
            ReceiptRow("城市", if (city.value.isBlank()) "还没定" else city.value, guessed(parsed, "城市"))
            // People has no blank check, so an empty value renders only the space and unit.
            ReceiptRow("人数", "${people.value} 人", guessed(parsed, "人数"))
            if (parsed.value!!.assumptions.isNotEmpty()) {
                Text(
                    "\u6211\u6309\u8fd9\u4e9b\u5904\u7406\uff1a" + parsed.value!!.assumptions.joinToString("\uff1b") + "\uff08\u90fd\u80fd\u6539\uff09",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Shows the follow-up question, or lists the required fields that are still empty.
            if (missing.isNotEmpty()) {
                val nextQuestion = parsed.value!!.nextQuestion
                // A non-blank nextQuestion wins; otherwise the missing names are listed, e.g. [时间,
                // 地点] gives the prefix then 时间、地点.
                val followUp = if (nextQuestion.isBlank()) "还差几处必填：" + missing.joinToString("、") else nextQuestion
                Text(
                    followUp,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
