/*
 * Captures one NearbyUser together with the shared gate row, status, error, unlock-error and
 * unlocking states, so a no-argument callback can forward all of them to askGate, with the user
 * passed last.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ContactGateStatus
import com.telravel.app.data.NearbyUser

internal class GateAskAction(private val u: NearbyUser, private val gateRow: MutableState<NearbyUser?>, private val gateStatus: MutableState<ContactGateStatus?>, private val gateErr: MutableState<String?>, private val gateUnlockErr: MutableState<String?>, private val gateUnlocking: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        askGate(
            gateRow,
            gateStatus,
            gateErr,
            gateUnlockErr,
            gateUnlocking,
            u
        )
    }
}
