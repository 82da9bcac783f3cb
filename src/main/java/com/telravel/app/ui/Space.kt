/*
 * Fixed dp spacing steps, from 4 dp up to 24 dp.
 */
package com.telravel.app.ui

import androidx.compose.ui.unit.dp

/** Spacing scale, smallest to largest. */
object Space {
    val xs = 4.dp
    val s = 8.dp
    val m = 12.dp
    val l = 18.dp
    val xl = 24.dp
}
