/*
 * Renders parsed units and their declarations into a single Typst document. The public typst
 * property writes a cmarker import line, then one module section for each unit that has
 * declarations. Each section shows the module's documentation and dependencies, then groups the
 * declarations by file. Operations and user types each get a label, a heading, their full
 * documentation, an optional prototype code block and a bullet list of fields or parameters. All
 * documentation text goes through renderMarkdown, which turns each markdown fragment into a
 * cmarker.render call on an escaped string literal.
 */
package com.sellefen.mpt.model.export

import com.sellefen.mpt.model.MptParsedUnit
import com.sellefen.mpt.model.documentation.Documentation
import com.sellefen.mpt.model.documentation.documentation
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.Structure
import com.sellefen.mpt.model.parser.UserTypeDeclaration

val List<Pair<MptParsedUnit, List<Declaration>>>.typst: String
    get() = buildString {
        appendLine("""#import "@preview/cmarker:0.1.1" """)

        // A unit with an empty declaration list is skipped entirely, even if its module carries
        // documentation.
        this@typst
            .filter { it.second.isNotEmpty() }
            .forEach { (unit, declarations) ->
                append(typstModule(unit, declarations))
            }
    }

private fun typstModule(unit: MptParsedUnit, declarations: List<Declaration>): String = buildString {
    appendLine("= Module ${unit.name}")
    appendLine()
    // Documentation and dependencies are written only when the unit has a model; otherwise the
    // section goes straight to the declarations.
    unit.model?.also { module ->
        appendLine(module.documentation.fullTypst(2))

        appendLine("== Dependencies")
        appendLine()

        for (it in module.implicitDependencies)
            appendLine("- `$it`")
        for (it in module.declaredDependencies)
            appendLine("- `$it`")

        appendLine()
    }

    appendLine("== Declarations")
    appendLine()

    declarations
        .groupBy { it.file }
        .toList()
        // "module.mpt" comes first, the other files follow by name
        .sortedWith { (f1, _), (f2, _) ->
            when {
                // The groupBy keys are unique, so both sides are never "module.mpt" at once. For
                // example, files b.mpt, module.mpt and a.mpt come out as module.mpt, a.mpt, b.mpt.
                f1 == "module.mpt" -> -1
                f2 == "module.mpt" -> 1
                else -> f1.compareTo(f2)
            }
        }
        .forEach { (file, declarations) ->
            appendLine("=== `$file`")
            appendLine()
            for (it in declarations)
                // A declaration that is neither a type nor an operation produces no output, but
                // its file heading is still written.
                when (it) {
                    is UserTypeDeclaration -> append(it.typst())
                    is OperationDeclaration -> append(it.typst())
                    else -> {}
                }
            appendLine()
        }
}

private fun Documentation.fullTypst(
    headingStartLevel: Int = 0,
    inText: Boolean = true,
): String = buildString {
    // Each category becomes a heading with headingStartLevel equals signs, so level 4 with name
    // "returns" gives "==== Returns". The "<uncategorized>" category gets body text without a
    // heading.
    this@fullTypst.categories.forEach { category ->
        if (category.name != "<uncategorized>")
            appendLine("${"=".repeat(headingStartLevel)} ${category.name.replaceFirstChar { it.uppercase() }}")
                .appendLine()

        appendLine(category.content.renderMarkdown(inText))
        appendLine()
    }
}

private fun Documentation.shortTypst(
    inText: Boolean = true,
): String = buildString {
    // The fallbacks are tried in order: a category named description (ignoring case), then the
    // uncategorized category, then the Documentation's own toString.
    val shortDesc = this@shortTypst.categories.firstOrNull { it.name.equals("description", true) }?.content
        ?: this@shortTypst.categories.firstOrNull { it.name == "<uncategorized>" }?.content
        ?: this@shortTypst.toString()

    appendLine(shortDesc.renderMarkdown(inText))
    appendLine()
}

/**
 * Backslashes are escaped before quotes, because the reverse order would double the backslash
 * added in front of each quote. With inText false the leading # is dropped, which suits code mode.
 */
private fun String.renderMarkdown(inText: Boolean = true): String = """
    ${if (inText) "#" else ""}cmarker.render("${replace("\\", "\\\\").replace("\"", "\\\"")}")
""".trimIndent()

fun OperationDeclaration.typst(prototype: Boolean = true): String = buildString {
    val simpleName = name.name()

    // The qualified-name label lets other Typst text reference this declaration.
    appendLine("<$qualifiedName>")
    appendLine("==== Operation $simpleName")
    appendLine()

    appendLine(documentation.fullTypst(4))
    appendLine()

    if (prototype) {
        appendLine("Prototype for `$simpleName`:")
        appendLine("```mpt")
        appendLine(shortenText())
        appendLine("```")
        appendLine()
    }

    if (parameters.isNotEmpty())
        appendLine(parameters.documentationTypstTable())
}

fun UserTypeDeclaration.typst(prototype: Boolean = true): String = buildString {
    appendLine("<$qualifiedName>")
    val simpleName = name.name()
    appendLine("==== Type $simpleName")
    appendLine(documentation.fullTypst(4))
    appendLine()

    if (prototype) {
        appendLine("Prototype for `$simpleName`:")
        appendLine("```mpt")
        appendLine(type.text())
        appendLine("```")
        appendLine()
    }

    when (val type = type) {
        is Structure -> appendLine(type.fields.documentationTypstTable())
        else -> {}
    }
}

/**
 * Each entry shows the shortened source text as inline code, followed only by its short
 * description.
 */
fun List<FieldOrParameter>.documentationTypstTable() = buildString {
    this@documentationTypstTable.forEach { p ->
        appendLine("- `${p.shortenText()}`")
        appendLine()
        appendLine(p.documentation.shortTypst())
        appendLine()
    }
}
