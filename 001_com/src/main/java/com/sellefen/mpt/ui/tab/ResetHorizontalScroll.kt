/*
 * Hands the given horizontal scroll state to its own reset, nothing more.
 */
package com.sellefen.mpt.ui.tab

import com.sellefen.mpt.ui.util.LazyListHorizontalScroll

fun resetHorizontalScroll(horizontalScroll: LazyListHorizontalScroll) {
    horizontalScroll.reset()
}
