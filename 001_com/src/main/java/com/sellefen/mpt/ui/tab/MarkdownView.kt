/*
 * Renders Markdown source in a selectable Compose view, plugging custom image loading, components,
 * link annotation and inline icons into the Markdown renderer. MarkdownView remembers each helper
 * and rebuilds it only when the app (or, for images, the base path) changes, then hands them all
 * to Markdown together. Image nodes whose link parses as a Mui URI show an embedded service view
 * instead of a picture. Inline links whose scheme names a UriProtocol entry get an icon appended
 * after them.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.service.UriProtocol
import com.sellefen.mpt.ui.model.service.isUri
import com.sellefen.mpt.ui.model.service.parseMuiUri
import com.sellefen.mpt.ui.util.resolvePath
import com.sellefen.mpt.ui.view.EmbeddedServiceNameResultView
import com.sellefen.widget.App
import com.sellefen.widget.icon.DrawIcon
import com.sellefen.widget.icon.allIcons
import com.mikepenz.markdown.compose.Markdown
import com.mikepenz.markdown.compose.components.CurrentComponentsBridge
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.components.MarkdownComponents
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.MarkdownImage
import com.mikepenz.markdown.model.DefaultMarkdownAnimation
import com.mikepenz.markdown.model.DefaultMarkdownInlineContent
import com.mikepenz.markdown.model.ImageData
import com.mikepenz.markdown.model.ImageTransformer
import com.mikepenz.markdown.model.MarkdownAnnotator
import com.mikepenz.markdown.model.markdownAnnotator
import com.mikepenz.markdown.model.rememberMarkdownState
import com.mikepenz.markdown.utils.getUnescapedTextInNode
import okio.Path
import okio.Path.Companion.toPath
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.findChildOfType
import org.intellij.markdown.ast.visitors.Visitor

/**
 * A Markdown view.
 *
 * [markdown] is the Markdown source code to display.
 */
@Composable
internal fun MarkdownView(markdown: String, app: MuiApp, basePath: Path? = null,
                          modifier: Modifier = Modifier, components: MarkdownComponents? = null) {
   SelectionContainer {
      // A caller-supplied components value takes precedence; otherwise the default set is built
      // once per app.
      val c = components ?: remember(app) { createMarkdownComponents(app) }
      val resolver = remember(app, basePath) { createImageResolver(app, basePath) }
      val animations = remember(app) { DefaultMarkdownAnimation { animateContentSize() } }
      val markdownState = rememberMarkdownState(markdown, retainState = true,
         immediate = true)
      // The annotator has no app dependency, so it is remembered without keys.
      val annotator = remember { createMarkdownAnnotator() }
      val inlineContent = remember(app) { createMarkdownInlineContent(app) }
      val colors = app.theme.markdownColors
      val typography = app.theme.markdownTypography
      val patch = app.theme.padding()
      Markdown(markdownState, colors, typography, modifier, patch,
         imageTransformer = resolver, annotator = annotator,
         inlineContent = inlineContent, components = c, animations = animations)
   }
}

private fun createImageResolver(app: MuiApp, basePath: Path?) = object : ImageTransformer {
   @Composable
   override fun transform(link: String): ImageData? = remember(link) {
      // URI links get a blank 256x256 bitmap rather than a load attempt; other links are resolved
      // against basePath and read through the app's bitmap cache.
      try {
         ImageData(BitmapPainter(if (link.isUri())
            ImageBitmap(256, 256) else app.cachedBitmap(link.resolvePath(app, basePath))))
      } catch(e: Exception) {
         // Any load failure is reported to the app, and null is returned for that link.
         app.handleError(e)
         null
      }
   }
}

/**
 * Walks the node tree depth-first and does not descend below a LINK_DESTINATION; if several exist,
 * the last one visited wins, and null means none was found.
 */
private fun getLink(model: MarkdownComponentModel): String? {
   // The state object serves only as a mutable holder that the anonymous visitor can write to.
   val value: MutableState<String?> = mutableStateOf(null)
   object : Visitor {
      override fun visitNode(node: ASTNode) {
         if (node.type == MarkdownElementTypes.LINK_DESTINATION)
            value.value = node.getUnescapedTextInNode(model.content)
         else
            node.children.forEach { visitNode(it) }
      }
   }.visitNode(model.node)
   return value.value
}

/**
 * Heading components reuse the library defaults; only image rendering is replaced, falling back to
 * MarkdownImage when the link is missing or does not parse as a Mui URI.
 */
private fun createMarkdownComponents(app: MuiApp) = markdownComponents(
   heading1 = CurrentComponentsBridge.heading1,
   heading2 = CurrentComponentsBridge.heading2,
   heading3 = CurrentComponentsBridge.heading3,
   heading4 = CurrentComponentsBridge.heading4,
   heading5 = CurrentComponentsBridge.heading5,
   heading6 = CurrentComponentsBridge.heading6,
   setextHeading1 = CurrentComponentsBridge.setextHeading1,
   setextHeading2 = CurrentComponentsBridge.setextHeading2,
   image = {
      val uri = getLink(it)?.parseMuiUri()
      if (uri == null)
         MarkdownImage(it.content, it.node)
      else
         EmbeddedServiceNameResultView(uri, app)
   })

private fun createMarkdownAnnotator() = markdownAnnotator { content, child ->
   if (child.type.name == "INLINE_LINK") {   // Parse an inline link.
      val node = child.findChildOfType(MarkdownElementTypes.LINK_DESTINATION)
      val url = node?.getUnescapedTextInNode(content)
      val protocol = url?.substringBefore(":")?.lowercase()
      if (protocol != null && protocol in UriProtocol.entries.map { it.name.lowercase() })
         // The key must match an entry in the inline content map built by
         // createMarkdownInlineContent; the second argument is the alternate text.
         appendInlineContent("<fontawesome>/Solid/Bars", "\uD83D\uDD04")
   }
   // The lambda returns false for every child, including those that received an icon.
   false
}

/**
 * The placeholder is 14sp square and vertically centred, while the icon inside it is drawn at
 * 12dp.
 */
private val iconPlaceholder = Placeholder(14.sp,
    14.sp, PlaceholderVerticalAlign.Center)

private fun createMarkdownInlineContent(app: MuiApp) = DefaultMarkdownInlineContent(
    allIcons.associateWith { icon ->
        InlineTextContent(iconPlaceholder) {
            // The cast requires the MuiApp passed in to also be an App.
            DrawIcon(icon.toPath(), app as App, Modifier.size(12.dp))
        }
    })
