/*
 * Turns off the tab's automatic scrolling whenever true arrives; false changes nothing.
 */
package com.sellefen.mpt.ui.tab

import kotlinx.coroutines.flow.FlowCollector

class AutoScrollCollector(private val tab: TestSetRunTab) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            tab.automaticScroll = false
        }
    }
}
