/*
 * Top-bar action that shows a report text button only for a gathering with a real host other than
 * the signed-in user; tapping it sets showReport to true.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telravel.app.data.Gathering
import com.telravel.app.data.Session

@Composable
internal fun RowScope.TopBarActions(
    host: Gathering?,
    session: Session,
    showReport: MutableState<Boolean>
) {
    // A null gathering hides the button, as does a hostUserId of zero or less (for example 0) or
    // the user's own gathering.
    if (host != null && host.hostUserId > 0 && host.hostUserId != session.userId) {
        // remember keeps one lambda instance across recompositions; it writes to the caller's
        // showReport state object.
        TextButton(onClick = remember { { showReport.value = true } }) {
            Text("举报")
        }
    }
}
