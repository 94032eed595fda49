/*
 * Turns TOML text into an MPT value of the type argument T, and turns a value of T back into TOML
 * text, with one shared Toml instance for both directions. Decoding reads the "source" string,
 * parses it into a TOML table and decodes that against T. Blank text skips parsing and yields T's
 * default value. Encoding first drops transient fields, and default fields unless
 * "serializeDefaults" is true, then converts the value to a TomlElement and writes it as a string.
 * Both operations stop with executionFail when no type T is bound.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.decodeFromToml
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.exe.value.toml
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.parser.ast.TreeNode
import dev.eav.tomlkt.Toml
import dev.eav.tomlkt.TomlElement

// Specific toml instance to parse MPT types
internal val toml = Toml {
}

suspend fun EvaluationContext.mptFromToml(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val text = arguments.asString("source")
    // T is resolved before the text is parsed, so a missing type argument fails even for blank
    // input.
    val type = argumentType("T") ?: executionFail("No type T provided", source)
    val value = if (text.isBlank()) type.defaultValue() else {
        val node = toml.parseToTomlTable(text)
        decodeFromToml(this, source, node, type)
    }
    // Both branches pass through assignedTo(type), so a default value and a decoded value both
    // come back typed as T.
    return value.assignedTo(type)
}

suspend fun ExecutionContext.mptToToml(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val value = arguments["source"] ?: NullValue
    val serializeDefaults = arguments.asBoolean("serializeDefaults")
    val type = argumentType("T") ?: executionFail("No type T provided", source)
    // Drop transient values, and default values unless they are requested
    val filtered = filterTransientAndDefault(this, value, type, !serializeDefaults)
    // Filtering happens before assignedTo and the conversion to TOML, so dropped fields never
    // reach the encoder.
    val text = toml.encodeToString<TomlElement>(filtered.assignedTo(type).toml(parser))
    return text.value
}
