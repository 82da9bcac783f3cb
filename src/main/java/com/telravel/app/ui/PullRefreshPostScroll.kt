/*
 * Jumps the pull offset to the given value without animating.
 */
package com.telravel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapOffsetAfterScroll(offsetY: Animatable<Float, AnimationVector1D>, next: Float) {
    offsetY.snapTo(next)
}
