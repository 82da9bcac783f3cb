/*
 * Turns a per-item content-type function into an index-based one over items.
 */
package com.telravel.app.ui

internal class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
