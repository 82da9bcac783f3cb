/*
 * Labels the button as editing when the draft id is positive; a null or zero id labels it as
 * creating.
 */
package com.telravel.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun DraftButtonLabel(draftId: Long?) {
    Text(if (draftId != null && draftId > 0) "改这场局" else "开个局")
}
