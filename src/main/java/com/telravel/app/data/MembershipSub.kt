package com.telravel.app.data

/** 我的订阅状态 */
data class MembershipSub(
    val active: Boolean,
    val planCode: String,
    val status: String,
    val autoRenew: Boolean,
    val currentPeriodEnd: String,
    val remainDays: Int,
    val expiringSoon: Boolean,
)
