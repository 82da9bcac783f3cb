package com.telravel.app.data

/**
 * 刷新的结果。
 */
enum class RefreshResult { OK, INVALID, DISABLED, FAILED }
