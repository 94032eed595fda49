/*
 * Gathers an operation type during parsing: each added node stays in order in the list itself,
 * inputs are also kept apart, and build turns them into an OperationType.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class OperationTypeBuilder : Builder, MutableList<Node> by arrayListOf() {
    private val inTypeList: MutableList<FieldOrParameter> = arrayListOf()

    var returnType: TypeReference by property()

    var incomplete: TokenNode? by optional()

    fun inType(`in`: FieldOrParameter?): Boolean {
        if (`in` != null) {
            inTypeList.add(`in`)
            add(`in`)
        }
        return `in` != null
    }

    override fun build(): OperationType {
        // The children are copied into a new list; the last flag is true only when an incomplete
        // token was recorded.
        return OperationType(ArrayList(this), inTypeList, returnType, incomplete != null)
    }
}
