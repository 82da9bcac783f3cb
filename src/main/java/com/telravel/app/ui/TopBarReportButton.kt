/*
 * Shows a report button in a top-bar row for posts by other users. Its click sets the shared
 * showReport flag through ShowReportAction.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telravel.app.data.Post
import com.telravel.app.data.Session

internal class TopBarReportButton(
    private val author: Post?,
    private val session: Session,
    private val showReport: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // 只对他人发布的帖子显示举报入口
        if (author != null && author.authorUserId > 0L && author.authorUserId != session.userId) {
            // Remembered so that recomposition reuses one click action.
            val it = remember { ShowReportAction(showReport) }
            TextButton(onClick = it) {
                Text("举报")
            }
        }
    }
}
