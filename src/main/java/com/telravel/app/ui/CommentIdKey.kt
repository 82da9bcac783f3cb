package com.telravel.app.ui

import com.telravel.app.data.PostComment

/** 列表项的 key：评论 id。 */
internal object CommentIdKey : (PostComment) -> Any { override fun invoke(it: PostComment): Any = it.id }
