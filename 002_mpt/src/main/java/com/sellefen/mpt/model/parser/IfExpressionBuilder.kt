/*
 * Collects child nodes through the delegated mutable list and named parts through delegated
 * properties, then builds an IfExpression from both.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class IfExpressionBuilder: Builder, MutableList<Node> by mutableListOf() {
    var condition: Expression by property()
    var then: Statements by property()
    var otherwise: Statements? by optional()

    /**
     * ArrayList copies the children so the built node keeps them apart from the builder.
     */
    override fun build() = IfExpression(ArrayList(this), condition, then, otherwise)
}
