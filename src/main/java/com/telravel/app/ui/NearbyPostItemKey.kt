/*
 * Turns a per-post key function into an index-based one by reading items at the given index.
 */
package com.telravel.app.ui

import com.telravel.app.data.NearbyPost

internal class NearbyPostItemKey(private val key: (NearbyPost) -> Any, private val items: List<NearbyPost>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
