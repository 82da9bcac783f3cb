/*
 * Callback for an id and a name that does nothing when invoked.
 */
package com.telravel.app.ui

internal object GatheringDetailScreenNoOp : (Long, String) -> Unit {
    override fun invoke(id: Long, name: String) {}
}
