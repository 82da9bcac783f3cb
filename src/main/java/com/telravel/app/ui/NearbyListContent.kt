/*
 * Fills a lazy list with nearby users: near rows first, then far rows with a header built from the
 * near group, then a cap notice once the loaded list reaches 50. Every row gets the same gate and
 * report state holders, so all rows write into one shared dialog state.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.telravel.app.data.ContactGateStatus
import com.telravel.app.data.NearbyUser

/**
 * The list block: the near group, a distance divider, then the far items,
 * then the cap row once the loaded list holds 50 entries.
 */
internal class NearbyListContent(
    private val near: List<NearbyUser>,
    private val far: List<NearbyUser>,
    private val state: NearbyState,
    private val gateRow: MutableState<NearbyUser?>,
    private val gateStatus: MutableState<ContactGateStatus?>,
    private val gateErr: MutableState<String?>,
    private val gateUnlockErr: MutableState<String?>,
    private val gateUnlocking: MutableState<Boolean>,
    private val reportTarget: MutableState<NearbyUser?>,
) : (LazyListScope) -> Unit {

    /**
     * Call only while state is Loaded: the cap check casts without testing and throws otherwise,
     * even with both lists empty.
     */
    override fun invoke(scope: LazyListScope) {
        val nearRow = NearbyItemContent(near, gateRow, gateStatus, gateErr, gateUnlockErr, gateUnlocking, reportTarget)
        scope.items(near.size, key = { NearbyUserKey()(near[it]) }) { i -> nearRow(this, i) }

        // 距离分隔 + 远处分组
        if (far.isNotEmpty()) {
            // The header shows only when both groups are non-empty; with no near users, far rows
            // start the list.
            if (near.isNotEmpty()) {
                scope.item {
                    NearbyCountLabel(near)
                }
            }
            // Far keys carry their own prefix, so a user in both groups cannot clash with its near key.
            val farRow = NearbyFarItemContent(far, gateRow, gateStatus, gateErr, gateUnlockErr, gateUnlocking, reportTarget)
            scope.items(far.size, key = { far[it].nearbyFarKey() }) { i -> farRow(this, i) }
        }

        // 满 50 条时展示上限提示
        if ((state as NearbyState.Loaded).list.size >= 50) {
            scope.item(content = NearbyScreenSingletons.capNotice)
        }
    }
}
