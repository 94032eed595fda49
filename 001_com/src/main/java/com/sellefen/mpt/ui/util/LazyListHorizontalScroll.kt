/*
 * Holds a horizontal scroll position shared by a lazy list's rows and a scrollbar. Content width
 * is the widest item reported, the offset is clamped to the gap between content and viewport, and
 * drags go through the scrollable state.
 */
package com.sellefen.mpt.ui.util

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

@Stable
class LazyListHorizontalScroll : ScrollbarAdapter {
   var contentWidth by mutableIntStateOf(0)
      private set

   var viewportWidth by mutableIntStateOf(0)
      private set

   private var rawOffset by mutableIntStateOf(0)
   val maxOffset get() = max(0, contentWidth - viewportWidth)
   val offset get() = rawOffset.coerceIn(0..maxOffset)

   val scrollableState = ScrollableState { delta ->
      val currentOffset = offset + accumulator
      // The fractional remainder carries into the next delta: offset 10, remainder 0.4 and delta
      // 0.3 give 10.7, stored as 11 with remainder -0.3. A clamped delta reports only the part
      // used.
      val desiredOffset = (currentOffset + delta).coerceIn(0f, maxOffset.toFloat())
      val rounded = desiredOffset.roundToInt()
      accumulator = desiredOffset - rounded
      rawOffset = rounded
      desiredOffset - currentOffset
   }

   fun reset() {
      contentWidth = 0
      accumulator = 0f
      rawOffset = 0
   }

   private var accumulator = 0f

   internal fun reportViewportWidth(width: Int) {
      if (Snapshot.withoutReadObservation { viewportWidth != width })
         viewportWidth = width
   }

   internal fun reportItemWidth(width: Int) {
      // Width only grows until reset; the read skips observation, so reporting does not subscribe
      // to the state it writes.
      if (width > Snapshot.withoutReadObservation { contentWidth })
         contentWidth = width
   }

   override val scrollOffset: Double get() = offset.toDouble()

   override val contentSize: Double get() = max(contentWidth, viewportWidth).toDouble()

   override val viewportSize: Double get() = viewportWidth.toDouble()

   override suspend fun scrollTo(scrollOffset: Double) {
      scrollableState.scrollBy((scrollOffset - offset).toFloat())
   }
}
