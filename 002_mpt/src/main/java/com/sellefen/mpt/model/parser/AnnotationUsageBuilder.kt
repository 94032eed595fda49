/*
 * Accumulates the parsed pieces of one annotation usage. Each accepted type argument or argument
 * is added to its own typed list and also to the ordered child-node list, and build() combines
 * them all into an AnnotationUsage.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property
import com.sellefen.parser.ast.TokenNode

internal class AnnotationUsageBuilder :
    Builder,
    MutableList<Node> by mutableListOf() {

    var scope: TokenNode? by optional()

    var annotation: Reference by property()

    private val typeArgumentList = mutableListOf<TypeReference>()

    /**
     * A null value records nothing. The method returns true only when the value was added to both
     * typeArgumentList and the node list.
     */
    fun typeArgument(value: TypeReference?): Boolean {
        if(value != null) {
            typeArgumentList.add(value)
            add(value)
        }

        return value != null
    }

    private val argumentList: MutableList<Argument> = mutableListOf()

    /**
     * Same contract as typeArgument: a null argument is ignored and the method returns false.
     */
    fun argument(value: Argument?): Boolean {
        if (value != null) {
            argumentList.add(value)
            add(value)
        }

        return value != null
    }

    /**
     * toMutableList copies the children, so later additions to this builder do not change the
     * built node's children list.
     */
    override fun build(): AnnotationUsage =
        AnnotationUsage(
            this.toMutableList(),
            scope,
            annotation,
            typeArgumentList,
            argumentList
        )
}
