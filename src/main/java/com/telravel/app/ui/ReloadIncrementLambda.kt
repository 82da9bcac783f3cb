/*
 * A zero-argument callback that increments the shared reload counter, so code watching that value
 * sees the change.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Lambda

internal class ReloadIncrementLambda(
    private val reloadState: MutableState<Int>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        reloadState.value++
    }
}
