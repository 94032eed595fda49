/*
 * Builds an item's children as an interpreter list value. run first converts the base children
 * into a list typed as elements; when contributors are enabled, it also converts the item and tree
 * path and passes the list through each matching contributor in turn.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.ui.model.item.baseChildren
import mui.Element
import mui.Item

internal class ServicesBuildItemChildrenResult2(private val item: Item, private val services: Services,
                                                private val useContributors: Boolean, private val treePath: List<Item>) {
    suspend fun run(execution: MptExecutionContext): Value {
        val base = baseChildren(item, execution)
        val children: Value = ListValue(base.map { it.toMpt(services.mpt) }.toMutableList(), listResolvedType(Element.mptType(services.mpt)))

        // With contributors off, the base list is returned without converting the item or path.
        if (!useContributors) return children
        val mpt = execution.parser
        val mptItem = item.toMpt(mpt)
        // Contributors are matched by comparing this name with their structured type's qualified
        // name.
        val qualifiedName = mptItem.type.qualifiedName
        // The tree path becomes a list value of items, each contributor's second argument.
        val mptTreePath = treePath.value(Item.mptType(mpt)) { it.toMpt(mpt) }

        // Contributors registered for the item's type rework the children one after another.
        return services.itemChildrenContributors.filter { qualifiedName == ((it.tType as? StructuredResolvedType)?.qualifiedName) }
            .fold(children, { acc, it ->
                it._operation.runWithValues(execution, execution.stack.currentNode, listOf(acc, mptTreePath, mptItem)) as Value
            })
    }
}
