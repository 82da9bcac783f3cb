/*
 * Does nothing; stands in as the publish action for joined rows.
 */
package com.telravel.app.ui

/** 「已参与」列表的 onPublish：空操作 */
internal object NoOpSecondAction : () -> Unit {
    override fun invoke() {}
}
