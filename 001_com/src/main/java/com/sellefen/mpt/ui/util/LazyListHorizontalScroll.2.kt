/*
 * Lets a list and its items share one horizontal scroll held in a remembered
 * LazyListHorizontalScroll. The list container reports its width and sends horizontal drags to the
 * object's scrollableState. Each item reports its natural width and is drawn shifted by the
 * object's offset. The same instance must be passed to both modifiers.
 */
package com.sellefen.mpt.ui.util

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged

@Composable
fun rememberLazyListHorizontalScroll(): LazyListHorizontalScroll {
  return remember {
    LazyListHorizontalScroll()
  }
}

fun Modifier.lazyListHorizontalScroll(
  scroll: LazyListHorizontalScroll
): Modifier {
  return this
    .onSizeChanged { size -> scroll.reportViewportWidth(size.width) }
    .scrollable(
      state = scroll.scrollableState,
      orientation = Orientation.Horizontal,
      reverseDirection = true,
    )
}

fun Modifier.lazyItemHorizontalScroll(scroll: LazyListHorizontalScroll?): Modifier {
  // With no scroll object, the item is laid out normally and never shifted.
  if (scroll == null) return this

  return this.layout { measurable, constraints ->
    val placeable = measurable.measure(
      constraints.copy(
        minWidth = 0, maxWidth = Int.MAX_VALUE,
      )
    )

    scroll.reportItemWidth(placeable.width)

    // With a bounded width, the item claims only maxWidth, so any wider content spills past its
    // bounds.
    val layoutWidth = if (constraints.hasBoundedWidth) {
      constraints.maxWidth
    } else {
      placeable.width
    }

    val layoutHeight = placeable.height

    layout(layoutWidth, layoutHeight) {
      // A negative x moves the content left by the current scroll offset.
      placeable.place(
        x = -scroll.offset,
        y = 0,
      )
    }
  }
}
