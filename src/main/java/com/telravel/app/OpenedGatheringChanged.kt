/*
 * Callback taking a gathering id and storing it in openedGathering; it never writes null there.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState

/** 打开活动详情页：记下活动 id */
class OpenedGatheringChanged(private val openedGathering: MutableState<Long?>) : (Long) -> Unit {

    override fun invoke(gatheringId: Long) {
        openedGathering.value = gatheringId
    }
}
