/*
 * Bundles one user with five shared gate state holders into a no-argument function, so that each
 * call passes them all to askGate in a fixed order.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ContactGateStatus
import com.telravel.app.data.NearbyUser

internal class GateAskAction(
    private val u: NearbyUser,
    private val gateRow: MutableState<NearbyUser?>,
    private val gateStatus: MutableState<ContactGateStatus?>,
    private val gateErr: MutableState<String?>,
    private val gateUnlockErr: MutableState<String?>,
    private val gateUnlocking: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The user is passed last here, though it is the first constructor parameter.
        askGate(gateRow, gateStatus, gateErr, gateUnlockErr, gateUnlocking, u)
    }
}
