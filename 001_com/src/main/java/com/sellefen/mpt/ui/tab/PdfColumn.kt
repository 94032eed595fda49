/*
 * Shows the pages of a `PdfState` in a lazy vertical list, each rendered off the main thread once
 * its item is composed. A spinner stands in until the page's painter arrives.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The pages of [state] one under the other, each rendered in the background for the screen
 * density when it comes into view.
 */
@Composable
fun PdfColumn(state: PdfState, verticalState: LazyListState, modifier: Modifier = Modifier) {
    // The scale factor from dp to pixels. It is passed to `renderPage` and is also a key of
    // `produceState`, so a change of density renders every visible page again.
    val density = LocalDensity.current.density
    LazyColumn(
        modifier,
        verticalState,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only items in or near view are composed, so only they start rendering. An item that
        // leaves composition cancels its rendering, and it starts again from null when it comes
        // back.
        items(state.pageCount) { index ->
            val page by produceState<Painter?>(null, state, index, density) {
                // Rendering on `Dispatchers.IO` keeps the composition thread free; the painter
                // replaces null when it is done.
                value = withContext(Dispatchers.IO) { state.renderPage(index, density) }
            }
            Box(Modifier.padding(4.dp), contentAlignment = Alignment.Center) {
                // The description uses a page number that counts from 1: index 0 gives "Page 1".
                page?.let { Image(it, "Page ${index + 1}") }
                    ?: CircularProgressIndicator(Modifier.size(36.dp))
            }
        }
    }
}
