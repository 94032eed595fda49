package com.sellefen.mpt.model.parser

import com.sellefen.mpt.model.documentation.MptCommentParser
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode
import com.sellefen.parser.ast.TreeNode
import com.sellefen.parser.input.StringInput

/**
 * A node that declares a name.
 */
interface Named : TreeNode {
    val name: Name

    /**
     * The text of the comments written just before the node, without their comment marks.
     */
    val rawDocumentation: String
        get() {
            val space = firstLeaf(this)?.previousSpace?.trim() ?: return ""
            return MptCommentParser(StringInput(position.path, space)).readComment().joinToString("\n").trim()
        }
}

private fun firstLeaf(node: Node): TokenNode? = when (node) {
    is TokenNode -> node
    is TreeNode -> node.children.firstNotNullOfOrNull { firstLeaf(it) }
    else -> null
}
