/*
 * Gathers a variable declaration's child nodes and parts during parsing, then copies them into a
 * VariableDeclaration.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class VariableDeclarationBuilder : Builder, MutableList<Node> by mutableListOf() {
    var name by property<Name>()
    /**
     * Optional, so a declaration without an explicit type builds with a null type.
     */
    var forcedType by optional<TypeExpression>()
    var expression by property<Expression>()

    override fun build(): VariableDeclaration {
        return VariableDeclaration(
            children = ArrayList(this),
            name = name,
            type = forcedType,
            expression = expression
        )
    }
}
