/*
 * Adds the scroll's vertical delta to the pull offset, floored at zero: offset 30 with delta -50
 * snaps to 0.
 */
package com.telravel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

internal suspend fun snapOffsetBeforeScroll(offsetY: Animatable<Float, AnimationVector1D>, available: Offset) {
    offsetY.snapTo((offsetY.value + available.y).coerceAtLeast(0f))
}
