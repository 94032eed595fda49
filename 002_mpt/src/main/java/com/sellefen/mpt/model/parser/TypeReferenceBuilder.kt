/*
 * Collects a type reference's parts both as ordered children and as typed fields, which build()
 * combines into a TypeReference.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.TokenNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class TypeReferenceBuilder : Builder, MutableList<Node> by mutableListOf() {
    var type: Reference by property()
    private val typeArgumentList = mutableListOf<TypeReference>()
    private val constrainArgumentList = mutableListOf<Argument>()
    var nullable: TokenNode? by optional()

    /**
     * Adds a non-null value to the type arguments and the child list and returns true. A null adds
     * nothing and returns false.
     */
    fun typeArgument(value: TypeReference?) = value != null.also {
        typeArgumentList.add(value ?: return@also)
        add(value)
    }

    fun constrainArgument(value: Argument?) = value != null.also {
        constrainArgumentList.add(value ?: return@also)
        add(value)
    }

    override fun build(): TypeReference {
        return TypeReference(
            ArrayList(this), type, typeArgumentList, constrainArgumentList, nullable != null
        )
    }
}
