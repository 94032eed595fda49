/*
 * Literal node holding its child nodes together with a Double value.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class RealLiteral(override val children: List<Node>, val value: Double) : Literal {
	
}
