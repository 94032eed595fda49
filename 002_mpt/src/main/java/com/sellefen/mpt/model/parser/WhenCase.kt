/*
 * Holds one branch of a when: optional condition, statements, and display id and label.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class WhenCase(override val children: List<Node>, val condition: Expression?, val then: Statements) :
    ControlStatement {
    override val id: String = "when" + position.character
    /**
     * A null condition marks the else branch, labelled "when else".
     */
    override val label: String = "when " + (condition?.shortenText() ?: "else")
}
