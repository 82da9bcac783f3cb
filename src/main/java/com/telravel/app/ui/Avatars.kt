/*
 * Draws a round avatar: JbAvatar loads the image at a URL with Coil, cropped to a circle, and
 * falls back to JbInitial, a tinted circle showing the name's first character. The fallback shows
 * while loading, on error, and when the URL is blank or has failed before. A process-wide
 * synchronized set records failed URLs so later compositions skip the request.
 */
package com.telravel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import java.util.Collections
import java.util.HashSet

// Avatar URLs that failed to load; these are shown as initials from then on.
private val failedAvatarUrls: MutableSet<String> = Collections.synchronizedSet(HashSet())

@Composable
fun JbAvatar(name: String, url: String, size: Dp, modifier: Modifier = Modifier) {
    // The literal text "null" counts as empty, so it takes the initials path instead of being
    // requested.
    val normalizedUrl = url.trim().let { if (it == "null") "" else it }
    if (normalizedUrl.isBlank() || failedAvatarUrls.contains(normalizedUrl)) {
        JbInitial(name = name, size = size, modifier = modifier)
        return
    }
    // Decoding at display size in pixels keeps memory small; 40.dp at density 2.5 gives a 100×100
    // px request.
    val imageSizePx = with(LocalDensity.current) { size.roundToPx() }
    val context = LocalContext.current
    val request = ImageRequest.Builder(context)
        .data(normalizedUrl)
        .size(imageSizePx, imageSizePx)
        .crossfade(150)
        .build()
    SubcomposeAsyncImage(
        model = request,
        contentDescription = name,
        modifier = modifier.size(size).clip(CircleShape),
        loading = { JbInitial(name = name, size = size) },
        error = {
            failedAvatarUrls.add(normalizedUrl)
            JbInitial(name = name, size = size)
        },
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun JbInitial(name: String, size: Dp, modifier: Modifier = Modifier) {
    val initial = name.trim().take(1).ifBlank { "友" }
    // Text is 42% of the diameter, so a 40.dp circle uses 16.8.sp.
    val fontSize = (size.value * 0.42f).sp
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initial,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = fontSize,
            maxLines = 1,
        )
    }
}
