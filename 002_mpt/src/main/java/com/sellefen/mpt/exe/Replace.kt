/*
 * Applies a replace statement's body to chosen values: either the direct elements of a list, or
 * every value nested anywhere inside a source. Each walk binds a candidate of the wanted type as
 * "this" inside a block context and evaluates the optional filter, which must yield a
 * BooleanValue. It then writes the replacer's result back in place. The search walk keeps its own
 * stack of pending values and backtrack markers instead of recursing, plus a list of ancestors on
 * the current path so that a value containing itself is not entered again.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.BooleanValue
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.MapValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.Expression
import com.sellefen.mpt.model.parser.FilterAccess
import com.sellefen.mpt.model.parser.ReplaceStatement
import com.sellefen.mpt.model.parser.SearchAccess
import com.sellefen.mpt.model.type.ResolvedType

/**
 * Only a ListValue source is walked; any other source just pushes and pops the context. Elements
 * are replaced by index, so the list's size never changes.
 */
suspend fun EvaluationContext.replaceFilter(
	access: FilterAccess,
	source: Value,
	elementType: ResolvedType,
	filter: Expression?,
	replacer: suspend (Value) -> Value = { it },
) {
	infoEvent(EventFlag.Replace) { "Start filter '${access.shortenText()}'" }
	val context = stack.pushBlockContext(access)
	if (source is ListValue) {
		for (i in 0 until source.size) {
			val value = source.value[i]
			infoEvent(EventFlag.Replace) { "- Accessing ${value.shortenLabel()}" }
			
			if (filterType(elementType, value.type)) {
				stack.setValueForName(access, "this", value, elementType, true)
				if (filter != null) {
					val result = evaluate(filter)
					// A false result skips the element, and any non-boolean result fails the
					// execution.
					when (result) {
						is BooleanValue -> if (!result.value) continue
						else -> executionFail(
							"'${filter.shortenText()}' expecting ${BooleanValue::class.simpleName} was ${result::class.simpleName}",
							filter
						)
					}
				}
				infoEvent(EventFlag.Replace) { "- Replacing at index $i = ${value.shortenLabel()}" }
				source.value[i] = replacer(value)
				// With stopAtFirst, only the first passing element is replaced, and the context is
				// popped before the early return so the stack stays balanced.
				if (access.stopAtFirst) {
					stack.popContext(context)
					return
				}
			}
		}
	}
	stack.popContext(context)
}

/**
 * The updater is null only for the search root, so the root is visited and filtered but never
 * replaced.
 */
private fun searched( value: Value, updater: (suspend (Value) -> Unit)? = null): ReplaceableValue = ReplaceableValue(value, updater)

/**
 * Children are pushed in reverse, each after its backtrack marker. For a root list [a, b] the
 * stack becomes [Backtrack, b, Backtrack, a], so a's whole subtree is visited first, and then its
 * marker removes a from parents.
 */
suspend fun EvaluationContext.replaceSearch(
	access: SearchAccess,
	source: Value,
	elementType: ResolvedType,
	filter: Expression?,
	replacer: suspend (Value) -> Value = { it },
) {
	infoEvent(EventFlag.Replace) { "Start search '${access.shortenText()}'" }
	val parents = mutableListOf<Value>()
	val toSee = mutableListOf<ReplaceElement>(searched(source))
	val context = stack.pushBlockContext(access)
	while (toSee.isNotEmpty()) {
		when (val current = toSee.removeLast()) {
			is ReplaceableValue -> {
				val value = current.value
				infoEvent(EventFlag.Replace) { "- Accessing [${parents.size}] ${value.shortenLabel()}" }
				// A value already on the current ancestor path, by equality, is not expanded
				// again, which stops cycles from looping forever.
				if (parents.contains(value)) {
					// Its backtrack marker still pops an entry, so one is added for it.
					parents.add(value)
					continue
				}
				
				if (filterType(elementType, value.type)) {
					stack.setValueForName(access, "this", value, elementType, true)
					var passes = true
					if (filter != null) {
						val result = evaluate(filter)
						when (result) {
							is BooleanValue -> passes = result.value
							else -> executionFail(
								"'${filter.shortenText()}' expecting ${BooleanValue::class.simpleName} was ${result::class.simpleName}",
								filter
							)
						}
					}
					if (passes) {
						infoEvent(EventFlag.Replace) { "- Replacing [${parents.size}] ${value.shortenLabel()}" }
						// The updater stores the replacer's result into the parent's slot: a list
						// index, a map key or a structure field.
						current.updater?.invoke(value)
						if (access.stopAtFirst) {
							stack.popContext(context)
							return
						}
					}
				}
				// Children are scheduled from value as it was read before its own update ran.
				parents.add(value)
				// Schedule replacing to parent after replacing children
				when {
					value is ListValue && value.value.isNotEmpty() ->
						for (i in value.value.indices.reversed()) {
							toSee.add(ReplaceBacktrack)
							toSee.add(searched(value.value[i]) { value.value[i] = replacer(it) })
						}
					
					value is MapValue && value.value.isNotEmpty() ->
						for (key in value.value.keys.reversed()) {
							toSee.add(ReplaceBacktrack)
							// The key comes from the map's own key set, so the lookup finds an
							// entry.
							toSee.add(searched(value.value[key]!!) { value.value[key] = replacer(it) })
						}
					
					value is StructureValue && value.fields.isNotEmpty() ->
						for (field in value.fields.reversed()) {
							toSee.add(ReplaceBacktrack)
							toSee.add(searched(field.value) { value.assignField(field.name, replacer(it)) })
						}
				}
			}
			
			is ReplaceBacktrack -> {
				infoEvent(EventFlag.Replace) { "- Backtrack" }
				// Each marker undoes exactly one parents.add, keeping parents equal to the path
				// from the root.
				parents.removeLast()
			}
		}
	}
	stack.popContext(context)
}

/**
 * The replacement of a searched element: the body of the replace statement runs with the element
 * bound to the statement's name, and the element is replaced by that variable's final value.
 */
fun EvaluationContext.searchReplacement(statement: ReplaceStatement, name: String): suspend (Value) -> Value =
	replacement(statement, name)

/**
 * The replacement of a filtered element, as [searchReplacement].
 */
fun EvaluationContext.filterReplacement(statement: ReplaceStatement, name: String): suspend (Value) -> Value =
	replacement(statement, name)

/**
 * If the body leaves name unset in this block's variables, the element is returned unchanged; the
 * context is popped before the result is returned.
 */
private fun EvaluationContext.replacement(statement: ReplaceStatement, name: String): suspend (Value) -> Value = { element ->
	val context = stack.pushBlockContext(statement)
	stack.unsafeSetValueForName(name, element, true)
	for (loopStatement in statement.loop) {
		execute(loopStatement)
	}
	val replaced = context.variables[name] ?: element
	stack.popContext(context)
	replaced
}
