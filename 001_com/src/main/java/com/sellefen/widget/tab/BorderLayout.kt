package com.sellefen.widget.tab

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.sellefen.widget.App
import com.sellefen.widget.split.SplitLayout
import com.sellefen.widget.split.SplitLayoutState

/**
 * [west] tabs, [center] and [east] tabs side by side, the sides taking [westRatio] and
 * [eastRatio] of the width; a side without visible tabs is left out. Borders can be dragged.
 */
@Composable
fun <A : App> BorderLayout(
    app: A,
    modifier: Modifier,
    west: MutableTabs<A>,
    westRatio: Float,
    east: MutableTabs<A>,
    eastRatio: Float,
    center: @Composable () -> Unit,
) {
    val hasWest = west.tabs.any { it.visible(app) }
    val hasEast = east.tabs.any { it.visible(app) }
    // null stands for the center pane
    val all = listOfNotNull(west.takeIf { hasWest }) + null + listOfNotNull(east.takeIf { hasEast })
    val state = remember(hasWest, hasEast) {
        val centerRatio = 1f - (if (hasWest) westRatio else 0f) - (if (hasEast) eastRatio else 0f)
        SplitLayoutState(
            Orientation.Horizontal,
            all.size,
            listOfNotNull(westRatio.takeIf { hasWest }, centerRatio, eastRatio.takeIf { hasEast }),
        )
    }
    SplitLayout(app.theme, state, modifier, paneKey = { all[it] }) { index ->
        val tabs = all[index]
        if (tabs == null) center() else ClassicTabs(app, tabs)
    }
}
