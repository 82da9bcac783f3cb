/*
 * Turns a per-post content-type function into an index-based one; the index must lie within items.
 */
package com.telravel.app.ui

import com.telravel.app.data.NearbyPost

internal class NearbyPostItemContentType(private val contentType: (NearbyPost) -> Any?, private val items: List<NearbyPost>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
