/*
 * Maps a list index to the key of the gathering at that index.
 */
package com.telravel.app.ui

import com.telravel.app.data.Gathering

/** 「我发起的」列表 items(..., key = ...) 的 index→key */
class MineItemKeyAt(private val key: (Gathering) -> Any, private val items: List<Gathering>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
