/*
 * Turns interpreter values, execution events, stack frames, parsing errors, exceptions and
 * declarations into FormattedText, where each piece of text can carry an attribute such as bold,
 * underline or a color. Most formatters open a buildFormat block, append strings and smaller
 * formatted pieces to the FormatterBuilder, and return what build() produces. The String
 * extensions wrap text in a LeafText with one attribute. Nested formatters build their parts
 * separately, and the result is appended as a whole. Values indent by two spaces per level and
 * events by one space per depth.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StandardValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.Hosted
import com.sellefen.mpt.model.parser.ImplementedBy
import com.sellefen.mpt.model.parser.OperationBody
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.Statements
import com.sellefen.mpt.model.parser.TypeDeclaration
import com.sellefen.parser.ParsingError
import com.sellefen.parser.Severity
import com.sellefen.parser.ast.Position

/**
 * Shared pieces that the value formatter uses as its default prefix and postfix, and as the
 * separator after a structure field that is not the last one.
 */
val commaFormat = LeafText(",", TextAttribute.None)
val emptyFormat = LeafText("", TextAttribute.None)

// Like joinToString, but builds formatted text; a negative limit means no limit.
fun <T> List<T>.joinToFormat(
    separator: String = ", ",
    prefix: String = "",
    postfix: String = "",
    limit: Int = -1,
    truncated: String = "...",
    transform: (T) -> FormattedText
) = buildFormat {
    append(prefix)
    var count = 0
    for (e in this@joinToFormat) {
        // The separator is added before the limit check, so a cut-off list ends in the separator
        // and then the truncated text.
        if (++count > 1) append(separator)
        if (limit < 0 || count <= limit)
            append(transform(e))
        else break
    }
    // Worked example with limit 2 on [a, b, c]: the third pass appends a separator and breaks with
    // count 3, and 2 is in 0..<3, so the result is "a, b, ...". With exactly two items count stays
    // 2 and nothing is added. An empty list yields only prefix and postfix. Limit 0 on one item
    // yields prefix, "..." and postfix.
    if (limit in 0..<count)
        append(truncated)
    append(postfix)
}

fun String.format(attribute: TextAttribute = TextAttribute.None): LeafText = LeafText(this, attribute)
fun String.underline(): LeafText = format(TextAttribute.Underline)
fun String.bold(): LeafText = format(TextAttribute.Bold)
fun String.italic(): LeafText = format(TextAttribute.Italic)
fun String.red(): LeafText = format(TextAttribute.Red)
fun String.green(): LeafText = format(TextAttribute.Green)
fun String.yellow(): LeafText = format(TextAttribute.Yellow)

/**
 * Each call creates a fresh builder, so nested buildFormat calls never share state.
 */
fun buildFormat(block: FormatterBuilder.() -> Unit): FormattedText = FormatterBuilder().run {
    block(this)
    build()
}

/**
 * Information and Hint are shown without emphasis. Only warnings and severe errors are colored and
 * bolded.
 */
fun format(s: Severity): FormattedText = when (s) {
    Severity.Information, Severity.Hint -> s.name.format()
    Severity.Warning -> s.name.yellow().bold()
    Severity.Severe -> s.name.red().bold()
}

fun format(p: Position): LeafText = p.label.underline()

/**
 * Maps each kind of operation body to a short label. Only ImplementedBy adds detail, its shortened
 * path in bold.
 */
fun format(o: OperationBody): FormattedText = when (o) {
    is Statements -> "script".format()
    is Hosted -> "hosted".format()
    is ImplementedBy -> buildFormat {
        append("implemented by ")
        append(o.path.shortenText(), TextAttribute.Bold)
    }
}

/**
 * Renders one interpreter frame as "at name (position)". A "called from" line follows only when
 * the frame has a source position, and with variables on, each variable label gets its own line
 * indented by two spaces.
 */
fun format(s: StackTraceElement, variables: Boolean): FormattedText = buildFormat {
    append("at ")
    append(s.operationName, TextAttribute.Bold)
    append(" (")
    append(format(s.position))
    append(")")
    val ps = s.sourcePosition
    if (ps != null) {
        appendLine()
        append("  called from ")
        append(format(ps))
    }
    if (variables) {
        for ((n, v) in s.variableLabels) {
            append("\n  ")
            append(n, TextAttribute.Underline)
            append(" = ")
            append(v, TextAttribute.Italic)
        }
    }
}

// Formats a value as an indented tree, one nesting level per two spaces.
fun format(
    v: Value,
    level: Int = 0,
    prefix: FormattedText = emptyFormat,
    postfix: FormattedText = emptyFormat,
    newLine: Boolean = false
): FormattedText = buildFormat {
    // The indent is built once and reused before the closing bracket, so the bracket lines up with
    // the line that opened it.
    val levelTab = buildFormat { repeat(level) { append("  ") } }
    append(levelTab)
    append(prefix)
    when (v) {
        is ListValue -> {
            append("[\n")
            // Children are formatted one level deeper, with newLine set, so each ends its own
            // line. For [1, 2] at level 0 this gives "[", "  1,", "  2" and "]" on four lines. The
            // top call adds no final newline.
            v.value.forEachIndexed { i, item ->
                val suffix = if (i < v.value.size - 1) "," else ""
                append(format(item, level + 1, emptyFormat, suffix.format(), true))
            }
            append(levelTab)
            append("]")
        }

        is StructureValue -> {
            append("{\n")
            v.fields.forEachIndexed { i, f ->
                val suffix = if (i < v.fields.size - 1) commaFormat else emptyFormat
                append(
                    format(
                        f.value,
                        level + 1,
                        buildFormat {
                            append(f.name.underline())
                            append(" = ")
                        },
                        suffix,
                        true
                    )
                )
            }
            append(levelTab)
            append("}")
        }

        is StandardValue ->
            append(v.label().italic())

        is OperationValue ->
            append(v.label().underline())
    }
    append(postfix)
    if (newLine) append("\n")
}

/**
 * Event nesting uses one space per depth, half the indent that values use.
 */
fun depthFormat(depth: Int) = buildFormat { repeat(depth) { append(" ") } }
/**
 * Shows a declaration as italic "module::" followed by its bold name.
 */
fun formatName(declaration: Declaration): FormattedText = buildFormat {
    append(declaration.module + "::", TextAttribute.Italic)
    append(declaration.name.name(), TextAttribute.Bold)
}

fun format(e: ExecutionEvent, printVariables: Boolean) = buildFormat {
    when (e) {
        is OperationBeginEvent -> {
            append(depthFormat(e.depth))
            append("{ ")
            append(formatName(e.operation))
            append(" ")
            e.calledFrom?.let {
                append("(from ")
                append(format(it.position))
                append(") ")
            }
            append("started ".yellow())
            if (printVariables)
                // In trace mode each context variable is printed under the begin line with a "  |
                // " gutter, using its shortened label.
                for ((n, v) in e.context.variables) {
                    append("\n")
                    append(depthFormat(e.depth))
                    append("  | ")
                    append(n, TextAttribute.Underline)
                    append(" = ")
                    append(v.shortenLabel(), TextAttribute.Italic)
                }
        }

        is OperationEndEvent -> {
            append(depthFormat(e.depth))
            append("  ")
            append(formatName(e.operation))
            append(" ")
            e.calledFrom?.let {
                append("(from ")
                append(format(it.position))
                append(") ")
            }
            append("ended ".green())
            // inWholeMilliseconds drops any fraction, so calls shorter than a millisecond show "0
            // ms".
            append("in ${e.duration.inWholeMilliseconds} ms")
            append(" }")
        }

        is OperationCacheEvent -> {
            append(depthFormat(e.depth))
            append("] ")
            append(formatName(e.operation))
            append(" ")
            e.calledFrom?.let {
                append("(from ")
                append(format(it.position))
                append(") ")
            }
            append("used cache ".green().underline())
            append("in ${e.duration.inWholeMilliseconds} ms")
        }

        is CommandEvent -> {
            append(depthFormat(e.depth))
            append("  ")
            append(format(e.position))
            append(": Consumed event ${e.command.label} ")
        }

        is TaskBeginEvent -> {
            append(depthFormat(e.depth))
            append("  ")
            append(format(e.position))
            append(": Task ${e.task} began")
        }

        is TaskEndEvent -> {
            append(depthFormat(e.depth))
            append("  ")
            append(format(e.position))
            append(": Task ${e.task} ended")
        }

        is Continuation -> {
            append(depthFormat(e.depth))
            append("  ")
            append(format(e.position))
            append(": Continued")
        }

        is InfoEvent -> {
            append(depthFormat(e.depth))
            append("  ")
            append(format(e.position))
            append(": [${e.topic}] ${e.message}")
        }
    }
}

/**
 * Produces "[Severity] start: message", with the start position as plain text rather than
 * underlined.
 */
fun format(p: ParsingError): FormattedText = buildFormat {
    append("[")
    append(format(p.severity))
    append("] ")
    append(p.startPosition.label)
    append(": ")
    append(p.message)
}

fun format(t: Throwable, stacktrace: Boolean, variables: Boolean): FormattedText =
    if (t is EvaluationException)
        buildFormat {
            append("Execution failed".red().bold())
            append(" ")
            append(format(t.position))
            append(":")
            append("\n")
            append(t.message.underline())
            appendLine()
            if (stacktrace) {
                appendLine("Stacktrace: ")
                t.stack.forEach {
                    append("- ")
                    appendLine(format(it, variables))
                }
            }
        }
    else buildFormat {
        append("MPT failed".red().bold())
        append(":")
        append("\n")
        t.message?.let {
            append(it.underline())
        }
        appendLine()
        if (stacktrace) {
            appendLine("Stacktrace: ")
            appendLine(t.stackTraceToString())
        }
    }

/**
 * Renders a field or parameter as its name, then ": type" and " = expression" only when each is
 * present.
 */
fun FieldOrParameter.format(): FormattedText = buildFormat {
    append(name.name())
    type?.let {
        append(": ")
        append(it.shortenText().underline())
    }
    expression?.let {
        append(" = ")
        append(it.shortenText().italic())
    }
}

fun format(d: Declaration, context: MptParserContext): FormattedText = buildFormat {
    when (d) {
        is OperationDeclaration -> {
            append("- operation ")
            append(d.qualifiedName.bold())
            // With more than one parameter, the list is printed one parameter per line, indented
            // four spaces and closed by "  )". Zero or one parameter stays inline through
            // joinToFormat.
            if (d.parameters.size > 1) {
                appendLine("(")
                d.parameters.forEachIndexed { i, p ->
                    append("    " + p.format())
                    if (i < d.parameters.size - 1) append(",")
                    appendLine()
                }
                append("  )")
            } else {
                append("(")
                append(d.parameters.joinToFormat { it.format() })
                append(")")
            }
            append(" -> ")
            // A missing return type is shown as "Nothing".
            append((d.returnType?.type?.shortenText() ?: "Nothing").underline())
        }

        is ConstantDeclaration -> {
            // A constant with no value in the parser context is shown as NullValue, so the line is
            // still printed.
            val value = context.valueForDeclaration(d) ?: NullValue

            appendLine("- constant " + d.qualifiedName.underline() + " = " + value.shortenLabel())
        }

        is TypeDeclaration -> {
            appendLine("- type " + d.qualifiedName.underline())
        }

        is AnnotationDeclaration -> {
            appendLine("- annotation " + d.qualifiedName.underline())
        }
    }
}
