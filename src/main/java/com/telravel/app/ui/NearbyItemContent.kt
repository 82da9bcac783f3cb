/*
 * Draws the row at index i of a lazy list of nearby users. It builds ask and report callbacks that
 * capture that user along with the shared gate and report states, then passes them to NearbyRow.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telravel.app.data.ContactGateStatus
import com.telravel.app.data.NearbyUser

internal class NearbyItemContent(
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
        // i must be a valid index into items, or the lookup throws.
        val u = items[i]
        // Keying remember on u keeps the same lambda across recompositions until this index holds
        // a different user, so NearbyRow gets stable callbacks.
        val onAsk: () -> Unit = remember(u) {
            { askGate(gateRow, gateStatus, gateErr, gateUnlockErr, gateUnlocking, u) }
        }
        val onReport: () -> Unit = remember(u) {
            { reportTarget.value = u }
        }
        NearbyRow(u, onAsk, onReport)
    }
}
