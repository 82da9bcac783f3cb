/*
 * Runs the current refresh action, then clears the refreshing flag and animates the pull offset
 * back to zero over 220 ms.
 */
package com.telravel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun finishPullRefresh(
    currentRefresh: State<suspend () -> Unit>,
    refreshing: MutableState<Boolean>,
    offsetY: Animatable<Float, AnimationVector1D>,
) {
    // The finally block resets both values even when the refresh throws.
    try {
        currentRefresh.value.invoke()
    } finally {
        refreshing.value = false
        offsetY.animateTo(0f, tween(220))
    }
}
