package com.telravel.app

import com.telravel.app.data.ChatTarget

/** 导航位置快照：tab + 打开的活动/贴/聊天 */
data class NavPos(
    val tab: Int,
    val gathering: Long?,
    val post: Long?,
    val chat: ChatTarget?,
)
