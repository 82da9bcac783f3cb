/*
 * Always yields null for any item it receives, including null.
 */
package com.telravel.app.ui

// Default content type for list items: none.
internal object NullKeySelector : (Any?) -> Void? {
  override fun invoke(item: Any?): Void? {
    return null
  }
}
