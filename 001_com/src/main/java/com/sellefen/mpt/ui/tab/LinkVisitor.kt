/*
 * Extracts a link destination from a markdown tree. Visiting goes depth-first through the
 * children. Each LINK_DESTINATION node it finds writes its unescaped text, read from
 * model.content, into linkTarget and is not descended into, so the last destination in tree order
 * wins.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.runtime.MutableState
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.utils.getUnescapedTextInNode
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.visitors.Visitor

internal class LinkVisitor(
    private val linkTarget: MutableState<String>,
    private val model: MarkdownComponentModel,
) : Visitor {
    override fun visitNode(node: ASTNode) {
        if (node.type == MarkdownElementTypes.LINK_DESTINATION) {
            linkTarget.value = node.getUnescapedTextInNode(model.content)
        } else {
            node.children.forEach(::visitNode)
        }
    }
}
