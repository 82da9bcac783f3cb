/*
 * Calls the Context extension openAppSettings on the held ctx when invoked.
 */
package com.telravel.app.ui

import android.content.Context

internal class OpenSettingsAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        ctx.openAppSettings()
    }
}
