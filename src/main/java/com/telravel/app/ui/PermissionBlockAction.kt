/*
 * A shared no-op callback, used as the permission block's default action.
 */
package com.telravel.app.ui

/**
 * 位置权限块的默认回调，什么也不做。
 */
internal object PermissionBlockAction : () -> Unit {

    override fun invoke() {}
}
