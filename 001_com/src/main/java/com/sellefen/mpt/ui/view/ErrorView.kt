/*
 * Shows a full-screen error panel for a failed run: a warning icon and title, then any errors the
 * mpt service reports, then a detail block for the Throwable. ErrorView sets up the theme and
 * centred layout and passes the Throwable to ExceptionView. ExceptionView picks one of three
 * layouts by exception type and uses PositionView to print source locations. The only state kept
 * across recompositions is the Theme remembered in ErrorView.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.fontawesome.solid.ExclamationTriangle
import com.sellefen.mpt.exe.EvaluationException
import com.sellefen.mpt.exe.TextAttribute
import com.sellefen.mpt.exe.buildFormat
import com.sellefen.mpt.exe.red
import com.sellefen.mpt.exe.bold
import com.sellefen.mpt.exe.underline
import com.sellefen.mpt.ui.model.service.Services
import com.sellefen.mpt.ui.util.ParsingErrorView
import com.sellefen.mpt.ui.view.text.InvisibleLineFeed
import com.sellefen.parser.ast.Position
import com.sellefen.ui.mpt.getAnnotated
import com.sellefen.widget.theme.Theme
import java.io.FileNotFoundException

@Composable
private fun PositionView(theme: Theme, startPosition: Position, endPosition: Position? = null) {
    // Builds text such as "main[Ln 3, Col 7 to Ln 3, Col 12]". The path is taken only from the
    // start position, so an end position in another file still prints under the start's path.
    val positionText = buildString {
        append(startPosition.path)
        append("[")
        append("""Ln ${startPosition.line}, Col ${startPosition.column}""")
        // Without an end position the text stops after the start, for example "main[Ln 3, Col 7]".
        if (endPosition != null) {
            append(" to ")
            append("""Ln ${endPosition.line}, Col ${endPosition.column}""")
        }
        append("]")
    }

    Text(positionText, softWrap = true, textDecoration = TextDecoration.Underline, style = theme.monospaceText)
}

@Composable
private fun ExceptionView(theme: Theme, error: Throwable) {
    // Branches are tested in order. Any Throwable that is neither an EvaluationException nor a
    // FileNotFoundException, or a subclass of either, falls to the generic block.
    when {
        error is EvaluationException -> {
            // A cancelled evaluation shows only this header, with no message, position or stack.
            if (error.cancelled) {
                Text("Execution cancelled", style = theme.textHeader)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row {
                        Text("Execution failed", color = theme.colors.error, style = theme.textHeader)
                        InvisibleLineFeed()
                    }

                    Row {
                        Text(
                            error.message, style = theme.textBold
                        )
                        InvisibleLineFeed()
                    }

                    Row {
                        PositionView(theme, error.position)
                        InvisibleLineFeed()
                    }

                    Row {
                        Text("Stacktrace ", modifier = Modifier.padding(top = 6.dp), style = theme.textHeader)
                        InvisibleLineFeed()
                    }

                    // Adds one row per entry, in the order of error.stack. Each row reads "at "
                    // plus the operation name in bold and a trailing space, followed by that
                    // entry's position.
                    error.stack.forEach { stack ->
                        Row {
                            Text(buildFormat {
                                append("at ")
                                append(stack.operationName, TextAttribute.Bold)
                                append(" ")
                            }.getAnnotated(), style = theme.text)

                            PositionView(theme, stack.position)
                            InvisibleLineFeed()
                        }

                        // Entries whose sourcePosition is null get no "called from" row. All
                        // others get one, indented by 10dp.
                        stack.sourcePosition?.let {
                            Row(modifier = Modifier.padding(start = 10.dp)) {
                                Text("called from ", style = theme.text)

                                PositionView(theme, it)
                                InvisibleLineFeed()
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                }

            }
        }

        error is FileNotFoundException -> {
            Column {
                // The colon and newline are always appended here. If the message is null, the text
                // ends right after them.
                Text(buildFormat {
                    append(
                        "File doesn't exists".red().bold()
                    )
                    append(":")
                    append("\n")
                    error.message?.let { append(it.underline()) }
                }.getAnnotated(), style = theme.text)
            }
        }

        else -> {
            Column {
                // Unlike the file case, the colon and newline appear only when a message exists.
                // The Java stack trace from stackTraceToString is always appended after a blank
                // line.
                Text(buildFormat {
                    append(
                        "Execution failed".red().bold()
                    )
                    error.message?.let {
                        append(":")
                        append("\n")
                        append(it.underline())
                    }
                    appendLine()
                    appendLine("Stacktrace: ")
                    appendLine(error.stackTraceToString())
                }.getAnnotated(), style = theme.text)
            }
        }
    }
}

@Composable
fun ErrorView(error: Throwable, services: Services?) {
    // remember keeps one Theme instance for the life of this composition, so recomposition does
    // not build a new one.
    val theme = remember { Theme() }

    MaterialTheme(colors = theme.colors.material) {
        Surface {
            Box(
                modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The icon's size in dp is twice the numeric value of the text font
                            // size. For example, a 14sp text size gives a 28dp icon, which matches
                            // the doubled font size of the title next to it.
                            Icon(
                                FontAwesome.Solid.ExclamationTriangle,
                                "Error",
                                modifier = Modifier.size((theme.text.fontSize.value * 2).dp),
                                tint = theme.colors.error
                            )
                            Text(
                                "Error", color = theme.colors.error, style = TextStyle(
                                    fontSize = theme.text.fontSize * 2, fontWeight = FontWeight.Bold
                                )
                            )
                        }

                        // If services or its mpt is null, the list is empty and only the exception
                        // block is shown. Otherwise every reported error is drawn before the
                        // exception details.
                        val lexErrors = services?.mpt?.getErrors() ?: listOf()

                        lexErrors.forEach {
                            ParsingErrorView(it, theme)
                        }

                        ExceptionView(theme, error)
                    }
                }
            }
        }
    }
}
