/*
 * Stores each emitted range of visible lines into the CodeState, replacing the previous range.
 */
package com.sellefen.mpt.ui.model.code

import kotlinx.coroutines.flow.FlowCollector
import kotlin.ranges.IntRange

internal class VisibleLinesCollector(private val state: CodeState) : FlowCollector<IntRange> {
    override suspend fun emit(value: IntRange) {
        state.visibleLines = value
    }
}
