/*
 * Sets the shared showReport flag to true each time it is invoked.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class ShowReportAction(
    private val showReport: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        showReport.value = true
    }
}
