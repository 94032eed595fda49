/*
 * Gathers a cast's child nodes as a list and its three typed parts as properties; build copies the
 * children and passes all four to CastExpression.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.property

public class CastExpressionBuilder : Builder, MutableList<Node> by mutableListOf() {

    public var expression: Expression by property()

    public var operator: KeywordNode<Mpt> by property()

    public var type: TypeReference by property()

    override fun build(): CastExpression = CastExpression(toMutableList(), expression, operator, type)

}
