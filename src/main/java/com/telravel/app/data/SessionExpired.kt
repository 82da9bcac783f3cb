package com.telravel.app.data

/**
 * 登录态已失效，需要重新登录。
 */
class SessionExpired : Exception("登录已过期，请重新登录")
