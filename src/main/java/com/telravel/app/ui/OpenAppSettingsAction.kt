/*
 * Opens this app's entry in the system application settings.
 */
package com.telravel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.RowScope

internal class OpenAppSettingsAction(
    private val voiceContext: Context,
    private val row: RowScope,
) : () -> Unit {
    override fun invoke() {
        // The package: URI selects this app's page. FLAG_ACTIVITY_NEW_TASK allows starting it from
        // a non-Activity context.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${voiceContext.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the start fails, the error is swallowed and the click does nothing.
        runCatching {
            voiceContext.startActivity(intent)
        }
    }
}
