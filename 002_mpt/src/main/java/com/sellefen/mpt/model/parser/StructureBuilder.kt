/*
 * Collects mixins and fields for a structure, adding each to its typed list and to the shared
 * child list, which keeps their mixed order.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node

class StructureBuilder : Builder, MutableList<Node> by mutableListOf() {
    private val mixingList = mutableListOf<TypeReference>()
    private val fieldList = mutableListOf<Field>()

    fun mixin(value: TypeReference?): Boolean {
        value?.let { mixingList.add(it); plusAssign(it) }
        return value != null
    }

    fun field(value: Field?): Boolean {
        value?.let { fieldList.add(it); plusAssign(it) }
        return value != null
    }

    /**
     * Children are copied; the typed lists are passed uncopied.
     */
    override fun build() = Structure(ArrayList(this), mixingList, fieldList)
}
