package com.telravel.app.data

/** 当前登录用户的资料（/auth/me）。 */
data class MeProfile(
    val id: Long,
    val mobile: String,
    val nickname: String,
    val avatar: String,
    val gender: Int,
    val bio: String,
)
