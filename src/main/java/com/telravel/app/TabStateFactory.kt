/*
 * Singleton factory: every invoke returns a new MutableState starting at tab 0, not a shared one.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** tab 初始 = 0 */
object TabStateFactory : () -> MutableState<Int> {

    override fun invoke(): MutableState<Int> = mutableStateOf(0)
}
