/*
 * Holds a parsed type reference with its type arguments, constraint arguments and nullability.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class TypeReference(
    override val children: List<Node>,
    val type: Reference,
    val typeArguments: List<TypeReference>,
    val constrainArguments: List<Argument>,
    val nullable: Boolean
) : TypeExpression {
    /**
     * True when any direct child's shortenText() equals "(".
     */
    val isConstrainCall: Boolean = children.any { it.shortenText() == "(" }
}
