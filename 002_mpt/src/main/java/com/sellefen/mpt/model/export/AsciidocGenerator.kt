/*
 * Converts a Markdown syntax tree from the intellij-markdown parser into AsciiDoc text. It walks
 * the tree depth-first and appends output to one shared buffer. generate starts the walk at the
 * root node. visitNode chooses output by node type name: container nodes recurse through the base
 * visitor, and leaf nodes copy their text sliced from source. Each call to generate appends to the
 * same buffer.
 */
package com.sellefen.mpt.model.export

import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.ast.visitors.RecursiveVisitor

class AsciidocGenerator(
    val source: String,
    val ast: ASTNode,
    val headingStartLevel: Int = 0
) : RecursiveVisitor() {
    /**
     * Output buffer filled in visit order and never cleared, so its content depends on every
     * earlier visitNode call.
     */
    val content = StringBuilder()

    override fun visitNode(node: ASTNode) {
        // inline link
        if (node.type.name == "INLINE_LINK") {
            val lnkDestNode = node.children.firstOrNull { it.type.name == "LINK_DESTINATION" }
            val lnkTextNode = node.children.firstOrNull { it.type.name == "LINK_TEXT" }
            val dest = lnkDestNode?.getTextInNode(source)

            // Anchor links become cross-references with their text dropped, e.g. destination
            // "#setup" gives "<<#setup>>".
            if (dest != null && dest.startsWith("#")) {
                // document link
                content.append("<<").append(dest).append(">>")
                return
            }

            if (dest == null && lnkTextNode != null) {
                content.append(lnkTextNode.getTextInNode(source))
                return
            }

            // The destination is written first and the raw link text right after it, with nothing
            // in between.
            if (dest != null && lnkTextNode != null) {
                content.append(dest).append(lnkTextNode.getTextInNode(source))
            }

            return
        }
        // table
        if (node.type.name == "TABLE") {
            // The table's rows are visited between the opening and closing "|===" delimiters.
            content.append("[%autowidth.stretch]").append('\n')
            content.append("|===").append('\n')
            super.visitNode(node)
            content.append('\n')
            content.append("|===").append('\n')
            return
        }
        // table separator
        if (node.type.name == "TABLE_SEPARATOR") {
            val ts = node.getTextInNode(source)
            // Separators without a dash are the cell pipes and are copied as-is; the header
            // underline row is the only kind dropped.
            if (!ts.contains("-")) {
                // ignore the line --- --- ---
                content.append(ts)
            }
            return
        }
        // row and header
        if (node.type.name == "ROW" || node.type.name == "HEADER") {
            // a trailing TABLE_SEPARATOR of the row is skipped
            val lastChild = node.children.lastOrNull()?.type?.name
            // Dropping the last separator leaves each row ending on its final cell instead of an
            // extra pipe.
            val nodes = when (lastChild) {
                "TABLE_SEPARATOR" -> node.children.dropLast(1)
                else -> node.children
            }

            nodes.forEach(::visitNode)
            return
        }
        // fence blocks
        if (node.type.name == "CODE_FENCE") {
            val fenceLangNode = node.children.firstOrNull { it.type.name == "FENCE_LANG" }
            if (fenceLangNode != null) {
                val lang = fenceLangNode.getTextInNode(source)
                content.append("[source,$lang]").append('\n')
            } else {
                content.append("[source]").append('\n')
            }
            content.append("----").append('\n')
            super.visitNode(node)
            content.append("----").append('\n')
            return
        }
        // list
        if (node.type.name.endsWith("_LIST") && listNeedExtraEOL(node)) {
            content.append('\n')
            super.visitNode(node)
            return
        }

        // all nodes below don't have children
        if (node.children.isEmpty()) {
            // Code fence markers, the language tag and HTML tags produce no output here.
            when (node.type.name) {
                "ATX_HEADER" -> {
                    // The header's marker leaf is its run of '#' characters, e.g. "##" with
                    // headingStartLevel 1 gives "===", capped at six.
                    val nextLevel = headingStartLevel + node.getTextInNode(source).length
                    content.append("=".repeat(nextLevel.coerceAtMost(6)))
                }

                "HTML_TAG",
                "CODE_FENCE_START",
                "CODE_FENCE_END",
                "FENCE_LANG"
                    -> Unit

                else -> content.append(node.getTextInNode(source))
            }

        } else {
            super.visitNode(node)
        }

    }

    private fun listNeedExtraEOL(node: ASTNode): Boolean {
        val items = node.parent?.children ?: return false
        val idx = items.indexOf(node)
        // A list at index 0 or 1 has no sibling two places back, so it never gets the extra
        // newline.
        if (idx <= 1) return false

        val previousToPreviousElement = items[idx - 2]

        // Two EOLs in a row mark a blank line, so a non-EOL two places back means the list follows
        // text directly.
        return previousToPreviousElement.type.name != "EOL"
    }


    fun generate(): String {
        visitNode(ast)
        return content.toString()
    }

}
