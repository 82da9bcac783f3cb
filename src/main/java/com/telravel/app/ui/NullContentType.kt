/*
 * Content-type function that ignores its item and always returns null.
 */
package com.telravel.app.ui

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
