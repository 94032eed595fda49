/*
 * A break statement node that holds only its child nodes.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class BreakStatement(override val children: List<Node>) : Statement
