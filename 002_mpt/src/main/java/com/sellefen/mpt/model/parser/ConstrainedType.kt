/*
 * Syntax node that pairs a type reference and parameters with a constraint expression and an
 * optional message.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class ConstrainedType(
    override val children: List<Node>,
    val type: TypeReference,
    val parameters: List<FieldOrParameter>,
    val constrain: Expression,
    val message: Expression?
) : TypeExpression
