/*
 * Splits an area into a row or column of resizable panes. `SplitLayoutState` keeps the pane count
 * and the stored weights as Compose state. `weightsFor` turns the stored weights into shares for
 * any pane count, and `SplitLayout` gives each pane its share with a `Border` between neighbours.
 * Dragging a border turns the pixel movement into a fraction of the measured size and calls
 * `moveBorder`. `moveBorder` shifts weight between the two neighbouring panes and stores the new
 * list, which recomposes the layout.
 */
package com.sellefen.widget.split

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.sellefen.widget.theme.Theme
import java.awt.Cursor

/**
 * Smallest share a pane gets; it keeps every pane visible and keeps `Modifier.weight`, which needs
 * a positive value, away from zero.
 */
private const val MIN_WEIGHT = 0.02f

/**
 * Panes side by side ([Orientation.Horizontal]) or stacked ([Orientation.Vertical]). [weights]
 * gives the share of the first panes; the panes it leaves out share the rest equally.
 */
class SplitLayoutState(val orientation: Orientation, paneCount: Int, weights: List<Float>) {
    /**
     * Renamed because the property's own JVM setter would clash with the `setPaneCount` function
     * below.
     */
    @set:JvmName("updatePaneCount")
    var paneCount: Int by mutableIntStateOf(paneCount)

    fun setPaneCount(count: Int) {
        paneCount = count
    }

    var weights: List<Float> by mutableStateOf(weights)
        private set

    /** The shares of [count] panes, each at least [MIN_WEIGHT], adding up to 1. */
    fun weightsFor(count: Int): List<Float> {
        // Zero or negative counts give no panes.
        if (count <= 0) return emptyList()
        val given = weights.take(count).map { it.coerceAtLeast(0f) }
        val missing = count - given.size
        val rest = (1f - given.sum()).coerceAtLeast(0f)
        // With weights [0.3, 0.5] and count 4, the rest is 0.2, so the two missing panes get 0.1
        // each. With [0.6, 0.6] and count 3, the rest is 0, so the third pane is raised to 0.02
        // before scaling.
        val all = (given + List(missing) { rest / missing }).map { it.coerceAtLeast(MIN_WEIGHT) }
        // Dividing by the sum makes the shares add up to 1; for example, [0.6, 0.6, 0.02] becomes
        // about [0.49, 0.49, 0.016].
        return all.map { it / all.sum() }
    }

    /** Moves the border after pane [index] by [fraction] of the whole size. */
    fun moveBorder(index: Int, fraction: Float) {
        val all = weightsFor(paneCount).toMutableList()
        // The last pane has no border after it, so such an index changes nothing.
        if (index + 1 >= all.size) return
        // Keeps both panes at MIN_WEIGHT or more. For [0.3, 0.7], the delta is clamped to [-0.28,
        // 0.68], so a drag of 0.9 yields [0.98, 0.02]. The sum of the two is unchanged.
        val delta = fraction.coerceIn(MIN_WEIGHT - all[index], all[index + 1] - MIN_WEIGHT)
        all[index] += delta
        all[index + 1] -= delta
        // The full list is stored, so from now on `weightsFor` finds a weight for every pane
        // instead of filling in the rest.
        weights = all
    }
}

/**
 * Shows [SplitLayoutState.paneCount] panes, [content] of each index, with draggable borders. A pane
 * keeps its state under its [paneKey] when it moves to another index.
 */
@Composable
fun SplitLayout(theme: Theme, state: SplitLayoutState, modifier: Modifier = Modifier, paneKey: (index: Int) -> Any? = { it }, content: @Composable (index: Int) -> Unit) {
    val count = state.paneCount
    val weights = state.weightsFor(count)
    // Measured length along the split axis in pixels, at least 1 so that `Border` never divides by
    // zero.
    var total by remember { mutableStateOf(1f) }
    val horizontal = state.orientation == Orientation.Horizontal
    val measured = modifier.onSizeChanged { total = (if (horizontal) it.width else it.height).toFloat().coerceAtLeast(1f) }
    if (horizontal) {
        Row(measured) {
            for (i in 0 until count) {
                // Each pane after the first is preceded by the border that belongs to the pane
                // before it.
                if (i > 0) Border(theme, state, i - 1, total, Modifier.width(4.dp).fillMaxHeight())
                // Keying by `paneKey` lets a pane's remembered state follow it when it changes
                // index.
                key(paneKey(i)) { Box(Modifier.weight(weights[i]).fillMaxHeight()) { content(i) } }
            }
        }
    } else {
        Column(measured) {
            for (i in 0 until count) {
                if (i > 0) Border(theme, state, i - 1, total, Modifier.height(4.dp).fillMaxWidth())
                key(paneKey(i)) { Box(Modifier.weight(weights[i]).fillMaxWidth()) { content(i) } }
            }
        }
    }
}

@Composable
private fun Border(theme: Theme, state: SplitLayoutState, index: Int, total: Float, modifier: Modifier) {
    // The drag callback reads the size through this state, so it uses the latest measured size
    // after a resize.
    val size by rememberUpdatedState(total)
    // Pixels become a fraction of the whole; for example, 40px dragged over 800px moves the border
    // by 0.05.
    val drag = rememberDraggableState { delta -> state.moveBorder(index, delta / size) }
    val cursor = if (state.orientation == Orientation.Horizontal) Cursor.E_RESIZE_CURSOR else Cursor.N_RESIZE_CURSOR
    Box(
        modifier
            .background(theme.colors.backgroundMedium)
            .pointerHoverIcon(PointerIcon(Cursor(cursor)))
            .draggable(drag, state.orientation)
    )
}
