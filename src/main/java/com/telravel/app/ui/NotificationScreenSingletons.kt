/*
 * Keeps the notification screen's back and mark-all-read icons as shared composable values, so the
 * same instances are passed on every recomposition.
 */
package com.telravel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object NotificationScreenSingletons {
    internal val backIcon: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

    internal val markAllReadIcon: @Composable (() -> Unit) = { Icon(Icons.Filled.DoneAll, contentDescription = "全部标为已读") }
}
