/*
 * Renders an evaluated value as a nested tree of rows, indenting each structure, list or map level
 * by 8dp and labelling each child with its field name, index or quoted key. The type handed down
 * to each child comes from the declared type when one is known, with recursive references first
 * resolved through `actual`. When no declared type is known, the child's own runtime type is used
 * instead. `elementType` looks for the "Element" argument on the declared type first and then on
 * the value's own type.
 */
package com.sellefen.ui.mpt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.MapValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.type.RecursiveResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.widget.theme.Theme

/** The type a recursive reference stands for; other types as they are. */
internal val ResolvedType.actual: ResolvedType
    get() = if (this is RecursiveResolvedType) consolidated else this

/** The element type of a list or map [value] declared as [type]. */
internal fun elementType(type: ResolvedType, value: Value): ResolvedType? =
    type.actual.argumentTypes["Element"] ?: value.type.actual.argumentTypes["Element"]

/**
 * Shows [value] of [type]: structures field by field (transient fields left out), lists and maps
 * entry by entry, anything else as its label. [name], when given, heads the value.
 */
@Composable
fun ValueView(value: Value, type: ResolvedType, ctx: EvaluationContext, name: String?, theme: Theme) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        name?.let { Text("$it:", style = theme.textBold) }
        when (value) {
            is StructureValue -> Column(Modifier.padding(start = 8.dp)) {
                // The declared type supplies the field list only when it resolves to a structured
                // type; otherwise the value's own type supplies it.
                val fieldTypes = (type.actual as? StructuredResolvedType ?: value.type).allFields
                for (field in value.fields) {
                    // A field with no declared counterpart is still shown, because `declared` is
                    // null and the transient check below is then not true.
                    val declared = fieldTypes.firstOrNull { it.name == field.name }
                    if (declared?.transient(ctx.parser) == true) continue
                    // A field that is not declared falls back to its runtime type.
                    ValueView(field.value, declared?.type ?: field.value.type, ctx, field.name, theme)
                }
            }
            is ListValue -> Column(Modifier.padding(start = 8.dp)) {
                // Null when neither type has an "Element" argument, in which case each element is
                // shown with its own type.
                val elementType = elementType(type, value)
                // An empty list shows only the italic "[]"; the loop below then draws nothing.
                if (value.value.isEmpty()) Text("[]", style = theme.textItalic)
                value.value.forEachIndexed { i, element -> ValueView(element, elementType ?: element.type, ctx, "$i", theme) }
            }
            is MapValue -> Column(Modifier.padding(start = 8.dp)) {
                val elementType = elementType(type, value)
                if (value.value.isEmpty()) Text("[]", style = theme.textItalic)
                // Keys are shown in quotes, so an entry with key a is headed "a":.
                for ((key, element) in value.value) ValueView(element, elementType ?: element.type, ctx, "\"$key\"", theme)
            }
            else -> Text(value.label(), style = theme.text)
        }
    }
}
