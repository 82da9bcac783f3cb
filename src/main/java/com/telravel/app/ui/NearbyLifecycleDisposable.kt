/*
 * Returned from a DisposableEffect so that leaving composition removes the lifecycle observer; a
 * null owner makes dispose do nothing.
 */
package com.telravel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * onDispose 里摘掉 lifecycle observer。
 */
class NearbyLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner?.lifecycle?.removeObserver(observer)
    }
}
