package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.ReferenceNode
import com.sellefen.parser.ast.TreeNode

/**
 * A name or a path that refers to something declared elsewhere.
 */
interface Reference : TreeNode, ReferenceNode {
    /**
     * The text referred to, without spaces, comments or backticks, as "mpt::Test".
     */
    val reference: String
        get() = children.joinToString("") { it.content }
}
