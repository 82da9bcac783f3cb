/*
 * A callback that first hides the shared delete-info flag and then passes a fixed contact URL to
 * openUrl with the stored Context.
 */
package com.telravel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class MeScreenContactAction(
    private val showDeleteInfo: MutableState<Boolean>,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        showDeleteInfo.value = false
        openUrl(ctx, "https://www.travelapp.example/contact")
    }
}
