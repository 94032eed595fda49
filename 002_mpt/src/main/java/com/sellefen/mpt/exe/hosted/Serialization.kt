/*
 * Removes fields from structure values: transient fields are dropped, and, when requested, fields
 * equal to their evaluated default are dropped too. The function recurses through structures,
 * lists and map values, rebuilding each container from copied, filtered children, and returns any
 * other value unchanged.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.evaluate
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.MapValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

suspend fun filterTransientAndDefault(
    context: ExecutionContext,
    value: Value,
    type: ResolvedType,
    filterWhenIsDefault: Boolean = true
): Value {
    // A structure paired with a non-structured type falls through to the final branch and is
    // returned without recursing into its fields.
    return if (value is StructureValue && type is StructuredResolvedType) {
        val toFilterFields = mutableListOf<String>()
        type.allFields.forEach { field ->
            if (field.transient(context.parser)) {
                toFilterFields += field.name
            }
        }
        if (filterWhenIsDefault) {
            // Drop non-kind fields whose value equals their declared default
            value.fields.forEach { field ->
                val fieldDecl = type.allFields.firstOrNull { it.name == field.name }
                // Fields whose base field is a kind are kept even when they match their default.
                val isFieldValue = type.baseFieldFor(field.name)?.kind(context.parser) ?: false
                // Defaults are re-evaluated for every field on every call; without a declared
                // default, a field is never dropped here.
                val defaultValue = fieldDecl?.default?.let { context.evaluate(it) }
                if (!isFieldValue && defaultValue != null && defaultValue.isEqualTo(field.value)) {
                    toFilterFields += field.name
                }
            }
        }
        // A name can be listed twice, once as transient and once as default, which this contains
        // check tolerates.
        value.copy(value.fields.filter { !toFilterFields.contains(it.name) }
            .map { field ->
                val result = field.copy(value = filterTransientAndDefault(
                    context,
                    field.value,
                    field.value.type,
                    filterWhenIsDefault))
                result
            })
    } else if (value is ListValue) {
        // Elements recurse with the filterWhenIsDefault the caller passed.
        value.copy(value.value.map {
            filterTransientAndDefault(context, it, it.type, filterWhenIsDefault)
        }.toMutableList())
    } else if (value is MapValue) {
        value.copy(value.value.mapValues {
            filterTransientAndDefault(context, it.value, it.value.type, filterWhenIsDefault)
        }.toMutableMap())
    } else {
        value
    }
}
