/*
 * Builder that is itself a mutable list of child nodes; build pairs those children with the stored
 * expression in a ParenthesisExpression.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.property

class ParenthesisExpressionBuilder : Builder, MutableList<Node> by mutableListOf() {
/** Return the expression between opening and closing parentheses. */
	var expression by property<Expression>()

	override fun build(): ParenthesisExpression {
		// ArrayList(this) copies the children, so adding to the builder afterwards does not change
		// the built node's list.
		return ParenthesisExpression(ArrayList(this), this.expression)
	}

}
