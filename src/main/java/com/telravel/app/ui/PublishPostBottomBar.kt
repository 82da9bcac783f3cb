/*
 * Draws the bottom bar of the post-publishing screen and starts publishing from it. Every field is
 * state or a callback that the screen also holds. The bar only reads tip, progress, picked,
 * content and sending to decide what to show. It passes all of them, with session, api, scope and
 * ctx, to publish, which does the work.
 */
package com.telravel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telravel.app.data.ApiClient
import com.telravel.app.data.Session
import kotlinx.coroutines.CoroutineScope

/** Bottom area: error tip, then a row with upload progress or image count and the publish button. */
internal class PublishPostBottomBar(
    private val tip: MutableState<String>,
    private val maxImages: Int,
    private val progress: MutableState<String>,
    private val picked: MutableState<List<Uri>>,
    private val session: Session,
    private val onNeedLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val content: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val api: ApiClient,
    private val onPublished: () -> Unit,
    private val ctx: Context,
    private val dirty: MutableState<Boolean>,
) {
    /**
     * Recomposes whenever tip, progress, picked, content or sending changes, because each is read
     * here through its value.
     */
    @Composable
    operator fun invoke() {
        // imePadding lifts the whole bar above the on-screen keyboard while the content field is
        // being typed in.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank or whitespace-only tip adds no row at all, so the bar keeps its height when
            // there is no error.
            if (tip.value.isNotBlank()) {
                Text(
                    tip.value,
                    Modifier.padding(bottom = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Upload progress takes the place of the image count: a non-blank progress text
                // shows the spinner, and blank text brings the count back.
                if (progress.value.isNotBlank()) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    // weight(1f) lets the text take all free width, which pushes the publish
                    // button to the row's right end.
                    Text(
                        progress.value,
                        Modifier
                            .padding(start = 8.dp)
                            .weight(1f),
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // With three picked images and maxImages of 9, this reads "3/9 张图"; the count
                    // is not capped here.
                    Text(
                        "${picked.value.size}/${maxImages} 张图",
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The button is the bar's only way into publish. It stays disabled while sending,
                // and also while the content is blank, even if images are picked.
                Button(
                    onClick = { publish(session, onNeedLogin, scope, content, tip, sending, api, onPublished, picked, ctx, progress, dirty) },
                    enabled = !sending.value && content.value.isNotBlank(),
                ) { Text(if (sending.value) "发布中…" else "发布") }
            }
        }
    }
}
