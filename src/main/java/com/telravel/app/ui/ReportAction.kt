/*
 * Sets reportTarget to the captured user when invoked, replacing any previous target.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.NearbyUser

internal class ReportAction(private val u: NearbyUser, private val reportTarget: MutableState<NearbyUser?>) : () -> Unit {
    override fun invoke() {
        reportTarget.value = u
    }
}
