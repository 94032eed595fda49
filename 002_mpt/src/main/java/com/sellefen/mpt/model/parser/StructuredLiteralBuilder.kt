/*
 * Builds a StructuredLiteral from an optional type reference and element literals, and appends
 * each element to the child list as well.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional

class StructuredLiteralBuilder : Builder, MutableList<Node> by mutableListOf() {
    var type : TypeReference? by optional()
    private val valueList = mutableListOf<StructuredElementLiteral>()

    /**
     * A null element is skipped and reported as false.
     */
    fun value(value: StructuredElementLiteral?): Boolean {
        value?.let { valueList.add(it); plusAssign(it) }
        return value != null
    }

    override fun build() = StructuredLiteral(ArrayList(this), type, valueList)
}
