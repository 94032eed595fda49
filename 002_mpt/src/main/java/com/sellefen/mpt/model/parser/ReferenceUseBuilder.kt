/*
 * Accumulates the nodes parsed for a reference use and turns them into a ReferenceUse. Each
 * accepted type argument or argument goes into its own typed list and also into the shared child
 * list. The built node therefore keeps source order across both kinds while still exposing each
 * kind separately.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class ReferenceUseBuilder: Builder, MutableList<Node> by mutableListOf() {
    var name: Reference by property()
    var partial: KeywordNode<Mpt>? by optional()

    private val typeArgumentList: MutableList<TypeReference> = mutableListOf()
    private val argumentList: MutableList<Argument> = mutableListOf()

    @Suppress("unused")
    fun typeArgument(value: TypeReference?): Boolean {
        value?.let {
            typeArgumentList.add(value)
            add(value)
        }
        // A null value adds nothing and yields false, so the caller can tell whether anything was
        // taken.
        return value != null
    }

    @Suppress("unused")
    fun argument(value: Argument?): Boolean {
        value?.let {
            argumentList.add(value)
            add(value)
        }
        return value != null
    }

    /**
     * The child list is copied into a new ArrayList, and partial becomes a flag that is true
     * whenever the keyword node was present.
     */
    override fun build() = ReferenceUse(
            ArrayList(this),
            name,
            typeArgumentList,
            argumentList,
            partial != null
    )
}
