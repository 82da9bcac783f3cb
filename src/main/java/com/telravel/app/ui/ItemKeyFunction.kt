/*
 * Turns a per-item key function into an index lookup over items; an out-of-range index throws.
 */
package com.telravel.app.ui

internal class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
