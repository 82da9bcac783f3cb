/*
 * Collects everything parseSentence needs into one click handler: the scope, the sentence, the API
 * client, the login callback, the busy, tip and success states, the parsed-draft holder, the form
 * field states and the editing flag. Each is a shared MutableState, so the screen recomposes on
 * whatever parseSentence writes.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ApiClient
import com.telravel.app.data.IntakeDraft
import kotlinx.coroutines.CoroutineScope

internal class ParseSentenceAction(
    private val scope: CoroutineScope,
    private val sentence: MutableState<String>,
    private val parsing: MutableState<Boolean>,
    private val tip: MutableState<String>,
    private val api: ApiClient,
    private val onNeedLogin: () -> Unit,
    private val parsed: MutableState<IntakeDraft?>,
    private val title: MutableState<String>,
    private val city: MutableState<String>,
    private val location: MutableState<String>,
    private val description: MutableState<String>,
    private val category: MutableState<String>,
    private val people: MutableState<String>,
    private val date: MutableState<String>,
    private val time: MutableState<String>,
    private val editing: MutableState<Boolean>,
    private val tipOk: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The argument order must match parseSentence's parameters. Many of them share the type
     * MutableState<String>, so swapping two would still compile.
     */
    override fun invoke() {
        parseSentence(
            scope,
            sentence,
            parsing,
            tip,
            api,
            onNeedLogin,
            parsed,
            title,
            city,
            location,
            description,
            category,
            people,
            date,
            time,
            editing,
            tipOk,
        )
    }
}
