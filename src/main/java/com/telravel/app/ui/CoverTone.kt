package com.telravel.app.ui

import androidx.compose.ui.graphics.Color

/** 封面的三档色调：底色、中间色、深色。 */
internal data class CoverTone(val base: Color, val mid: Color, val deep: Color)
