/*
 * Collects child nodes and one expression for an ExpressionLiteralPart.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.property

class ExpressionLiteralPartBuilder() : Builder, MutableList<Node> by ArrayList() {
    var expression by property<Expression>()

    /**
     * The node list is copied, so later changes to this builder leave the built part unchanged.
     */
    override fun build(): ExpressionLiteralPart {
        return ExpressionLiteralPart(
            ArrayList(this),
            expression
        )
    }
}
