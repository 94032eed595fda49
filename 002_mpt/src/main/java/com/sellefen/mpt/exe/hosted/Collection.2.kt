/*
 * Implements hosted list and map operations. Each function reads its named arguments, converts
 * them with toList, toTextMap, textValue or intValue, and wraps a newly built collection in
 * MptValue.List or MptValue.TextMap. The collections are combined with Kotlin's non-mutating plus,
 * minus and filter operators, so the argument collections are not edited in place. Map keys are
 * handled as text, while list elements are matched with mptValuesEqual.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

internal suspend fun mptPutAllToMap(
    context: EvaluationContext,
    callSite: TreeNode,
    definition: OperationDeclaration,
    arguments: Map<String, Value?>,
): Value {
    val map = requireDocumentArgument(definition, arguments, "map", -1, callSite).toTextMap()
    val items = requireDocumentArgument(definition, arguments, "items", -1, callSite).toTextMap()
    // When both maps hold a key, plus keeps the value from items: map {a:1} with items {a:2, b:3}
    // gives {a:2, b:3}.
    return MptValue.TextMap(map + items)
}

internal suspend fun mptRemoveFromList(
    context: EvaluationContext,
    callSite: TreeNode,
    definition: OperationDeclaration,
    arguments: Map<String, Value?>,
): Value {
    val list = requireDocumentArgument(definition, arguments, "list", -1, callSite).toList()
    val value = requireArgument(definition, arguments, "value", -1, callSite)
    // Only the first element equal under mptValuesEqual is dropped: removing x from [x, y, x]
    // gives [y, x]. With no match, the list is returned as it is.
    val index = list.indexOfFirst { mptValuesEqual(it, value) }

    return if (index == -1) {
        MptValue.List(list)
    } else {
        MptValue.List(list.filterIndexed { itemIndex, _ -> itemIndex != index })
    }
}

internal suspend fun mptRemoveFromMap(
    context: EvaluationContext,
    callSite: TreeNode,
    definition: OperationDeclaration,
    arguments: Map<String, Value?>,
): Value {
    val map = requireDocumentArgument(definition, arguments, "map", -1, callSite).toTextMap()
    val key = requireDocumentArgument(definition, arguments, "key", -1, callSite).textValue()
    // A key that is not in the map yields a map with the same entries.
    return MptValue.TextMap(map - key)
}

internal suspend fun mptRemoveAllFromList(
    context: EvaluationContext,
    callSite: TreeNode,
    definition: OperationDeclaration,
    arguments: Map<String, Value?>,
): Value {
    val list = requireDocumentArgument(definition, arguments, "list", -1, callSite).toList()
    val value = requireArgument(definition, arguments, "value", -1, callSite)
    // Unlike mptRemoveFromList, every equal element is removed: removing x from [x, y, x] gives
    // [y].
    return MptValue.List(list.filterNot { mptValuesEqual(it, value) })
}

internal suspend fun mptRemoveAllFromMap(
    context: EvaluationContext,
    callSite: TreeNode,
    definition: OperationDeclaration,
    arguments: Map<String, Value?>,
): Value {
    val map = requireDocumentArgument(definition, arguments, "map", -1, callSite).toTextMap()
    // Keys are turned to text and gathered in a set, so repeated keys collapse and keys absent
    // from the map are ignored.
    val keys = requireDocumentArgument(definition, arguments, "keys", -1, callSite).toList()
        .map { keyValue -> keyValue.textValue() }
        .toSet()
    return MptValue.TextMap(map.filterKeys { it !in keys })
}

internal suspend fun mptRemoveAtFromList(
    context: EvaluationContext,
    callSite: TreeNode,
    definition: OperationDeclaration,
    arguments: Map<String, Value?>,
): Value {
    val list = requireDocumentArgument(definition, arguments, "list", -1, callSite).toList()
    val index = requireDocumentArgument(definition, arguments, "index", -1, callSite).intValue("index")

    // An out-of-range index leaves the list unchanged.
    if (index !in list.indices) {
        return MptValue.List(list)
    }

    // The element is removed by its position, not by its value: index 1 of [a, b, c] gives [a, c].
    return MptValue.List(list.filterIndexed { itemIndex, _ -> itemIndex != index })
}
