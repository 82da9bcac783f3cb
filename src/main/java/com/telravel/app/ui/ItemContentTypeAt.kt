package com.telravel.app.ui

import com.telravel.app.data.PostComment

/** 按下标取数据行，供 LazyListScope.items 的 (index)->contentType。 */
class ItemContentTypeAt(
    private val contentType: (PostComment) -> Any?,
    private val items: List<PostComment>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
