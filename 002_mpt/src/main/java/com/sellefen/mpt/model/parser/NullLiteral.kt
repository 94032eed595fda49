/*
 * Literal node for null that keeps only its child nodes.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class NullLiteral(override val children: List<Node>) : Literal
