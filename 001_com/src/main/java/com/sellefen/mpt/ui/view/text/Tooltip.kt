package com.sellefen.mpt.ui.view.text

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellefen.widget.App
import mui.Presentation

/** Shows [text] in a small box while the pointer rests on [content]. */
@Composable
fun Tooltip(text: String, app: App, content: @Composable () -> Unit) {
    TooltipArea(
        tooltip = {
            Surface(shape = RoundedCornerShape(4.dp), color = app.theme.colors.backgroundDark, elevation = 4.dp) {
                Text(text, Modifier.padding(6.dp), style = app.theme.smallText)
            }
        },
        content = content,
    )
}

/** The tooltip of [presentation], or its label when it has none. */
@Composable
fun Tooltip(presentation: Presentation, app: App, content: @Composable () -> Unit) =
    Tooltip(presentation.tooltip ?: presentation.label, app, content)
