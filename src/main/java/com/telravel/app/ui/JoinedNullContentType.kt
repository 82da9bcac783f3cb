/*
 * Returns null for any item, so all rows share one content type.
 */
package com.telravel.app.ui

/** 「已参与」列表 items 的默认 content type（恒为 null） */
object JoinedNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
