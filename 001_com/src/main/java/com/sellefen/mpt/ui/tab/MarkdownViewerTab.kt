/*
 * Shows a markdown document either in the inherited text editor or as a rendered preview, switched
 * by two toolbar icons that call switchMode. Leaving one mode stores its scroll fraction in
 * pendingFraction, and View applies that fraction to the other mode once it can scroll. Anchors
 * from scrollTo wait in pendingAnchor and are resolved against heading positions that the wrapped
 * heading components record, measured relative to viewportCoordinates. previewOffset keeps the
 * preview position between visits when no fraction is pending, and image links that parse as
 * service URIs render as embedded service views.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.border
import androidx.compose.foundation.onClick
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.fontawesome.solid.Edit
import com.composables.icons.fontawesome.solid.FileWord
import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.code.ContentTextModel
import com.sellefen.mpt.ui.model.code.TextEditorModel
import com.sellefen.mpt.ui.model.service.parseMuiUri
import com.sellefen.mpt.ui.view.EmbeddedServiceNameResultView
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.theme.Theme
import com.mikepenz.markdown.compose.components.CurrentComponentsBridge
import com.mikepenz.markdown.compose.components.MarkdownComponent
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.components.MarkdownComponents
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.MarkdownImage
import com.mikepenz.markdown.utils.getUnescapedTextInNode
import kotlinx.coroutines.flow.first
import mui.Item
import okio.Path
import okio.Path.Companion.toPath
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.visitors.RecursiveVisitor
import kotlin.math.roundToInt

// Number of frames to wait for the anchor's heading to be laid out before giving up.
private const val ANCHOR_MAX_WAITING_FRAMES = 300

class MarkdownViewerTab(
    model: TextEditorModel,
    item: Item? = null,
): TextEditorTab(model, item) {

    override val uuid = newUuid(model.toString())
    override val path = model.path

    var editing: Boolean by mutableStateOf(false)
        private set

    /**
     * Lives on the tab rather than in a composition, so the preview position survives mode
     * switches.
     */
    internal val previewState = ScrollState(0)
    internal var previewOffset: Int = 0

    /**
     * Fraction 0..1 of the scroll range taken from the mode being left; View applies it to the new
     * mode, then clears it.
     */
    private var pendingFraction: Float? by mutableStateOf(null)

    // Heading slug -> layout coordinates registry, filled after each (re)render of headings.
    private val headingCoordinates = HashMap<String, LayoutCoordinates>()
    internal var viewportCoordinates: LayoutCoordinates? = null
    /**
     * Slugged anchor waiting to be scrolled to; it is cleared after each attempt, whether or not
     * the heading was found.
     */
    internal var pendingAnchor: String? by mutableStateOf(null)

    /**
     * Returns value divided by maxValue, so 300 of 1200 gives 0.25; a max of 0 (nothing to scroll)
     * or Int.MAX_VALUE (not yet measured) gives 0 instead.
     */
    private fun ScrollState.getFraction(): Float {
        val max = maxValue
        if (max !in 1..<Int.MAX_VALUE) return 0f
        return value.toFloat() / max.toFloat()
    }

    /**
     * Clicking the already active mode does nothing; otherwise the fraction is read from the old
     * view before editing flips.
     */
    private fun switchMode(edit: Boolean) {
        if (edit == this.editing) { return }
        pendingFraction = if (this.editing) editorScrollFraction else previewState.getFraction()
        this.editing = edit
    }

    override fun textStyle(theme: Theme): TextStyle {
        return when (model) {
            is ContentTextModel -> theme.textItalic
            else -> theme.text
        }
    }
    override fun name(app: MuiApp) = model.name
    override fun icon(app: MuiApp): Path = "<fontawesome>/Solid/Paragraph".toPath()
    override fun close(app: MuiApp): (MutableTabs<MuiApp>) -> Unit = { tabs -> tabs.close(this) }

    // Heading anchor slug: lowercase, drop characters other than a-z, 0-9, whitespace and '-', join words with '-'.
    private fun String.toAnchorSlug(): String =
        lowercase()
            .replace("[^a-z0-9\\s-]".toRegex(), "")
            .trim()
            .replace("\\s+".toRegex(), "-")

    /**
     * Positions starting with '#' become pending anchors in either mode. Other positions reach the
     * editor only while it is shown.
     */
    override fun scrollTo(position: String) {
        if (position.startsWith("#")) {
            // "#Getting Started!" becomes "getting-started"; a slug that ends up empty, as for
            // "#!!", is ignored.
            val anchor = position.removePrefix("#").toAnchorSlug()
            if (anchor.isNotEmpty()) { pendingAnchor = anchor }
        } else if (editing) {
            // A line shown by the preview would stay pending and, on the first switch to the editor,
            // undo the jump to the preview's position (openEditor always asks for line 1).
            super.scrollTo(position)
        }
    }

    /**
     * Prefers the ATX or setext content child so the heading markers stay out of the slug, falling
     * back to the whole node; "## Setup" yields the slug "setup".
     */
    private fun getHeadingText(model: MarkdownComponentModel): String {
        val headNode = model.node.children.find {
            it.type == MarkdownTokenTypes.ATX_CONTENT || it.type == MarkdownTokenTypes.SETEXT_CONTENT
        } ?: model.node
        return headNode.getUnescapedTextInNode(model.content)
    }

    /**
     * Records the heading's layout coordinates under its slug on every positioning pass. Headings
     * with equal slugs share one entry, and the last one positioned wins. Entries are never
     * removed here, so readers check isAttached.
     */
    private fun headingComponent(
        heading: MarkdownComponent,
    ): MarkdownComponent = { model ->
        val anchor = getHeadingText(model).toAnchorSlug()
        Box(modifier = Modifier.onGloballyPositioned { headingCoordinates[anchor] = it }) {
            heading(model)
        }
    }

    /**
     * Tries the exact slug first, then any key that is equal once hyphens are ignored, so
     * "getstarted" finds "get-started"; among several such keys, HashMap iteration order decides.
     */
    internal fun findHeadingCoordinates(anchor: String): LayoutCoordinates? =
        headingCoordinates[anchor]
            ?: headingCoordinates.entries.firstOrNull {
                it.key.replace("-", "") == anchor.replace("-", "")
            }?.value

    /**
     * Returns the last link destination in tree order, or null when there is none; the mutable
     * state only serves as a holder for the visitor.
     */
    private fun MarkdownComponentModel.getLink(): String? {
        val link = mutableStateOf<String?>(null)
        val visitor = object : RecursiveVisitor() {
            override fun visitNode(node: ASTNode) {
                if (node.type == MarkdownElementTypes.LINK_DESTINATION) {
                    link.value = node.getUnescapedTextInNode(this@getLink.content)
                    return
                }
                super.visitNode(node)
            }
        }
        visitor.visitNode(this.node)
        return link.value
    }

    /**
     * An image whose destination parses with parseMuiUri becomes an embedded service view. Any
     * other image, including one without a destination, uses the library renderer.
     */
    private fun createComponents(
        app: MuiApp,
    ): MarkdownComponents {
        return markdownComponents(
            heading1 = headingComponent(CurrentComponentsBridge.heading1),
            heading2 = headingComponent(CurrentComponentsBridge.heading2),
            heading3 = headingComponent(CurrentComponentsBridge.heading3),
            heading4 = headingComponent(CurrentComponentsBridge.heading4),
            heading5 = headingComponent(CurrentComponentsBridge.heading5),
            heading6 = headingComponent(CurrentComponentsBridge.heading6),
            setextHeading1 = headingComponent(CurrentComponentsBridge.setextHeading1),
            setextHeading2 = headingComponent(CurrentComponentsBridge.setextHeading2),
            image = { markdownComponent ->
                val link = markdownComponent.getLink()
                val uri = link?.parseMuiUri()
                if (uri != null) {
                    EmbeddedServiceNameResultView(uri, app)
                } else {
                    MarkdownImage(markdownComponent.content, markdownComponent.node)
                }
            }
        )
    }

    @Composable
    override fun View(
        tabs: MutableTabs<MuiApp>,
        app: MuiApp,
    ) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                Row(modifier = Modifier.border(2.dp, app.theme.colors.backgroundMedium, RoundedCornerShape(8.dp)).padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    val editColor = if (editing) app.theme.colors.primary else app.theme.colors.backgroundMedium
                    val viewColor = if (!editing) app.theme.colors.primary else app.theme.colors.backgroundMedium
                    Icon(FontAwesome.Solid.Edit, "Edit", Modifier.size(16.dp).onClick { switchMode(true) }, editColor)
                    Spacer(Modifier.width(8.dp))
                    Icon(FontAwesome.Solid.FileWord, "Preview", Modifier.size(16.dp).onClick { switchMode(false) }, viewColor)
                }
            }
            // The preview branch is composed only while not editing, so its effects start anew on
            // each return to the preview.
            if (editing) {
                super.View(tabs, app)
            } else {
                WatchModelContent(app)
                // Decided once per preview composition. A pending fraction takes precedence, so
                // the saved offset is restored only when no mode switch carries a position.
                val initialPreviewOffset: Int? = remember { if (pendingFraction != null) null else previewOffset }
                DisposableEffect(Unit) {
                    onDispose {
                        // Remember the preview position for the next time the preview is shown.
                        previewOffset = previewState.value
                    }
                }
                if (initialPreviewOffset != null) {
                    // After one frame of layout, restores the saved offset unless an anchor jump
                    // is pending or the preview is already at least that far down. ScrollState
                    // clamps to its range, so a saved offset past the end of a shorter document
                    // stops at the end.
                    LaunchedEffect(Unit) {
                        withFrameNanos { }
                        if (pendingAnchor == null && previewState.value < initialPreviewOffset) {
                            previewState.scrollTo(initialPreviewOffset)
                        }
                    }
                }
                Surface(modifier = Modifier.fillMaxSize(), color = app.theme.colors.backgroundDark) {
                    Box(modifier = Modifier.fillMaxSize().onGloballyPositioned { coordinates ->
                        viewportCoordinates = coordinates
                    }) {
                        // Components are remembered per app, so the heading wrappers and the image
                        // override are not rebuilt on every recomposition.
                        MarkdownView(
                            markdown = model.code.code,
                            app = app,
                            basePath = model.path,
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(previewState)
                                .padding(8.dp),
                            components = remember(app) { createComponents(app) }
                        )
                        VerticalScrollbar(adapter = rememberScrollbarAdapter(previewState), modifier = Modifier.align(Alignment.CenterEnd))
                        pendingAnchor?.let { anchor ->
                            val density = LocalDensity.current
                            // Keyed by anchor, so a new request restarts it. The heading's y
                            // within the viewport already reflects the current scroll, so it is
                            // added to previewState.value, and the padding is subtracted: value
                            // 500, y 240 and density 1 give 732. Only one attempt is made.
                            LaunchedEffect(anchor) {
                                withFrameNanos { }
                                val heading = findHeadingCoordinates(anchor)
                                val viewport = viewportCoordinates
                                if (heading != null && viewport != null && heading.isAttached && viewport.isAttached) {
                                    // Distance of the heading from the top of the viewport, minus the content padding.
                                    val top = viewport.localPositionOf(heading, Offset.Zero).y -
                                        with(density) { 8.dp.toPx() }
                                    previewState.scrollTo(previewState.value + top.roundToInt())
                                }
                                pendingAnchor = null
                            }
                        }
                    }
                }
            }
            // Keyed by mode and fraction, so a later switch restarts it. The editor applies the
            // fraction directly; the preview scrolls to range times fraction, so 0.25 of 2000
            // gives 500.
            pendingFraction?.let { fraction ->
                LaunchedEffect(editing, fraction) {
                    withFrameNanos { }
                    if (editing) {
                        scrollEditorTo(fraction)
                    } else {
                        // Wait until the preview knows its scroll range before jumping to the fraction.
                        val target = snapshotFlow { previewState.maxValue }.first { it > 0 }
                        previewState.scrollTo((target * fraction).roundToInt())
                    }
                    pendingFraction = null
                }
            }
        }
    }

    /**
     * Preview-only variant: it saves the offset on disposal, restores it once the content is
     * measured, and resolves pendingAnchor with an animated scroll.
     */
    @Composable
    fun View() {
        val density = LocalDensity.current

        DisposableEffect(Unit) { PreviewOffsetDisposable(this@MarkdownViewerTab) }

        LaunchedEffect(Unit) {
            // ScrollState reports Int.MAX_VALUE until the content has been measured.
            val max = snapshotFlow { previewState.maxValue }.first { it != Int.MAX_VALUE }
            // Capping at max keeps an offset saved from a longer document within the current
            // range.
            previewState.scrollTo(previewOffset.coerceAtMost(max))
        }

        pendingAnchor?.let { anchor ->
            LaunchedEffect(anchor) {
                // Polls once per frame, because headings may be positioned several frames after
                // the anchor is set.
                repeat(ANCHOR_MAX_WAITING_FRAMES) {
                    val headingCoords = findHeadingCoordinates(anchor)
                    val viewport = viewportCoordinates
                    if (headingCoords != null && viewport != null && headingCoords.isAttached && viewport.isAttached) {
                        val offset = viewport.localPositionOf(headingCoords, Offset.Zero).y + previewState.value
                        val extraOffset = with(density) { 8.dp.toPx() }
                        // Heading y plus the current scroll gives the heading's content offset;
                        // 240 + 500 - 8 gives 732, clamped to 0..maxValue, and toInt drops any
                        // fraction of a pixel.
                        val target = (offset - extraOffset).toInt().coerceIn(0, previewState.maxValue)
                        previewState.animateScrollTo(target)
                        pendingAnchor = null
                        return@LaunchedEffect
                    }
                    withFrameNanos { }
                }
                pendingAnchor = null
            }
        }
    }

    /**
     * Same search as getLink but through LinkVisitor; it returns an empty string instead of null
     * when there is no destination.
     */
    fun MarkdownComponentModel.link(): String {
        val value = mutableStateOf("")
        val visitor = LinkVisitor(value, this)
        visitor.visitNode(node)
        return value.value
    }
}
