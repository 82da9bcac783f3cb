/*
 * Maps a NearbyPost to its post id, usable as a list item key.
 */
package com.telravel.app.ui

import com.telravel.app.data.NearbyPost

internal class NearbyPostKey : (NearbyPost) -> Any {
    override fun invoke(it: NearbyPost): Any {
        return it.post.id
    }
}
