/*
 * Cast node holding the full child list plus its operand, cast keyword and target type as typed
 * fields.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node

public class CastExpression(
        override val children: List<Node>,
        public val expression: Expression,
        public val operator: KeywordNode<Mpt>,
        public val type: TypeReference
) : Expression
