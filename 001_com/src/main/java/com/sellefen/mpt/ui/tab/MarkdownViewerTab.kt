package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import kotlinx.coroutines.flow.first

// Number of frames to wait for the anchor's heading to be laid out before giving up.
private const val ANCHOR_MAX_WAITING_FRAMES = 300

/**
 * Keeps the preview's scroll position across leaving and re-entering composition: it is saved on
 * dispose and restored once the content is measured.
 */
class MarkdownViewerTab {
    val previewState = ScrollState(0)
    var previewOffset = 0
    var viewportCoordinates: LayoutCoordinates? = null
    var pendingAnchor: String? by mutableStateOf(null)
    val headingCoordinates = mutableMapOf<String, LayoutCoordinates>()

    fun findHeadingCoordinates(anchor: String): LayoutCoordinates? = headingCoordinates[anchor]

    @Composable
    fun View() {
        val density = LocalDensity.current

        DisposableEffect(Unit) { PreviewOffsetDisposable(this@MarkdownViewerTab) }

        LaunchedEffect(Unit) {
            // ScrollState reports Int.MAX_VALUE until the content has been measured.
            val max = snapshotFlow { previewState.maxValue }.first { it != Int.MAX_VALUE }
            // Clamp, because shorter content may now have a smaller maximum than the saved offset.
            previewState.scrollTo(previewOffset.coerceAtMost(max))
        }

        pendingAnchor?.let { anchor ->
            LaunchedEffect(anchor) {
                // The heading may not be laid out yet, so check once per frame and give up after
                // the limit.
                repeat(ANCHOR_MAX_WAITING_FRAMES) {
                    val headingCoords = findHeadingCoordinates(anchor)
                    val viewport = viewportCoordinates
                    if (headingCoords != null && viewport != null && headingCoords.isAttached && viewport.isAttached) {
                        // The position relative to the viewport already reflects scrolling. Adding
                        // the current scroll gives the content offset: 120 px in view at scroll
                        // 400 gives 520.
                        val offset = viewport.localPositionOf(headingCoords, Offset.Zero).y + previewState.value
                        val extraOffset = with(density) { 8.dp.toPx() }
                        // Leaves 8 dp above the heading, kept within 0..maxValue.
                        val target = (offset - extraOffset).toInt().coerceIn(0, previewState.maxValue)
                        previewState.animateScrollTo(target)
                        pendingAnchor = null
                        return@LaunchedEffect
                    }
                    withFrameNanos { }
                }
                // Clear even on timeout so a missing heading does not stay pending.
                pendingAnchor = null
            }
        }
    }

    /**
     * Returns "" when the node holds no link destination.
     */
    fun MarkdownComponentModel.link(): String {
        val value = mutableStateOf("")
        val visitor = LinkVisitor(value, this)
        visitor.visitNode(node)
        return value.value
    }
}
