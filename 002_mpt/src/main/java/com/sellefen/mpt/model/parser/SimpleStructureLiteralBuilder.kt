/*
 * Gathers child nodes, an optional unfold keyword and an element expression, and builds a
 * ListElementLiteral from them.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class SimpleStructureLiteralBuilder: MutableList<Node> by mutableListOf(), Builder {
    var unfold: KeywordNode<Mpt>? by optional()
    var expression: Expression by property()

    override fun build(): ListElementLiteral {
        // The copied list keeps later changes to this builder out of the built literal.
        return ListElementLiteral(ArrayList(this), unfold, expression)
    }
}
