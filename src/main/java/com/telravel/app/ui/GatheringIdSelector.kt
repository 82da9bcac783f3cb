/*
 * Returns a gathering's id as its key, so duplicate ids would give duplicate keys.
 */
package com.telravel.app.ui

import com.telravel.app.data.Gathering

// Stable key for each gathering in the list.
internal object GatheringIdSelector : (Gathering) -> Any? {
  override fun invoke(gathering: Gathering): Any? = gathering.id
}
