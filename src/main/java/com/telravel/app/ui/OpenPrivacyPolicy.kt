/*
 * Click handler that passes ctx and a fixed privacy policy address to openUrl.
 */
package com.telravel.app.ui

import android.content.Context

internal class OpenPrivacyPolicy(
    private val ctx: Context,
) : Function0<Unit> {
    override fun invoke() {
        openUrl(ctx, "https://www.companion-app.example/privacy")
    }
}
