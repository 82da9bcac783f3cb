/*
 * Draws a refresh icon button in a row slot whose click runs a RefreshAction over the shared
 * manualRefresh and tick states.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 定位中 / 列表加载中禁刷 */
internal class RefreshIconButton(private val manualRefresh: MutableState<Boolean>, private val tick: MutableState<Int>, private val state: MutableState<NearbyState>, private val postState: MutableState<NearbyPostState>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // remember builds the RefreshAction once and reuses it on recomposition; since it holds
        // the MutableState objects themselves, its writes always act on their current values.
        val refresh = remember {
            RefreshAction(
                manualRefresh = manualRefresh,
                tick = tick
            )
        }

        // Enabled only when state is neither Locating nor Loading and postState is not Loading;
        // any one of these disables it.
        IconButton(
            onClick = refresh,
            enabled = !(state.value is NearbyState.Locating) && !(state.value is NearbyState.Loading) && !(postState.value is NearbyPostState.Loading),
            content = NearbyScreenSingletons.refreshIcon
        )
    }
}
