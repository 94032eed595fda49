/*
 * Renders parsed modules and their declarations as one AsciiDoc document. The public list
 * extension writes a level-two heading for each module. It adds the module's model documentation
 * and a dependency list when a model exists, then one level-four section per type or operation
 * declaration. Type expressions, fields and parameters render inside verbatim listing blocks,
 * where punctuation and keywords are wrapped in token and keyword roles. Markdown documentation
 * goes through the GFM parser and AsciidocGenerator with a heading offset, so its headings nest
 * under the section that holds it.
 */
package com.sellefen.mpt.model.export

import com.sellefen.mpt.model.MptParsedUnit
import com.sellefen.mpt.model.documentation.Documentation
import com.sellefen.mpt.model.documentation.documentation
import com.sellefen.mpt.model.parser.ConstrainedType
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.EnumType
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.OperationType
import com.sellefen.mpt.model.parser.Structure
import com.sellefen.mpt.model.parser.TypeExpression
import com.sellefen.mpt.model.parser.TypeReference
import com.sellefen.mpt.model.parser.UserTypeDeclaration

import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

val List<Pair<MptParsedUnit, List<Declaration>>>.asciidoc: String
    get() {
        val asciidoc = StringBuilder()
        // A module whose declaration list is empty produces no output, not even its heading; the
        // remaining modules are appended in list order.
        this.filter { it.second.isNotEmpty() }.forEach { (moduleDeclaration, declarations) ->
            asciidoc.append(asciidocModule(moduleDeclaration, declarations))
        }
        return asciidoc.toString()
    }

private fun asciidocModule(
    module: MptParsedUnit,
    declarations: List<Declaration>
): String {
    val asciidoc = StringBuilder()

    asciidoc.append("== Module " + module.name).appendLine()
    asciidoc.appendLine()

    // The documentation and dependency part is written only when the unit has a model; implicit
    // dependencies come before declared ones, each as a "- " bullet.
    if (module.model != null) {
        val model = module.model!!

        asciidoc.append(model.documentation.fullAsciidoc(2)).appendLine()
        asciidoc.append("=== Dependencies").appendLine()
        asciidoc.appendLine()
        model.implicitDependencies.forEach {
            asciidoc.append("- $it").appendLine()
        }
        model.declaredDependencies.forEach {
            asciidoc.append("- $it").appendLine()
        }
        asciidoc.appendLine()
    }

    // Declarations
    asciidoc.append("=== Declarations").appendLine()
    asciidoc.appendLine()

    // Only UserTypeDeclaration and OperationDeclaration produce output, both with their prototype
    // block; any other Declaration subtype is skipped without a trace.
    declarations.forEach { declaration ->
        when (declaration) {
            is UserTypeDeclaration -> asciidoc.append(declaration.asciidoc())
            is OperationDeclaration -> asciidoc.append(declaration.asciidoc())
            else -> {}
        }
    }

    asciidoc.appendLine()
    return asciidoc.toString()
}

/**
 * Each category gets a heading one level below headingStartLevel, so level 4 gives five equals
 * signs and a category "examples" becomes "===== Examples"; the "<uncategorized>" category gets
 * its content but no heading, and its Markdown headings are shifted by the same offset.
 */
private fun Documentation.fullAsciidoc(headingStartLevel: Int = 0): String {
    val asciidoc = StringBuilder()

    this.categories.forEach { category ->
        if (category.name != "<uncategorized>") {
            val headerQuote = "=".repeat(headingStartLevel + 1)
            val name = category.name.replaceFirstChar { it.uppercase() }
            asciidoc.append("$headerQuote $name").appendLine()
            asciidoc.appendLine()
        }

        asciidoc.append(category.content.markdownToAsciidoc(headingStartLevel)).appendLine()
        asciidoc.appendLine()
    }

    return asciidoc.toString()
}

private val Documentation.shortAsciidoc: String
    get() {
        val asciidoc = StringBuilder()

        // Falls back from a "description" category (any case) to the "<uncategorized>" one, and
        // finally to the whole Documentation's toString; the text is converted with no heading
        // offset and always ends with a blank line.
        val doc = this.categories.find { it.name.equals("description", ignoreCase = true) }?.content
            ?: this.categories.find { it.name == "<uncategorized>" }?.content
            ?: this.toString()

        asciidoc.append(doc.markdownToAsciidoc()).appendLine()
        asciidoc.appendLine()

        return asciidoc.toString()
    }

/**
 * Builds "name : type = default" with the colon and equals sign in the token role; the type part
 * is left out when type is null, and the default when showDefault is false or there is no
 * expression.
 */
private fun FieldOrParameter.asciidoc(
    showDefault: Boolean = true
): String {
    val asciidoc = StringBuilder()
    asciidoc.append(this.name.name())

    if (this.type != null) {
        asciidoc.append(" [token]#:# ")
        asciidoc.append(this.type!!.asciidoc)
    }

    if (showDefault && this.expression != null) {
        asciidoc.append(" [token]#=# ")
        asciidoc.append(this.expression!!.shortenText())
    }

    return asciidoc.toString()
}

fun OperationDeclaration.asciidoc(prototype: Boolean = true): String {
    val asciidoc = StringBuilder()
    val simpleName = this.name.name()

    // The anchor uses the qualified name, so two operations with the same simple name in different
    // modules still get distinct ids.
    asciidoc.append("[#${this.qualifiedName}]").appendLine()
    asciidoc.append("==== Operation $simpleName").appendLine()
    asciidoc.appendLine()
    asciidoc.append(this.documentation.fullAsciidoc(4)).appendLine()
    asciidoc.appendLine()

    // Prototype
    if (prototype) {
        asciidoc.append(".Prototype for `$simpleName`").appendLine()
        asciidoc.append("[subs=\"verbatim,quotes\"]").appendLine()
        asciidoc.append("----").appendLine()
        asciidoc.append("[keyword]#operation# $simpleName [token]#(#")
        // With parameters, each goes on its own line indented four spaces, with a comma after all
        // but the last, e.g. "(", "    a : X ,", "    b : Y", " )"; with none the result stays on
        // one line as "( )".
        if (this.parameters.isNotEmpty()) {
            asciidoc.appendLine()
            this.parameters.forEachIndexed { index, p ->
                asciidoc.append(" ".repeat(4) + p.asciidoc())
                if (index < this.parameters.size - 1) asciidoc.append(" [token]#,#")
                asciidoc.appendLine()
            }
        }
        asciidoc.append(" [token]#)#")
        if (this.returnType != null) {
            asciidoc.append(" [token]#-># ").append(this.returnType!!.asciidoc)
        }
        asciidoc.appendLine()
        asciidoc.append("----").appendLine()
        asciidoc.appendLine()
    }

    // Properties
    if (this.parameters.isNotEmpty()) {
        asciidoc.append(this.parameters.documentationAsciidocTable()).appendLine()
    }

    return asciidoc.toString()
}

/**
 * Recurses through type arguments, constrained base types, parameters and mixins, so nested
 * expressions render inline in the same token style.
 */
internal val TypeExpression.asciidoc: String
    get() {
        val asciidoc = StringBuilder()

        when (this) {
            is TypeReference -> {
                asciidoc.append(this.type.shortenText())
                if (typeArguments.isNotEmpty()) {
                    asciidoc.append(" [token]#<#").append(" ")
                    typeArguments.forEachIndexed { index, a ->
                        asciidoc.append(a.asciidoc)
                        if (index < typeArguments.size - 1) asciidoc.append(" [token]#,#").append(" ")
                    }
                    asciidoc.append(" [token]#>#")
                }
            }

            is ConstrainedType -> {
                asciidoc.append(this.type.asciidoc)
                if (parameters.isNotEmpty()) {
                    asciidoc.append(" [token]#(#").append(" ")
                    parameters.forEachIndexed { index, a ->
                        asciidoc.append(a.asciidoc(true))
                        if (index < parameters.size - 1) asciidoc.append(" [token]#,#").append(" ")
                    }
                    asciidoc.append(" [token]#)#").append(" ")
                }
                asciidoc.appendLine()
                asciidoc.append("    [keyword]#where#").append(" ").append(this.constrain.shortenText())
            }

            is EnumType -> {
                asciidoc.append(this.shortenText())
            }

            is OperationType -> {
                asciidoc.append(this.shortenText())
            }

            is Structure -> {
                // Each mixin is followed by a space, with commas between mixins; fields then go
                // one per line, indented four spaces, and the closing brace ends with a newline.
                mixins.forEachIndexed { index, mixin ->
                    asciidoc.append(mixin.asciidoc)
                    if (index < mixins.size - 1) asciidoc.append(" [token]#,#").append(" ")
                    asciidoc.append(" ")
                }
                asciidoc.append("[token]#{#").appendLine()
                fields.forEachIndexed { index, field ->
                    asciidoc.append(" ".repeat(4))
                    asciidoc.append(field.asciidoc(true))
                    if (index < fields.size - 1) asciidoc.append(" [token]#,#").append(" ")
                    asciidoc.appendLine()
                }

                asciidoc.append("[token]#}#").appendLine()
            }
        }

        return asciidoc.toString()
    }

/**
 * Unlike the operation section, no blank line separates the heading from the documentation.
 */
fun UserTypeDeclaration.asciidoc(prototype: Boolean = true): String {
    val asciidoc = StringBuilder()

    asciidoc.append("[#${this.qualifiedName}]").appendLine()
    val simpleName = this.name.name()
    asciidoc.append("==== Type $simpleName").appendLine()
    asciidoc.append(this.documentation.fullAsciidoc(4)).appendLine()
    asciidoc.appendLine()

    // Prototype
    if (prototype) {
        asciidoc.append(".Prototype for `$simpleName`").appendLine()
        asciidoc.append("[subs=\"verbatim,quotes\"]").appendLine()
        asciidoc.append("----").appendLine()
        asciidoc.append("[keyword]#type# $simpleName [token]#:#").append(" ")
        asciidoc.append(this.type.asciidoc)
        asciidoc.appendLine()
        asciidoc.append("----").appendLine()
        asciidoc.appendLine()
    }

    // Properties
    if (this.type is Structure) {
        asciidoc.append((this.type as Structure).fields.documentationAsciidocTable()).appendLine()
    }

    return asciidoc.toString()
}

/**
 * A new GFM flavour and parser are created on every call; headingStartLevel is handed to
 * AsciidocGenerator to shift the converted headings.
 */
private fun String.markdownToAsciidoc(headingStartLevel: Int = 0): String {
    val flavour = GFMFlavourDescriptor()
    val parsedTree = MarkdownParser(flavour).buildMarkdownTreeFromString(this)
    val asciiDoctorExporter = AsciidocGenerator(this, parsedTree, headingStartLevel)
    val asciidoc = asciiDoctorExporter.generate()
    return asciidoc
}

/**
 * Produces an AsciiDoc bullet list: each item shows the field or parameter in monospace with its
 * default, and the "+" continuation line attaches its short documentation to that same item.
 */
fun List<FieldOrParameter>.documentationAsciidocTable(): String {
    val exportedRows = StringBuilder()
    this.forEach {
        exportedRows.append("* `${it.asciidoc()}`").appendLine()
        exportedRows.append("+").appendLine()
        exportedRows.append(it.documentation.shortAsciidoc)
        exportedRows.appendLine()
    }
    return exportedRows.toString()
}
