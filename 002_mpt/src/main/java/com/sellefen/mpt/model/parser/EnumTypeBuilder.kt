/*
 * Gathers child nodes and string literals, then builds an EnumType from a copy of the nodes plus
 * the literal list.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node

class EnumTypeBuilder() : Builder, MutableList<Node> by ArrayList() {
    private val literals = mutableListOf<StringLiteral>()

    /**
     * A null value is skipped and returns false.
     */
    fun literal(value: StringLiteral?): Boolean {
        if (value != null) {
            literals.add(value)
            add(value)
        }
        return value != null
    }

    override fun build(): EnumType{
        return EnumType(
            ArrayList(this),
            literals
        )
    }
}
