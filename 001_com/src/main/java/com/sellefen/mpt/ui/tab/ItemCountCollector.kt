package com.sellefen.mpt.ui.tab

import kotlinx.coroutines.flow.FlowCollector

// Follows the end of the list while new items are being added.
class ItemCountCollector(private val tab: TestSetRunTab) : FlowCollector<Int> {
    /**
     * Scrolls only when the count exceeds the last seen value, so shrinking never scrolls.
     */
    override suspend fun emit(value: Int) {
        when {
            value > 0 && tab.lastScrollTo < value -> {
                tab.verticalState.requestScrollToItem(value - 1, 1)
            }
        }
        tab.lastScrollTo = value
    }
}
