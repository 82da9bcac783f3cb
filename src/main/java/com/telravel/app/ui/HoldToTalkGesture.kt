/*
 * Runs one press-to-release cycle of a hold-to-talk control inside a Compose pointer-input scope,
 * gating the start and reporting at release whether the hold ended cancelled.
 */
package com.telravel.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Press-and-slide-up cancellation for the hold-to-talk pointer loop. On press: ask
 * [onStart] whether a hold may begin; if denied, drain pointer input until up and never
 * invoke [onRelease]. [cancelPx] is a positive pixel distance — sliding the pointer up
 * more than that from the initial press point arms cancellation, and release reports it.
 * If the pressed pointer disappears from the event, the hold is reported as cancelled.
 */
internal suspend fun AwaitPointerEventScope.holdToTalkGesture(
    onStart: () -> Boolean,
    cancelPx: Float,
    onRelease: (cancelled: Boolean) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    if (!onStart()) {
        // A denied start still waits for the up event, so the rest of this press is absorbed
        // before returning.
        waitForUpOrCancellation()
        return
    }
    var cancelled = false
    while (true) {
        val pointer = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
            ?: run {
                onRelease(true)
                return
            }
        // Once set, cancelled stays true even if the pointer slides back down. Example: press at
        // y=500 with cancelPx=100; pointer at y=390 gives 110, arming cancel.
        if (down.position.y - pointer.position.y > cancelPx) cancelled = true
        if (!pointer.pressed) break
        pointer.consume()
    }
    onRelease(cancelled)
}
