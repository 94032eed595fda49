/*
 * An operation body pairing its syntax-tree children with its parsed statements.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class Statements(
    override val children: List<Node>,
    val statements: List<Statement>,
) : OperationBody
