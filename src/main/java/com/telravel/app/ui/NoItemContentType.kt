/*
 * Returns null for any item, so no content type is assigned.
 */
package com.telravel.app.ui

private class NoItemContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
