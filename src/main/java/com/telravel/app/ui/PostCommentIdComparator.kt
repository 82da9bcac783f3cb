/*
 * Orders post comments by ascending id, using the ids' natural comparison.
 */
package com.telravel.app.ui

import com.telravel.app.data.PostComment

class PostCommentIdComparator : Comparator<PostComment> {
    override fun compare(a: PostComment, b: PostComment): Int = a.id.compareTo(b.id)
}
