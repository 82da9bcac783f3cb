package com.telravel.app.data

/** 联系方式门禁状态。 */
data class ContactGateStatus(
    val targetUserId: Long,
    val isVip: Boolean,
    val vipExpireAt: String,
    val canInitiateChat: Boolean,
    val initiationReason: String,
    val contactUnlocked: Boolean,
    val canViewContact: Boolean,
    val quotaBalance: Int,
    val unlockCost: Int,
    val shareRewardQuota: Int,
    val shareDailyCap: Int
) {
    /** 配额是否足以解锁。 */
    val affordable: Boolean get() = quotaBalance >= unlockCost
}
