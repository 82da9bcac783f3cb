/*
 * Click handler that passes ctx and a fixed terms page address to openUrl.
 */
package com.telravel.app.ui

import android.content.Context

internal class OpenTerms(
    private val ctx: Context,
) : Function0<Unit> {
    override fun invoke() {
        openUrl(ctx, "https://www.companion-app.example/terms")
    }
}
