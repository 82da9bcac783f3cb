/*
 * Screen states for the nearby list; only Loaded carries users and an ageMs, and only Failed
 * carries a message.
 */
package com.telravel.app.ui

import com.telravel.app.data.NearbyUser

/** 屏幕状态：空闲 / 权限 / 定位中 / 加载中 / 列表 / 错。 */
internal sealed interface NearbyState {
    data object Idle : NearbyState
    data object NeedPermission : NearbyState
    data object Locating : NearbyState
    data object Loading : NearbyState
    data class Loaded(val list: List<NearbyUser>, val ageMs: Long) : NearbyState
    data class Failed(val msg: String) : NearbyState
}
