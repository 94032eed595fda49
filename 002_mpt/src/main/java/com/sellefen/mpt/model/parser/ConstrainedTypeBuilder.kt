/*
 * Gathers a constrained type's parts in parse order, keeping every received node in its child
 * list, and build() assembles a ConstrainedType with a copy of those children.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class ConstrainedTypeBuilder : Builder, MutableList<Node> by arrayListOf() {

    var type by property<TypeReference>()
    var constrain by property<Expression>()
    var message by optional<Expression?>()

    private val parameterList = mutableListOf<FieldOrParameter>()

    /**
     * A null value is skipped and returns false; a parameter is kept both as typed data and as a
     * child node.
     */
    fun parameter(value: FieldOrParameter?): Boolean {
        if (value != null) {
            parameterList += value
            add(value)
        }
        return value != null
    }

    override fun build(): ConstrainedType = ConstrainedType(
        children = ArrayList(this),
        type = type,
        parameters = parameterList,
        constrain = constrain,
        message = message
    )
}
