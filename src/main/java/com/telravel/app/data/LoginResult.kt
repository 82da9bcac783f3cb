/*
 * Ok copies nickname, mobile, id and avatar out of the server profile and keeps both tokens; Error
 * keeps only its message, leaving every inherited field empty or zero.
 */
package com.telravel.app.data

/**
 * 登录 / 注册的结果：票据与资料。Ok 由服务端资料构成，Error 只带给用户看的提示。
 */
open class LoginResult(
    val token: String,
    val nickname: String,
    val mobile: String,
    val userId: Long,
    val avatar: String,
    val refreshToken: String,
) {
    class Ok(val profile: MeProfile, token: String, refreshToken: String) :
        LoginResult(token, profile.nickname, profile.mobile, profile.id, profile.avatar, refreshToken)

    class Error(val message: String) : LoginResult("", "", "", 0L, "", "")
}
