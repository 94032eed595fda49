/*
 * Converts an item, which must be an OtherItem, into a single-element value list.
 */
package com.sellefen.mpt.ui.model

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.Value

import mui.Item
import mui.OtherItem

suspend fun EvaluationContext.openTab(item: Item): List<Value> {

    return listOf((item as OtherItem).toMpt(parser))
}
