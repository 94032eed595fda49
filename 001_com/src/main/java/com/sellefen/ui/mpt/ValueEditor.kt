/*
 * Compose editors for runtime `Value`s. `Edit` chooses its editor by the value's runtime class and
 * recurses into lists, maps and structures. Each change builds a new value and passes it up
 * through the nested `onChange` callbacks, so the outermost caller always gets the whole updated
 * value. `ValueEditor` is the bare editor. `ValueEditorBox` keeps the value and the error text in
 * caller-owned states and adds OK and Cancel.
 */
package com.sellefen.ui.mpt

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.BooleanValue
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.IntValue
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.LongValue
import com.sellefen.mpt.exe.value.MapValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.RealValue
import com.sellefen.mpt.exe.value.StringValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.EnumResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.widget.theme.Theme

/**
 * Edits [value] of [type]: every change gives a new value to [onChange]; text that does not parse
 * is marked in place and not passed on.
 */
@Composable
fun ValueEditor(
    modifier: Modifier = Modifier,
    type: ResolvedType,
    value: Value,
    mpt: MptParserContext,
    theme: Theme,
    onChange: (Value) -> Unit,
) {
    // `onError` is ignored here, so a parse error shows only in the field that has it.
    Box(modifier) {
        Edit(type, value, mpt, theme, onError = {}, onChange = onChange)
    }
}

/**
 * An editor of the value in [valueHolder] with OK and Cancel: [finish] gets the value, or null on
 * Cancel. [errorMessage] holds what is wrong with the value; OK waits until it is cleared.
 */
@Composable
fun ValueEditorBox(
    type: ResolvedType,
    valueHolder: MutableState<Value>,
    errorMessage: MutableState<String?>,
    context: MptExecutionContext,
    theme: Theme,
    verticalState: ScrollState,
    finish: (Value?) -> Unit,
) {
    // `weight(1f)` gives the editor the height that is left, keeping the button row at the bottom
    // at its natural height.
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Box(Modifier.verticalScroll(verticalState).padding(end = 12.dp)) {
                // Parse errors go into `errorMessage` and disable OK. The next accepted change
                // overwrites that message in the block below.
                Edit(type, valueHolder.value, context.parser, theme, onError = { errorMessage.value = it }) {
                    valueHolder.value = it
                    // Each accepted change is checked against the declared type, so a value that
                    // parses but has the wrong type still blocks OK.
                    errorMessage.value = if (it.type.assignableTo(type)) null else "'${it.shortenLabel()}' is not a ${type.label}"
                }
            }
            // The 12.dp end padding above keeps the content from lying under this scrollbar.
            VerticalScrollbar(rememberScrollbarAdapter(verticalState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            errorMessage.value?.let { Text(it, color = theme.colors.error, style = theme.textBold) }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { finish(null) }, colors = theme.colors.offButton()) { Text("Cancel", style = theme.text) }
            // `finish` gets whatever value the holder has at the moment of the click.
            Button(onClick = { finish(valueHolder.value) }, enabled = errorMessage.value == null, colors = theme.colors.primaryButton()) {
                Text("OK", style = theme.text)
            }
        }
    }
}

/** The default value of a non-null [type], or null (reported) when it has none. */
private fun create(type: ResolvedType, onError: (String?) -> Unit): Value? =
    try {
        // The default asked for is that of the non-null form of the type.
        type.actual.newNullable(false).defaultValue()
    } catch (e: IllegalArgumentException) {
        // Only an `IllegalArgumentException` is caught. Its message goes to `onError`, and the
        // caller then adds or sets nothing.
        onError(e.message)
        null
    }

/**
 * Recursive editor of one value. The runtime class of `value` chooses the widget, while the
 * declared `type` supplies enum literals, structure fields, element types and nullability.
 */
@Composable
private fun Edit(
    type: ResolvedType,
    value: Value,
    parser: MptParserContext,
    theme: Theme,
    onError: (String?) -> Unit,
    onChange: (Value) -> Unit,
) {
    // The resolved type behind `type`; the choices below are read from it.
    val declared = type.actual
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // A `NullValue` always shows "null" with a Set link, whatever the declared type. A class
        // not listed here is shown as its label and cannot be edited.
        when (value) {
            is NullValue -> {
                Text("null", style = theme.textItalic)
                // Set replaces null with the default of the declared type.
                Text("Set", Modifier.clickable { create(declared, onError)?.let(onChange) }, style = theme.link)
            }
            is BooleanValue -> Checkbox(value.value, { onChange(value.copy(value = it)) })
            is IntValue -> ParsedField(value, theme, "an integer", onError, onChange) { s -> s.toIntOrNull()?.let { value.copy(value = it) } }
            is LongValue -> ParsedField(value, theme, "an integer", onError, onChange) { s -> s.toLongOrNull()?.let { value.copy(value = it) } }
            is RealValue -> ParsedField(value, theme, "a number", onError, onChange) { s -> s.toDoubleOrNull()?.let { value.copy(value = it) } }
            is StringValue -> {
                // The enum comes from the declared type first, then from the value's own type. A
                // string with neither is edited as free multi-line text.
                val enum = declared as? EnumResolvedType ?: value.type.actual as? EnumResolvedType
                if (enum != null) EnumField(value, enum.literals, theme, onChange)
                else Field(value.value, theme, false, singleLine = false) { onChange(value.copy(value = it)) }
            }
            is ListValue -> Column {
                // When `elementType` gives null, elements are edited as nullable `Any`.
                val elementType = elementType(type, value) ?: nullableAnyResolvedType
                // A change to element `i` copies the list and replaces only that slot, so the list
                // shown is never mutated.
                value.value.forEachIndexed { i, element ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("-", style = theme.text)
                        Edit(elementType, element, parser, theme, onError) { new ->
                            onChange(value.copy(value = value.value.toMutableList().also { it[i] = new }))
                        }
                        // After a removal, the later elements move down one index on the next
                        // composition.
                        RemoveButton(theme) { onChange(value.copy(value = value.value.toMutableList().also { it.removeAt(i) })) }
                    }
                }
                // Add appends the element type's default. Nothing is appended when `create` fails.
                TextButton(onClick = {
                    create(elementType, onError)?.let { new -> onChange(value.copy(value = (value.value + new).toMutableList())) }
                }) { Text("Add", style = theme.text) }
            }
            is MapValue -> Column {
                val elementType = elementType(type, value) ?: nullableAnyResolvedType
                // Entries are shown in map order.
                for ((key, element) in value.value) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Renaming to another key that is already in the map reports an error and
                        // drops the edit. For example, with keys "a" and "ab", changing "a" to
                        // "ab" leaves the map unchanged.
                        Field(key, theme, false) { newKey ->
                            if (newKey != key && newKey in value.value) onError("Key '$newKey' is already used")
                            else {
                                onError(null)
                                // Rebuilding the map through `associateTo` keeps the renamed entry
                                // at its position, where removing and putting it again would move
                                // it to the end.
                                onChange(value.copy(value = value.value.entries.associateTo(LinkedHashMap()) { (k, v) -> (if (k == key) newKey else k) to v }))
                            }
                        }
                        Text("=", style = theme.text)
                        Edit(elementType, element, parser, theme, onError) { new ->
                            onChange(value.copy(value = LinkedHashMap(value.value).also { it[key] = new }))
                        }
                        RemoveButton(theme) { onChange(value.copy(value = LinkedHashMap(value.value).also { it.remove(key) })) }
                    }
                }
                // The new key is the first of "key", "key2", "key3" and so on that is unused. With
                // "key" and "key2" present, it gives "key3".
                TextButton(onClick = {
                    val key = generateSequence(1) { it + 1 }.map { if (it == 1) "key" else "key$it" }.first { it !in value.value }
                    create(elementType, onError)?.let { new -> onChange(value.copy(value = LinkedHashMap(value.value).also { it[key] = new })) }
                }) { Text("Add", style = theme.text) }
            }
            is StructureValue -> Column(Modifier.padding(start = 8.dp)) {
                // Fields come from the declared structure type when there is one, or else from the
                // value's own type.
                val structure = declared as? StructuredResolvedType ?: value.type
                for (field in structure.allFields) {
                    // Transient fields are neither shown nor edited.
                    if (field.transient(parser)) continue
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("${field.name}:", Modifier.padding(top = 4.dp), style = theme.textBold)
                        // A field that is missing from the value is edited as null.
                        Edit(field.type, value.valueAt(field.name) ?: NullValue, parser, theme, onError) { new ->
                            val copy = value.deepCopy() as StructureValue
                            val existing = copy.fields.firstOrNull { it.name == field.name }
                            if (existing != null) existing.value = new else copy.fields += FieldValue(field.name, new)
                            onChange(copy)
                        }
                    }
                }
            }
            else -> Text(value.label(), style = theme.text)
        }
        // Any non-null value of a nullable type, a list or map included, gets a button that sets
        // it back to null.
        if (declared.nullable && value !is NullValue) RemoveButton(theme) { onChange(NullValue) }
    }
}

@Composable
private fun RemoveButton(theme: Theme, onClick: () -> Unit) {
    // The icon takes the text height so it lines up with the text next to it.
    Icon(Icons.Filled.Close, "Remove", Modifier.size(theme.textHeight.dp).clickable(onClick = onClick))
}

/**
 * A bordered text field whose border turns to the theme's error colour when `isError` is set.
 */
@Composable
private fun Field(text: String, theme: Theme, isError: Boolean, singleLine: Boolean = true, onValueChange: (String) -> Unit) {
    BasicTextField(
        text,
        onValueChange,
        Modifier
            .border(1.dp, if (isError) theme.colors.error else theme.colors.backgroundDark, RoundedCornerShape(3.dp))
            .padding(4.dp)
            .widthIn(min = 80.dp),
        textStyle = theme.text,
        singleLine = singleLine,
    )
}

/** A text field for a number: the text is kept as typed and passed on only when it parses. */
@Composable
private fun ParsedField(value: Value, theme: Theme, kind: String, onError: (String?) -> Unit, onChange: (Value) -> Unit, parse: (String) -> Value?) {
    // The text is kept as typed, so partial input such as "-" stays on screen while it does not
    // parse.
    var text by remember { mutableStateOf(value.label()) }
    // When the value changes from outside, the text is reset to the value's label, unless it
    // already parses to an equal value. For example, "01" is kept for the value 1.
    LaunchedEffect(value) {
        if (parse(text)?.isEqualTo(value) != true) text = value.label()
    }
    // Worked out from the current text on each composition, so the message goes away as soon as
    // the text parses.
    val error = if (parse(text) == null) "'$text' is not $kind" else null
    Column {
        Field(text, theme, error != null) {
            text = it
            val parsed = parse(it)
            // Text that does not parse is reported and never passed on, so the value keeps its
            // last valid state.
            if (parsed == null) onError("'$it' is not $kind")
            else {
                onError(null)
                onChange(parsed)
            }
        }
        error?.let { Text(it, color = theme.colors.error, style = theme.smallText) }
    }
}

@Composable
private fun EnumField(value: StringValue, literals: List<String>, theme: Theme, onChange: (Value) -> Unit) {
    // Whether the list of literals is open.
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.border(1.dp, theme.colors.backgroundDark, RoundedCornerShape(3.dp)).clickable { open = true }.padding(start = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(value.value, style = theme.text)
            Icon(Icons.Filled.ArrowDropDown, "Choose")
        }
        // A click outside the menu closes it without a change.
        DropdownMenu(open, { open = false }) {
            for (literal in literals) {
                // Choosing a literal closes the menu and passes a copy of the string that holds
                // that literal.
                DropdownMenuItem(onClick = {
                    open = false
                    onChange(value.copy(value = literal))
                }) { Text(literal, style = theme.text) }
            }
        }
    }
}
