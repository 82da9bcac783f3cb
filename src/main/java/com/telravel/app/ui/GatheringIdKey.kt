/*
 * Uses the gathering id as the list key, so ids must be unique per list.
 */
package com.telravel.app.ui

import com.telravel.app.data.Gathering

/** 活动→列表 key（g.id） */
internal object GatheringIdKey : (Gathering) -> Any {
    override fun invoke(g: Gathering): Any = g.id
}
