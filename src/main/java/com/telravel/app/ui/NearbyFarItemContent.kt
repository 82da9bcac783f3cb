/*
 * Draws row i of a nearby-user list. It builds its callbacks as GateAskAction and ReportAction
 * objects rather than lambdas, each holding the user and the shared states, and passes them to
 * NearbyRow.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telravel.app.data.ContactGateStatus
import com.telravel.app.data.NearbyUser

internal class NearbyFarItemContent(
    private val items: List<NearbyUser>,
    private val gateRow: MutableState<NearbyUser?>,
    private val gateStatus: MutableState<ContactGateStatus?>,
    private val gateErr: MutableState<String?>,
    private val gateUnlockErr: MutableState<String?>,
    private val gateUnlocking: MutableState<Boolean>,
    private val reportTarget: MutableState<NearbyUser?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val u = items[i]
        // Keyed on u, so a new GateAskAction is built only when the user at this index changes.
        val onAsk: () -> Unit = remember(u) {
            GateAskAction(u, gateRow, gateStatus, gateErr, gateUnlockErr, gateUnlocking)
        }
        val onReport: () -> Unit = remember(u) { ReportAction(u, reportTarget) }
        NearbyRow(u, onAsk, onReport)
    }
}
