package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TreeNode

/**
 * An operator between two operands, as a binary expression or an assignment.
 */
interface AbstractBinaryExpression : TreeNode {
    val left: Expression
    val operator: Node
    val right: Expression
}
