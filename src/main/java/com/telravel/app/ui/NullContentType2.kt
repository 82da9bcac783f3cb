/*
 * Ignores its item and always yields null as the content type.
 */
package com.telravel.app.ui

internal object NullContentType2 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
