/*
 * Holds a parsed when expression: its child nodes and its branches, in list order.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class WhenExpression(override val children: List<Node>, val cases: List<WhenCase>) : Expression
