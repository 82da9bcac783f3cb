/*
 * Does nothing; stands in as the edit action for joined rows.
 */
package com.telravel.app.ui

/** 「已参与」列表的 onEdit：空操作 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
