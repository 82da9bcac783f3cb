/*
 * Returns null for any item, so no content type is assigned.
 */
package com.telravel.app.ui

private class NoItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
