/*
 * Maps a list index to that item's key by calling key.
 */
package com.telravel.app.ui

internal class ItemKeyFunction2<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
