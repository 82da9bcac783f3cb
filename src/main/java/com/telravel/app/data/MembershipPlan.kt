package com.telravel.app.data

/** 会员套餐 */
data class MembershipPlan(
    val code: String,
    val name: String,
    val priceYuan: String,
    val periodDays: Int,
    val autoRenew: Boolean,
    val benefits: List<String>,
    val recommended: Boolean,
)
