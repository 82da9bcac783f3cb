/*
 * Integer callback that ignores its argument and does nothing.
 */
package com.telravel.app.ui

internal object NoOpIntHandler : (Int) -> Unit {
  override fun invoke(segment: Int) {
  }
}
