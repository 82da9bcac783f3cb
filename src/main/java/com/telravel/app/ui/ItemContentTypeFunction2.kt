/*
 * Maps index i to the content type of items[i]; an invalid index throws.
 */
package com.telravel.app.ui

internal class ItemContentTypeFunction2<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
