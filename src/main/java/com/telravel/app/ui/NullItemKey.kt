/*
 * Returns null for every item, so no item gets its own key.
 */
package com.telravel.app.ui

object NullItemKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
