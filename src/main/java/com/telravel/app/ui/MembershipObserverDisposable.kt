/*
 * Ties a lifecycle owner to the observer registered on it, so that disposing the effect undoes
 * that registration.
 */
package com.telravel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Detaches the lifecycle observer when the effect leaves the composition.
 */
internal class MembershipObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the same instance that was added stops its callbacks once the composable
        // leaves.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
