/*
 * Implements small hosted operations: copying a value, turning it into its label, passing regex
 * and path arguments through, parsing strings into Int, Long or Real with an optional fallback,
 * converting between the three number kinds, listing enum literals and computing a checksum. Each
 * is a suspend extension on EvaluationContext that reads named entries from the argument map, and
 * most wrap their Kotlin result back into a Value with getValue.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.cache.cacheHash
import com.sellefen.mpt.exe.value.IntValue
import com.sellefen.mpt.exe.value.LongValue
import com.sellefen.mpt.exe.value.RealValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asNumber
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValue
import com.sellefen.mpt.exe.value.getStringValue
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.EnumResolvedType
import com.sellefen.parser.ast.TreeNode

/**
 * A missing 'value' throws IllegalArgumentException directly instead of going through
 * executionFail; the result is the argument's deepCopy.
 */
suspend fun EvaluationContext.mptCopy(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val value = arguments["value"] ?: throw IllegalArgumentException("No argument 'value'")
    return value.deepCopy()
}

suspend fun EvaluationContext.mptString(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val value = arguments["value"]
    // A missing or null 'value' yields the text "null" instead of failing.
    val s = value?.label() ?: "null"
    return s.getValue()
}

/**
 * Returns the 'value' argument unchanged, as mptPath below does.
 */
suspend fun EvaluationContext.mptRegex(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    return arguments.asValue("value")
}

suspend fun EvaluationContext.mptPath(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    return arguments.asValue("value")
}

suspend fun EvaluationContext.mptInt(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val value = arguments.asString("value")
    val default = arguments["default"]?.asIntOrNull
    // Parsing wins over the fallback: "42" gives 42 even with a default, "4x" with default 7 gives
    // 7, and "4x" with no default, or one that asIntOrNull maps to null, ends in executionFail.
    val i = value.toIntOrNull()
        ?: default
        ?: executionFail("Can't transform '$value' to Int", operation)

    return i.getValue()
}

suspend fun EvaluationContext.mptLong(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val value = arguments.asString("value")
    val default = arguments["default"]?.asLongOrNull
    val i = value.toLongOrNull()
        ?: default
        ?: executionFail("Can't transform '$value' to Long", operation)

    return i.getValue()
}

suspend fun EvaluationContext.mptReal(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val value = arguments.asString("value")
    val default = arguments["default"]?.asDoubleOrNull
    val i = value.toDoubleOrNull()
        ?: default
        ?: executionFail("Can't transform '$value' to Real", operation)

    return i.getValue()
}

suspend fun EvaluationContext.mptAsInt(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val value = arguments.asNumber("value")

    // The when has no else, so it compiles only while these three classes cover every result of
    // asNumber. Double.toInt truncates toward zero and clamps, so 3.9 gives 3 and -3.9 gives -3.
    // Long.toInt keeps the low 32 bits, so 4294967297 gives 1. An IntValue comes back as the same
    // object.
    return when (value) {
        is RealValue -> value.value.toInt().getValue()
        is LongValue -> value.value.toInt().getValue()
        is IntValue -> value
    }
}

suspend fun EvaluationContext.mptAsLong(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val value = arguments.asNumber("value")

    // A Real is truncated toward zero the same way, 2.7 giving 2, while an Int widens without
    // loss.
    return when (value) {
        is RealValue -> value.value.toLong().getValue()
        is IntValue -> value.value.toLong().getValue()
        is LongValue -> value
    }
}

suspend fun EvaluationContext.mptAsReal(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val value = arguments.asNumber("value")

    // A Long beyond 2^53 can round when widened, so 9007199254740993 becomes 9007199254740992.0.
    return when (value) {
        is LongValue -> value.value.toDouble().getValue()
        is IntValue -> value.value.toDouble().getValue()
        is RealValue -> value
    }
}

suspend fun EvaluationContext.mptEnumLiterals(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    // The operation's type argument E must resolve to an enum type; any other type ends in
    // executionFail.
    val enumType = argumentType("E") as? EnumResolvedType ?: executionFail("E type must be an enum type")
    return enumType.literals.getStringValue()
}

suspend fun EvaluationContext.mptChecksum(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val value = arguments["value"] ?: throw IllegalArgumentException("No argument 'value'")
    val deep = arguments.asBoolean("deep")
    // The 'deep' flag goes straight to the parser's cacheHash, and only the hash's value field
    // becomes the result.
    return parser.cacheHash(value, deep).value.getValue()
}
