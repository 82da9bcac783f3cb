/*
 * Shows the comment-loading error as a full-width, error-coloured line of small text. The message
 * comes from the shared commentError state. A tap goes to a ReloadIncrementAction built around the shared
 * reload counter.
 */
package com.telravel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 评论加载出错时的提示行，点击后触发重新加载。 */
internal class CommentErrorHint(
    private val commentError: MutableState<String>,
    private val reload: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // remember keeps one ReloadIncrementAction per composition position, so recomposing reuses the same
        // handler instead of building a new one.
        Text(
            text = "${commentError.value}（点这里重试）",
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember { ReloadIncrementAction(reload) })
                .padding(vertical = 12.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
