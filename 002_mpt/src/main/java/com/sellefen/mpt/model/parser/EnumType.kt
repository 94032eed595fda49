/*
 * Syntax node for an enumeration type, holding its string literals alongside its child nodes.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class EnumType(
    override val children: List<Node>,
    val literals: List<StringLiteral>
) : TypeExpression
