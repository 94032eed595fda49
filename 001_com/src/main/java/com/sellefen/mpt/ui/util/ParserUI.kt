/*
 * Renders failures as Compose text for the app's UI: evaluation errors, missing files, other
 * throwables and parser diagnostics, each with a clickable source position. ExceptionView picks a
 * layout by the throwable's runtime type, and reads the developer settings to decide whether stack
 * frames and variables appear. The MuiApp overloads of ParsingErrorView and PositionView take the
 * theme and resource sets from the app, then pass on a click handler that opens the editor at the
 * start position. The Theme overloads do the drawing and need no app, so a caller can pass a plain
 * theme and a no-op handler.
 */
package com.sellefen.mpt.ui.util

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.EvaluationException
import com.sellefen.mpt.exe.TextAttribute
import com.sellefen.mpt.exe.buildFormat
import com.sellefen.mpt.exe.red
import com.sellefen.mpt.exe.underline
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.view.text.InvisibleLineFeed
import com.sellefen.parser.ParsingError
import com.sellefen.parser.ast.Position
import com.sellefen.ui.mpt.getAnnotated
import com.sellefen.widget.theme.Theme
import java.io.FileNotFoundException
import okio.Path

/**
 * The when branches run in order, so an EvaluationException or FileNotFoundException gets its own
 * layout, and every other throwable goes to the generic text block. A cancelled evaluation shows
 * only a header, with no message, position or stack.
 */
@Composable
fun ExceptionView(
    t: Throwable,
    app: MuiApp,
    modifier: Modifier = Modifier,
) {
    when (t) {
        is EvaluationException -> {
            if (t.cancelled) {
                Text("Execution cancelled", modifier = modifier, style = app.theme.textHeader)
            } else {
                // Each row ends with InvisibleLineFeed, so the header, message, position and every
                // stack entry stay on separate rows.
                Column(
                    modifier = modifier,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row {
                        Text("Execution failed", color = app.theme.colors.error, style = app.theme.textHeader)
                        InvisibleLineFeed()
                    }
                    Row {
                        Text(t.message, style = app.theme.textBold)
                        InvisibleLineFeed()
                    }
                    Row {
                        PositionView(app = app, startPosition = t.position)
                        InvisibleLineFeed()
                    }
                    // The stack section, including variables, is drawn only while showStacktraces
                    // is on. Turning that setting off also hides the variables, whatever
                    // showVariables says.
                    if (app.settings.developer.showStacktraces) {
                        Row {
                            Text("Stacktrace ", modifier = Modifier.padding(top = 6.dp), style = app.theme.textHeader)
                            InvisibleLineFeed()
                        }
                        // Each stack frame draws an "at <operation>" row. When the frame has a
                        // source position, an indented "called from" row follows it.
                        for (s in t.stack) {
                            Row {
                                // The annotated string is cached by operation name, so
                                // recomposition reuses it unless that name changes.
                                Text(
                                    remember(s.operationName) {
                                        getAnnotated(
                                            buildFormat {
                                                append("at ")
                                                append(s.operationName, TextAttribute.Bold)
                                                append(" ")
                                            }
                                        )
                                    },
                                    style = app.theme.text
                                )
                                PositionView(app, t.position)
                                InvisibleLineFeed()
                            }
                            s.sourcePosition?.let {
                                Row(modifier = Modifier.padding(start = 10.dp)) {
                                    Text("called from ", style = app.theme.text)
                                    PositionView(app, it)
                                    InvisibleLineFeed()
                                }
                            }
                            // The if has no braces, so it guards only this for loop. Each variable
                            // becomes one indented monospace row, such as "count = 3", with the
                            // name underlined and the value in italics.
                            if (app.settings.developer.showVariables)
                            for ((name, value) in s.variableLabels) {
                                Row {
                                    Text(
                                        remember(name, value) {
                                            getAnnotated(
                                                buildFormat {
                                                    append(name, TextAttribute.Underline)
                                                    append(" = ")
                                                    append(value, TextAttribute.Italic)
                                                }
                                            )
                                        },
                                        modifier = Modifier.padding(start = 20.dp),
                                        style = app.theme.monospaceText
                                    )
                                    InvisibleLineFeed()
                                }
                            }
                        }
                    }
                    // The spacer keeps the next content 8 dp below the failure block.
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
        is FileNotFoundException -> {
            // The text is remembered per throwable instance. When the exception has no message,
            // only the red bold header and colon are shown.
            Column(modifier) {
                Text(
                    remember(t) {
                        getAnnotated(
                            buildFormat {
                                append("File doesn't exists".red().bold())
                                append(":")
                                append("\n")
                                val message = t.message
                                if (message != null) {
                                    append(message.underline())
                                }
                            }
                        )
                    },
                    style = app.theme.text
                )
            }
        }
        else -> {
            // Reading the setting here and using it as a remember key rebuilds the text when the
            // developer toggle changes.
            Column(modifier) {
                val showStacktraces = app.settings.developer.showStacktraces
                Text(
                    remember(t, showStacktraces) {
                        getAnnotated(
                            buildFormat {
                                append("Execution failed".red().bold())
                                // The qualified class name appears only when stack traces are
                                // hidden, because stackTraceToString's first line already names
                                // the class. For IllegalStateException("x") with traces off, the
                                // text is "Execution failed(java.lang.IllegalStateException):",
                                // then "x" on the next line.
                                if (!showStacktraces) {
                                    append("(")
                                    append((t::class.qualifiedName ?: "<unknown>").underline())
                                    append(")")
                                }
                                // A null message skips both the colon and the line break, so the
                                // header ends the first line.
                                val message = t.message
                                if (message != null) {
                                    append(":")
                                    append("\n")
                                    append(message.underline())
                                }
                                appendLine()
                                // The full stack trace comes after a blank line and follows the
                                // formatting of Kotlin's stackTraceToString.
                                if (showStacktraces) {
                                    appendLine("Stacktrace: ")
                                    appendLine(t.stackTraceToString())
                                }
                            }
                        )
                    },
                    modifier = Modifier,
                    style = app.theme.text
                )
            }
        }
    }
}

/**
 * The clicked Position is converted with toPosition and passed to openEditor with null as the
 * second argument.
 */
@Composable
fun ParsingErrorView(
    error: ParsingError,
    app: MuiApp
) {
    val theme = app.theme
    val resourceSets = app.resourceSets
    return ParsingErrorView(error, theme, resourceSets) { app.openEditor(it.toPosition(), null) }
}

@Composable
fun ParsingErrorView(
    error: ParsingError,
    theme: Theme,
    resourceSets: Map<String, Path> = emptyMap(),
    onClick: (Position) -> Unit = {}
) {
    Row(
        modifier = Modifier.padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and the label text take their colour from the same severity level, so they
        // always match.
        Icon(
            theme.severityIcon(error.severity.level),
            contentDescription = error.severity.name,
            modifier = Modifier.size(16.dp).align(Alignment.CenterVertically),
            tint = theme.colors.severityColor(error.severity.level),
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label joins the severity name and category, as in "<severity> <category>
                // Error :". The raw message follows in monospace.
                Text(
                    "${error.severity.name} ${error.category} Error :",
                    color = theme.colors.severityColor(error.severity.level),
                    style = theme.text,
                    softWrap = true,
                )
                Text(
                    error.message,
                    style = theme.monospaceText,
                    softWrap = true,
                )
            }
            // Parser errors pass both ends, so the position shows a range.
            PositionView(
                theme = theme,
                startPosition = error.startPosition,
                endPosition = error.endPosition,
                resourceSets = resourceSets,
                onClick = onClick
            )
            InvisibleLineFeed()
        }
    }
}


/**
 * The lambda ignores its parameter and opens startPosition. This gives the same result as using
 * the parameter, because the Theme overload always passes startPosition to onClick.
 */
@Composable
fun PositionView(
    app: MuiApp,
    startPosition: Position,
    endPosition: Position? = null,
) {
    return PositionView(
        theme = app.theme,
        startPosition = startPosition,
        endPosition = endPosition,
        resourceSets = app.resourceSets
    ) { app.openEditor(startPosition.toPosition(), null) }
}


/**
 * Produces one underlined monospace line. The path goes through foldAppVariables with the given
 * resource sets, and the default empty map gives that function nothing to fold with.
 */
@Composable
fun PositionView(
    theme: Theme,
    startPosition: Position,
    endPosition: Position? = null,
    resourceSets: Map<String, Path> = emptyMap(),
    onClick: (Position) -> Unit = {}
) {
    Text(buildString {
        append(startPosition.path.foldAppVariables(resourceSets))
        append("[")
        append("Ln ")
        append(startPosition.line)
        append(", Col ")
        append(startPosition.column)
        // A click anywhere on the text reports startPosition, even when a range is shown.
        if (endPosition != null) {
            append(" to ")
            append("Ln ")
            append(endPosition.line)
            append(", Col ")
            append(endPosition.column)
        }
        append("]")
    }, modifier = Modifier.onClick { onClick(startPosition) },
        textDecoration = TextDecoration.Underline, softWrap = true, style = theme.monospaceText)
}
