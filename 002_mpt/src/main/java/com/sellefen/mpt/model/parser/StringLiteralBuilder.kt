/*
 * Accumulates string literal parts and builds a StringLiteral from them.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node

class StringLiteralBuilder : Builder, MutableList<Node> by mutableListOf() {
    private val valueList = mutableListOf<StringLiteralPart>()

    /**
     * A null part adds nothing and returns false; otherwise the part joins both lists in order.
     */
    fun value(value: StringLiteralPart?): Boolean {
        value?.let { valueList.add(it); plusAssign(it) }
        return value != null
    }

    override fun build() = StringLiteral(ArrayList(this), valueList)
}
