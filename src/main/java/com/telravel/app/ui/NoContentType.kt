package com.telravel.app.ui

/** LazyListScope.items 的默认 contentType：恒为 null。 */
object NoContentType : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
