/*
 * Literal syntax-tree node holding its children and parsed Int value.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class IntLiteral(override val children: List<Node>, val value: Int) : Literal
