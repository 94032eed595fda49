/*
 * Implements the host-side assertion operations of the scripting runtime. Each one reads the
 * caller's named argument map and checks one condition. On failure it calls executionFail on the
 * EvaluationContext with either a supplied or a computed message; otherwise it returns NullValue.
 * Equality assertions coerce both sides to the type argument "T" and hand them to equalsForAssert,
 * which walks lists, maps and structures recursively through checkItem and builds a dotted path to
 * the first mismatch. Text comparison walks both strings line by line, while the fails assertion
 * runs a script operation and inspects the EvaluationException it raises.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.EvaluationException
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.MapValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.unresolved
import com.sellefen.parser.ast.TreeNode
import kotlin.math.max

internal suspend fun ExecutionContext.mptAssertTrue(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val value = arguments.asBoolean("value")
    // A caller-supplied message replaces the default one; an argument for which asStringOrNull
    // gives null falls back to the default as well.
    val message = arguments["message"]?.asStringOrNull ?: "Expecting 'true' got '$value'"
    if (!value) {
        (this as EvaluationContext).executionFail(message)
    }
    return NullValue
}

internal suspend fun ExecutionContext.mptAssertFalse(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val value = arguments.asBoolean("value")
    val message = arguments["message"]?.asStringOrNull ?: "Expecting 'false' got '$value'"
    if (value) {
        (this as EvaluationContext).executionFail(message)
    }
    return NullValue
}

internal suspend fun ExecutionContext.mptAssertNull(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    // Read without a default, so a missing "value" entry is Kotlin null rather than NullValue; it
    // fails the check and the label shows "null".
    val value = arguments["value"]
    val message = arguments["message"]?.asStringOrNull ?: "Expecting null got '${value?.shortenLabel()}'"
    if (value !is NullValue) {
        (this as EvaluationContext).executionFail(message)
    }
    return NullValue
}

internal suspend fun ExecutionContext.mptAssertNotNull(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    // A missing "value" entry is Kotlin null, not NullValue, so this assertion does not fail when
    // the argument is absent.
    val value = arguments["value"]
    val message = arguments["message"]?.asStringOrNull ?: "Expecting not null got null"
    if (value is NullValue) {
        (this as EvaluationContext).executionFail(message)
    }
    return NullValue
}

internal suspend fun ExecutionContext.mptAssertEquals(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    // Missing arguments default to NullValue so that both sides always have something to compare.
    val expected = arguments["expected"] ?: NullValue
    val value = arguments["value"] ?: NullValue
    val message = arguments["message"]?.asStringOrNull
    // Both sides are assigned to the declared type argument "T", or to unresolved when none is
    // given, before comparing, so their form under that type is what gets compared.
    val type = argumentType("T") ?: unresolved
    // An empty prefix makes a top-level mismatch read "Expecting 'a' got 'b'" with no "At ..."
    // path.
    val computedMessage = equalsForAssert(expected.assignedTo(type), value.assignedTo(type), emptyList())
    if (computedMessage != null) {
        (this as EvaluationContext).executionFail(message ?: computedMessage)
    }
    return NullValue
}

internal suspend fun ExecutionContext.mptAssertTextEquals(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val expected = arguments.asString("expected")
    val value = arguments.asString("value")
    val ignoreCRLF = arguments.asBoolean("ignoreCRLF")
    val ignoreEmptyLines = arguments.asBoolean("ignoreEmptyLines")
    val trimLines = arguments.asBoolean("trimLines")
    val message = arguments["message"]?.asStringOrNull
    val comparator = arguments["comparator"] as? OperationValue

    // With ignoreCRLF, "\r\n" is also a separator, so "a\r\nb" splits into "a" and "b". Without
    // it, a trailing "\r" stays in the line and makes it differ from the same line without one.
    val separators = if (ignoreCRLF) {
        arrayOf("\n", "\r\n")
    } else {
        arrayOf("\n")
    }

    val expectedLines = expected.splitToSequence(*separators).iterator()
    val actualLines = value.splitToSequence(*separators).iterator()
    // Each side keeps one pending line, null once consumed, plus a count of lines taken. Skipping
    // an empty line on one side therefore does not shift the other side's pending line.
    var expectedLineCount = 0
    var expectedLine: String? = null
    var actualLineCount = 0
    var actualLine: String? = null
    while (true) {
        // The loop ends only when both sides have no pending line and no further input.
        if (expectedLine == null && !expectedLines.hasNext() && actualLine == null && !actualLines.hasNext()) {
            break
        }
        if (expectedLine == null && expectedLines.hasNext()) {
            expectedLineCount++
            val line = expectedLines.next()
            expectedLine = if (trimLines) line.trim() else line
        }
        if (actualLine == null && actualLines.hasNext()) {
            actualLineCount++
            val line = actualLines.next()
            actualLine = if (trimLines) line.trim() else line
        }
        // Skipping clears only this side's pending line and loops, so the next round refills just
        // that side. For example, with expected "a\n\nb" and actual "a\nb", once "a" matches, the
        // empty expected line is dropped and "b" pairs with "b".
        if (ignoreEmptyLines && expectedLine?.isEmpty() == true) {
            expectedLine = null
            continue
        }
        if (ignoreEmptyLines && actualLine?.isEmpty() == true) {
            actualLine = null
            continue
        }
        // When one side is exhausted its pending line stays null, so it only matches another null;
        // the message then reports "nothing" for that side.
        if (compareTextLines(comparator, this, source, expectedLine, actualLine)) {
            expectedLine = null
            actualLine = null
            continue
        }

        fun formatLine(value: String?): String {
            return when {
                value == null -> "nothing"
                value.isEmpty() -> "empty line"
                value.isBlank() -> "blank line"
                else -> "'$value'"
            }
        }

        fun computeMessage(): String {
            return if (message != null) message else {
                buildString {
                    append("Expecting ").append(formatLine(expectedLine)).append(" ")
                    if (expectedLine != null && actualLineCount != expectedLineCount) {
                        append("at line ").append(expectedLineCount).append(" ")
                    }
                    append("but got ").append(formatLine(actualLine)).append(" at line ").append(actualLineCount)
                }
            }
        }
        (this as EvaluationContext).executionFail(computeMessage())
    }
    return NullValue
}

internal suspend fun ExecutionContext.mptAssertNotEquals(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val rejected = arguments["rejected"] ?: NullValue
    val value = arguments["value"] ?: NullValue
    val message = arguments["message"]?.asStringOrNull ?: "Expecting not '${value.shortenLabel()}'"
    // Compares the raw values with isEqualTo, without the type coercion or the path message used
    // by mptAssertEquals.
    if (rejected.isEqualTo(value)) {
        (this as EvaluationContext).executionFail(message)
    }
    return NullValue
}

internal suspend fun ExecutionContext.mptAssertFails(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val test = arguments.asOperation("test")
    val expected = arguments["expected"]?.asStringOrNull
    // Becomes true only if the test runs to completion. An EvaluationException turns into false,
    // and other exception types are not caught here.
    val operationSucceeded = try {
        test.runWithArguments(this as EvaluationContext, source, emptyList())
        true
    } catch (e: EvaluationException) {
        // The message is checked only when "expected" is given, and it must match the exception's
        // message exactly.
        if (expected != null && expected != e.message) {
            (this as EvaluationContext).executionFail("Expecting message '$expected' got '${e.message}'")
        }
        false
    }
    if (operationSucceeded) {
        (this as EvaluationContext).executionFail("Operation '${test.label()}' should have failed")
    }
    return NullValue
}

/**
 * Returns null when the values are equal, else a message for the first difference in iteration
 * order. fieldPrefix collects one path segment per level: a list index, a quoted map key, a field
 * name, or "<kind>".
 */
internal fun equalsForAssert(expected: Value, actual: Value, fieldPrefix: List<String>): String? {
    when (expected) {
        is ListValue -> {
            if (actual is ListValue) {
                // Iterating up to the longer size makes extra items on either side show up. For
                // example, [1, 2] against [1] gives "At 1 expecting '2' got nothing".
                val maxSize = max(expected.size, actual.size)
                for (i in 0 until maxSize) {
                    val message = checkItem(
                        expected.value.getOrNull(i),
                        actual.value.getOrNull(i),
                        fieldPrefix + i.toString()
                    )
                    if (message != null) {
                        return message
                    }
                }
                return null
            } else {
                return assertEqualsMessage(expected.shortenLabel(), actual.shortenLabel(), fieldPrefix)
            }
        }

        is MapValue -> {
            if (actual is MapValue) {
                // The union of both key sets, so a key present on only one side is reported.
                val keys = expected.value.keys + actual.value.keys
                for (key in keys) {
                    val message = checkItem(expected.value[key], actual.value[key], fieldPrefix + "\"$key\"")
                    if (message != null) {
                        return message
                    }
                }
                return null
            } else {
                return assertEqualsMessage(expected.shortenLabel(), actual.shortenLabel(), fieldPrefix)
            }
        }

        is StructureValue -> {
            if (actual is StructureValue) {
                // Kinds are compared only when both sides carry a qualified name; a structure
                // without one is compared by its fields alone.
                if (expected.qualifiedName != null && actual.qualifiedName != null &&
                    actual.qualifiedName != expected.qualifiedName
                ) {
                    return assertEqualsMessage(expected.qualifiedName, actual.qualifiedName, fieldPrefix + "<kind>")
                }
                // toSet drops duplicates, so a field present on both sides is checked once.
                val fields = (expected.fields.map { it.name } + actual.fields.map { it.name }).toSet()
                for (field in fields) {
                    val message = checkItem(expected.valueAt(field), actual.valueAt(field), fieldPrefix + field)
                    if (message != null) {
                        return message
                    }
                }
                return null
            } else {
                return assertEqualsMessage(expected.shortenLabel(), actual.shortenLabel(), fieldPrefix)
            }
        }

        else -> {
            // Scalars fall back to isEqualTo. A scalar expected against a list, map or structure
            // actual also lands here.
            return if (expected.isEqualTo(actual)) null else assertEqualsMessage(
                expected.shortenLabel(),
                actual.shortenLabel(),
                fieldPrefix
            )
        }
    }
}

/** Compares one nested item, reporting a missing side as "nothing". */
private fun checkItem(expectedItem: Value?, actualItem: Value?, prefix: List<String>): String? {
    if (expectedItem == null) {
        return assertEqualsMessage(null, actualItem?.shortenLabel(), prefix)
    }
    if (actualItem == null) {
        return assertEqualsMessage(expectedItem.shortenLabel(), null, prefix)
    }
    // Both items are present, so recurse with the extended path; the nested message is passed up
    // unchanged.
    val message = equalsForAssert(expectedItem, actualItem, prefix)
    if (message != null) {
        return message
    }
    return null
}

/**
 * For example, prefix ["items", "0", "name"] gives "At items.0.name expecting 'x' got 'y'".
 */
private fun assertEqualsMessage(expected: String?, actual: String?, prefix: List<String>): String {
    return if (prefix.isEmpty()) {
        "Expecting ${expected.valueLabel()} got ${actual.valueLabel()}"
    } else {
        "At ${prefix.joinToString(".")} expecting ${expected.valueLabel()} got ${actual.valueLabel()}"
    }

}

private fun String?.valueLabel(): String {
    return if (this != null) "'$this'" else "nothing"
}

/**
 * The comparator runs only when both lines exist and one was given; its Boolean result decides the
 * match. Otherwise the lines are compared with ==, so a missing line never matches a present one.
 */
private suspend fun compareTextLines(
    comparator: OperationValue?,
    executionContext: ExecutionContext,
    source: TreeNode,
    expected: String?,
    actual: String?
): Boolean {
    return if (expected != null && actual != null && comparator != null) {
        executionContext as EvaluationContext
        comparator.runWithValues(executionContext, source, listOf(expected.value, actual.value)).asBoolean
    } else {
        expected == actual
    }
}
