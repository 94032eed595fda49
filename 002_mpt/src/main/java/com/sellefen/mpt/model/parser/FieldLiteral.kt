package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

/**
 * Container for a field and an expression, and acts like a regular variable argument.
 */
class FieldLiteral(
    override val children: List<Node>,
    override val name: Name,
    override val type: TypeExpression?,
    override val expression: Expression,
) : Variable, StructuredElementLiteral {
    /**
     * Derived once from the field name so the literal can act as a named argument.
     */
    override val argumentName: String = name.name()
}
