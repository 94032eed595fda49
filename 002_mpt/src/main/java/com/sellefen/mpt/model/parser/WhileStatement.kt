package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode

/**
 * Оператор цикла `while`.
 *
 * @param expression управляющие условие
 * @param loop тело цикла
 */
class WhileStatement(
    override val children: List<Node>,
    val expression: Expression,
    val loop: List<Statement>
) : Statement, ControlStatement {
    /**
     * The id depends only on the starting character, so two loops at the same character share it.
     */
    override val id = "while${position.character}"
    override val label = "while ${expression.shortenText()}"
}
