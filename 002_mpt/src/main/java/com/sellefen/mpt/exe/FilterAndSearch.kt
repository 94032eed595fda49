/*
 * Evaluates filter and search accesses over runtime values: filter tests only the direct elements
 * of a list or map, while search walks the whole value tree depth-first. Each candidate whose type
 * passes filterType is bound to "this" in a block context pushed for the access, and then the
 * optional filter expression is evaluated; it must yield a BooleanValue. With stopAtFirst the
 * functions return the first match or NullValue, otherwise a ListValue of all matches in visiting
 * order. search leaves the traversal to internalSearch and only shapes its result.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.BooleanValue
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.MapValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.parser.Expression
import com.sellefen.mpt.model.parser.FilterAccess
import com.sellefen.mpt.model.parser.SearchAccess
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.unresolved
import kotlin.time.TimeSource

/**
 * An unresolved expected type accepts every value. Two structured types match by equal qualified
 * name, or when their common mixin is the expected type itself. Any other pair falls back to
 * assignability.
 */
fun filterType(expected: ResolvedType, actual: ResolvedType) : Boolean = when {
    expected == unresolved -> true
    expected is StructuredResolvedType && actual is StructuredResolvedType ->
        actual.qualifiedName == expected.qualifiedName
                || actual.commonMixin(expected) == expected
    else -> actual.assignableTo(expected)
}

suspend fun EvaluationContext.filter(
    access: FilterAccess,
    child : Value,
    elementType: ResolvedType,
    filter: Expression?
): Value {
    val start = TimeSource.Monotonic.markNow()
    infoEvent(EventFlag.Filter) { "Start filter '${access.shortenText()}'" }
    val result = ArrayList<Value>()
    // The fork handle is given back to popContext on both the early stopAtFirst return and the
    // normal end, so the "this" binding does not outlive the access.
    val fork = stack.pushBlockContext(access)
    // Only map values are tested, never keys. Any other kind of value gives no candidates.
    val elements: Collection<Value> = when(child) {
        is MapValue -> child.value.values
        is ListValue -> child.value
        else -> emptyList()
    }
    for (elem in elements) {
        if (!filterType(elementType, elem.type))
            continue
        stack.setValueForName(access, "this", elem, elementType, true)
        if (filter != null) {
            val expressionResult = evaluate(filter)
            // A non-boolean result aborts evaluation rather than counting as false.
            when (expressionResult) {
                is BooleanValue -> if (!expressionResult.value) continue
                else -> executionFail("'${filter.shortenText()}' expecting ${BooleanValue::class.simpleName} was ${expressionResult::class.simpleName}", filter)
            }
        }
        if (access.stopAtFirst) {
            stack.popContext(fork)
            return elem
        }
        result.add(elem)
    }
    stack.popContext(fork)
    infoEvent(EventFlag.Filter) {
        val duration = TimeSource.Monotonic.markNow() - start
        "Found ${result.size} elements in a total of ${elements.size} elements in ${duration.inWholeMilliseconds} ms"
    }
    // Reached with stopAtFirst only when no element matched.
    if (access.stopAtFirst) return NullValue
    // With no declared element type, a list source keeps its own type and a map source gives a list
    // of its elements.
    val type = if (elementType != unresolved) listResolvedType(elementType)
        else if (child is ListValue) child.type
        else listResolvedType(child.type.argumentTypes["Element"] ?: unresolved)
    return ListValue(result, type)
}

suspend fun EvaluationContext.search(
    access: SearchAccess,
    source : Value,
    elementType: ResolvedType,
    filter: Expression?
): Value {
    val result = internalSearch(access, source, elementType, filter)
    if (access.stopAtFirst)
        // With stopAtFirst, internalSearch returns right after the first match, so the list holds
        // at most one value.
        return result.firstOrNull() ?: NullValue
    // Unlike filter, the list type always comes from elementType, even when that type is
    // unresolved.
    return ListValue(result.toMutableList(), listResolvedType(elementType))
}

private fun Value.toSearched() = SearchedValue(this)

private suspend fun EvaluationContext.internalSearch(
    node: SearchAccess,
    value : Value,
    declaredElementType: ResolvedType,
    filter: Expression?,
): List<Value> {
    val start = TimeSource.Monotonic.markNow()
    infoEvent(EventFlag.Search) { "Start search '${node.shortenText()}'" }
    val result = ArrayList<Value>()
    // Holds the chain of values from the root down to the value being visited, and is used to
    // detect cycles.
    val parents = ArrayList<Value>()
    // Used as a stack, because removeLast takes the newest entry. The root is pushed without a
    // Backtrack marker.
    val toSee = mutableListOf<SearchedElement>(value.toSearched())
    val fork = stack.pushBlockContext(node)
    var count = 0
    while (toSee.isNotEmpty()) {
        when (val element = toSee.removeLast()) {
            is SearchedValue -> {
                // The count also includes values that are later skipped as ancestors.
                count++
                val elem = element.value
                // contains compares with equals. The skipped value was never added to parents, so
                // the Backtrack beneath it is discarded here instead of popping an ancestor.
                if (parents.contains(elem)) {
                    toSee.removeLast()
                    continue
                }
                // Children are still explored when this value fails the type check or the filter.
                if (filterType(declaredElementType, elem.type)) {
                    stack.setValueForName(node, "this", elem, declaredElementType, true)
                    val filterResult = if (filter == null)
                        true
                    else when (val expressionResult = evaluate(filter)) {
                        is BooleanValue -> expressionResult.value
                        else -> executionFail(
                            "'${filter.shortenText()}' expecting ${BooleanValue::class.simpleName} was ${expressionResult::class.simpleName}",
                            filter
                        )
                    }
                    if (filterResult) {
                        result.add(elem)
                        if (node.stopAtFirst) {
                            stack.popContext(fork)
                            return result
                        }
                    }
                }
                // The value is added after its own test so that it counts as an ancestor of every
                // one of its children.
                parents.add(elem)
                val children: Collection<Value> = when (elem) {
                    is ListValue -> elem.value
                    is MapValue -> elem.value.values
                    is StructureValue -> elem.fields.map { it.value }
                    else -> emptyList()
                }
                // Reversing makes the children come off the stack in their original order. For
                // children A and B the stack receives Backtrack, B, Backtrack, A. A's subtree is
                // visited first, then its marker removes A from parents, and only then is B taken.
                val toAdd = children.reversed()
                if (toAdd.isNotEmpty()) {
                    // Each child is preceded by a marker that drops its parent once the child has been visited
                    for (child in toAdd) {
                        toSee.add(Backtrack)
                        toSee.add(child.toSearched())
                    }
                }
            }

            is Backtrack -> parents.removeLast()
        }
    }
    infoEvent(EventFlag.Search){
        val duration = TimeSource.Monotonic.markNow() - start
        "Found ${result.size} elements in a total of $count elements in ${duration.inWholeMilliseconds} ms"
    }
    stack.popContext(fork)
    return result
}
