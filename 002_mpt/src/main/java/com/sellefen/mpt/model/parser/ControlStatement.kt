package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.TreeNode

/**
 * A node that opens a block of its own.
 */
sealed interface ControlStatement : TreeNode {
    /**
     * Tells the blocks of a declaration apart, from the kind and the place of the node.
     */
    val id: String

    /**
     * A short text for the user.
     */
    val label: String
}
