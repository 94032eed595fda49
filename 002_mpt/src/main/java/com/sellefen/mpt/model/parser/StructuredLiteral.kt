/*
 * AST literal for a structured value: an optional type and its element literals.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class StructuredLiteral(override val children: List<Node>, val type: TypeReference?, val value: List<StructuredElementLiteral>) : Literal
