/*
 * A no-argument callback that sets the shared report target state to its user on each call.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.NearbyUser

internal class ReportAction(
    private val u: NearbyUser,
    private val reportTarget: MutableState<NearbyUser?>,
) : () -> Unit {
    override fun invoke() {
        reportTarget.value = u
    }
}
