/*
 * Models an operation type from its child nodes, parameter entries and return type, plus an
 * incomplete flag.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class OperationType(
    override val children: List<Node>,
    val inTypes: List<FieldOrParameter>,
    val returnType: TypeReference,
    val incomplete: Boolean
) : TypeExpression
