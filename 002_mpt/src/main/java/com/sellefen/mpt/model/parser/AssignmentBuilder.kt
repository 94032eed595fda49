/*
 * Collects an assignment's child nodes as a mutable list and builds an Assignment from them plus
 * the assigned target, operator and expression.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode
import com.sellefen.parser.ast.property

internal class AssignmentBuilder : Builder, MutableList<Node> by ArrayList() {
    var assigned: VariableAssignment by property()
    var operator: TokenNode by property()
    var expression: Expression by property()
    /**
     * The list is copied, so nodes added to the builder later do not change the built node's
     * children.
     */
    override fun build(): Assignment = Assignment(ArrayList(this), assigned, operator, expression)
}
