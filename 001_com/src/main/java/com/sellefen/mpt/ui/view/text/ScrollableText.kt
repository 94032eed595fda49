/*
 * Shows text that the user can select and scroll both ways, with scrollbars laid over the right
 * and bottom edges. ScrollableTextContent wraps any column content and can take its vertical state
 * from the caller. The String and AnnotatedString overloads of ScrollableText pass their value to
 * the builder overload. That overload builds the text through loadable and shows a progress
 * spinner while the result is null. InvisibleLineFeed places a line feed that takes no space.
 */
package com.sellefen.mpt.ui.view.text

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp

import com.sellefen.widget.App
import com.sellefen.widget.tool.loadable

/**
 * Selectable, scrollable column with vertical and horizontal scrollbars.
 *
 * Pass [stateVertical] to control the vertical scrolling from outside.
 *
 * @param modifier modifier for the container
 * @param stateVertical vertical scroll state
 * @param content column content
 */
@Composable
fun ScrollableTextContent(
    modifier: Modifier = Modifier,
    stateVertical: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    SelectionContainer(Modifier.fillMaxWidth()) {
        Box(modifier, Alignment.TopStart) {
            // The horizontal state is remembered here and not exposed, so a caller can drive only
            // vertical scrolling.
            val stateHorizontal: ScrollState = rememberScrollState()
            // Both scroll modifiers are on the same Column, so one viewport scrolls in both
            // directions, and the start padding keeps text off the left edge.
            Column(
                Modifier.fillMaxSize().verticalScroll(stateVertical).horizontalScroll(stateHorizontal)
                    .padding(start = 4.dp),
                Arrangement.Top, Alignment.Start,
                content = content
            )
            VerticalScrollbar(rememberScrollbarAdapter(stateVertical), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            // The end padding leaves the bottom-right corner free, where the full-height vertical
            // scrollbar ends.
            HorizontalScrollbar(
                rememberScrollbarAdapter(stateHorizontal),
                Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(end = 12.dp)
            )
        }
    }
}

@Composable
fun ScrollableText(
    app: App, content: String, modifier: Modifier = Modifier,
) = ScrollableText(app, modifier) {
    // The whole string is appended as the only content of the builder.
    append(content)
}

@Composable
fun ScrollableText(
    app: App, content: AnnotatedString, modifier: Modifier = Modifier,
) = ScrollableText(app, modifier) {
    // Styles carried by the AnnotatedString are kept, because it is appended as annotated text.
    append(content)
}

/**
 * Use comment blocks for multi-line buildup. Read more from [buildAnnotatedString]
 *
 * Example:
 *
 *      ScrollableText(app) {
 *
 *          append("line1")
 *
 *          append("\n") // recommended use of "\n"
 *
 *          ***
 *          if (check) {
 *              append("String")
 *          }
 *
 *          when {
 *              ... -> { // with customize
 *                  withStyle(SpanStyle(...)) {
 *                      append("String")
 *                  }
 *              }
 *              else -> ...
 *          }
 *          ***
 *
 *          append("\n") // another '\n'
 *
 *          append(<Multi Line String>) // use >>"""<< raw strings
 *          ...
 *      }
 *
 */
@Composable
fun ScrollableText(
    app: App, modifier: Modifier = Modifier, content: suspend AnnotatedString.Builder.()->Unit
) {
    // The builder lambda is suspend, so buildAnnotatedString runs inside loadable, with the label,
    // app and content passed to it.
    val text by loadable("Scrollable Text build", app, content) {
        buildAnnotatedString { content() }
    }
    // Until text is non-null, only the 30.dp spinner is shown, and it does not use the caller's
    // modifier.
    if (text != null) Box(modifier) {
        val stateHorizontal: ScrollState = rememberScrollState()
        // Both scroll states are local, so unlike ScrollableTextContent this overload cannot be
        // scrolled from outside.
        val stateVertical: ScrollState = rememberScrollState()
        SelectionContainer {
            Box(Modifier.fillMaxSize().verticalScroll(stateVertical).horizontalScroll(stateHorizontal).padding(start = 4.dp)) {
                Text(text!!, style = app.theme.text)
            }
        }
        // The scrollbars are siblings of the SelectionContainer, so they are drawn over the text
        // and do not take part in selection.
        VerticalScrollbar(rememberScrollbarAdapter(stateVertical), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        HorizontalScrollbar(
            rememberScrollbarAdapter(stateHorizontal),
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(end = 12.dp)
        )
    }
    else CircularProgressIndicator(modifier = Modifier.size(30.dp), color = app.theme.colors.material.primary)
}

@Composable
fun InvisibleLineFeed() {
    // A size of 0.dp means the line feed takes no layout space, even though it is still a Text.
    Text("\n", Modifier.size(0.dp))
}
