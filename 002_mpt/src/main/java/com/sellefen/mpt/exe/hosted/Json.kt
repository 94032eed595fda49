/*
 * Hosted operations that convert between script values and JSON text using kotlinx.serialization.
 * Both Json configurations accept trailing commas and comments, and they differ only in pretty
 * printing. Decoding parses the source string into a JsonElement and then converts it to the type
 * argument T. Encoding filters the value against T, turns it into a JsonElement and prints it with
 * the configuration that prettyPrint selects.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.decodeFromJson
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.exe.value.json
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

internal val json = Json {
    prettyPrint = true
    allowTrailingComma = true
    allowComments = true
}

internal val jsonNonPrettyPrint = Json {
    prettyPrint = false
    allowTrailingComma = true
    allowComments = true
}

internal suspend fun EvaluationContext.mptFromJson(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val str = arguments.asString("source")
    // T must be bound, or execution fails at this call site.
    val expectedType = argumentType("T") ?: executionFail("No type T provided", source)
    // A blank or whitespace-only string yields T's default value instead of being parsed, so it
    // never raises a parse error.
    return if (str.isBlank()) expectedType.defaultValue()
    else decodeFromJson(
        this,
        source,
        json.decodeFromString(JsonElement.serializer(), str),
        expectedType,
    )
}

internal suspend fun ExecutionContext.mptToJson(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val toEncode = arguments["source"] ?: NullValue
    val includeDefaults = arguments.asBoolean("serializeDefaults")
    val prettyPrint = arguments.asBoolean("prettyPrint")
    val expectedType = argumentType("T") ?: executionFail("No type T provided", source)
    return (if (prettyPrint) json else jsonNonPrettyPrint).encodeToString(
            JsonElement.serializer(),
            filterTransientAndDefault(this, toEncode, expectedType, !includeDefaults).json(
                parser,
                false,
            ),
        ).getValue()
}
