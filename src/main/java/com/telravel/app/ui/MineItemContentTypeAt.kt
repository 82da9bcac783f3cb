/*
 * Maps a list index to the content type the given function assigns that gathering.
 */
package com.telravel.app.ui

import com.telravel.app.data.Gathering

/** 「我发起的」列表 items(..., contentType = ...) 的 index→content type */
class MineItemContentTypeAt(private val contentType: (Gathering) -> Any?, private val items: List<Gathering>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
