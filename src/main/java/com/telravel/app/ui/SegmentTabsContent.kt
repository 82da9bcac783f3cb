/*
 * Two composable tabs that switch between the started and joined gathering lists, each labelled
 * with its list's size when that list is non-empty.
 */
package com.telravel.app.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telravel.app.data.Gathering

internal class SegmentTabsContent(
  private val segState: MutableState<Int>,
  private val onSegChange: (Int) -> Unit,
  private val mineState: MutableState<List<Gathering>>,
  private val joinedState: MutableState<List<Gathering>>,
) {
  @Composable
  operator fun invoke() {
    // Writes the shared segment state before calling the callback, so the callback already sees 0;
    // any value other than 0 or 1 selects neither tab.
    Tab(selected = segState.value == 0, onClick = {
      segState.value = 0
      onSegChange(0)
    }, text = {
      Text(text = if (!mineState.value.isEmpty()) "我发起的 " + mineState.value.size else "我发起的")
    })
    // For a joined list of 3, the label is the base text, a space, then 3.
    Tab(selected = segState.value == 1, onClick = {
      segState.value = 1
      onSegChange(1)
    }, text = {
      Text(text = if (!joinedState.value.isEmpty()) "我报名的 " + joinedState.value.size else "我报名的")
    })
  }
}
