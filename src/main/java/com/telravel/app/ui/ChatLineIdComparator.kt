/*
 * Orders chat lines by ascending id, comparing them with compareValues.
 */
package com.telravel.app.ui

import com.telravel.app.data.ChatLine

class ChatLineIdComparator : Comparator<ChatLine> {
    override fun compare(o1: ChatLine, o2: ChatLine): Int = compareValues(o1.id, o2.id)
}
