/*
 * States of the nearby-posts section, loaded after the nearby users; only Loaded carries posts and
 * only Failed carries a message.
 */
package com.telravel.app.ui

import com.telravel.app.data.NearbyPost

/** 附近动态：空闲 / 加载中 / 列表 / 错。 */
internal sealed interface NearbyPostState {
    data object Idle : NearbyPostState
    data object Loading : NearbyPostState
    data class Loaded(val list: List<NearbyPost>) : NearbyPostState
    data class Failed(val msg: String) : NearbyPostState
}
