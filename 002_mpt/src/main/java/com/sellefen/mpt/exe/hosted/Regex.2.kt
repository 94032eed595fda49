/*
 * Hosted operations for script evaluation: each reads its named arguments from the map, runs a
 * Kotlin string or Regex routine and wraps the result as a Value. mptTextEquals walks two texts
 * line by line, holding at most one pending line per side and passing each pair to compareLines,
 * which calls the comparator operation when one is given. mptReplacesWithRegex routes every match
 * through substituteGroups so "$n" references expand to captured groups.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asInt
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.stringValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

suspend fun EvaluationContext.mptTextEquals(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val expected = arguments.asString("expected")
    val value = arguments.asString("value")
    val ignoreCRLF = arguments.asBoolean("ignoreCRLF")
    val ignoreEmptyLines = arguments.asBoolean("ignoreEmptyLines")
    val trimLines = arguments.asBoolean("trimLines")
    val comparator = arguments["comparator"] as? OperationValue

    // At each position the first listed delimiter that matches is used, so "a\r\nb" gives "a","b"
    // with ignoreCRLF but "a\r","b" without it.
    val linesExpected = if (ignoreCRLF) expected.splitToSequence("\n", "\r\n") else expected.splitToSequence("\n")
    val linesValue = if (ignoreCRLF) value.splitToSequence("\n", "\r\n") else value.splitToSequence("\n")
    val iterExpected = linesExpected.iterator()
    val iterValue = linesValue.iterator()

    var countExpected = 0
    var lineExpected: String? = null
    var countValue = 0
    var lineValue: String? = null
    while (true) {
        // The result is true only when both sides are exhausted and no line is left pending.
        if(lineExpected == null && !iterExpected.hasNext() && lineValue == null && !iterValue.hasNext()) {
            return true.value
        }

        // A line is pulled only when its side has nothing pending, so a line survives passes in
        // which the other side skips an empty line.
        if(lineExpected == null && iterExpected.hasNext()) {
            countExpected += 1
            lineExpected = iterExpected.next().let { if(trimLines) it.trim() else it }
        }
        if(lineValue == null && iterValue.hasNext()) {
            countValue += 1
            lineValue = iterValue.next().let { if(trimLines) it.trim() else it }
        }

        // Skipping with continue leaves the other side's line pending for the next pass; expected
        // "a\n\nb" then matches value "a\nb" when ignoreEmptyLines is set.
        if(ignoreEmptyLines && lineExpected?.isEmpty() == true) {
            lineExpected = null
            continue
        }
        if(ignoreEmptyLines && lineValue?.isEmpty() == true) {
            lineValue = null
            continue
        }

        // Once one side runs out, its line stays null, so any extra non-empty line on the other
        // side makes this comparison, and the result, false.
        if(!compareLines(comparator, source, lineExpected, lineValue))
            return false.value

        lineExpected = null
        lineValue = null
    }
}

suspend fun EvaluationContext.mptStringStartsWith(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val sourceValue = arguments.asString("source")
    val prefix = arguments.asString("prefix")
    val ignoreCase = arguments.asBoolean("ignoreCase")
    return sourceValue.startsWith(prefix, ignoreCase).value
}

suspend fun EvaluationContext.mptStringEndsWith(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val sourceValue = arguments.asString("source")
    val suffix = arguments.asString("suffix")
    val ignoreCase = arguments.asBoolean("ignoreCase")
    return sourceValue.endsWith(suffix, ignoreCase).value
}

suspend fun EvaluationContext.mptStringContains(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val sourceValue = arguments.asString("source")
    val substring = arguments.asString("sub")
    val ignoreCase = arguments.asBoolean("ignoreCase")
    return sourceValue.contains(substring, ignoreCase).value
}

/**
 * The pattern is matched as literal text, not as a regular expression.
 */
suspend fun EvaluationContext.mptStringReplace(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val sourceValue = arguments.asString("source")
    val pattern = arguments.asString("pattern")
    val replacement = arguments.asString("replacement")
    val all = arguments.asBoolean("all")
    val ignoreCase = arguments.asBoolean("ignoreCase")
    return if(all) {
        sourceValue.replace(pattern, replacement, ignoreCase)
    } else {
        sourceValue.replaceFirst(pattern, replacement, ignoreCase)
    }.value
}

/**
 * With entire the whole value must match; otherwise a match anywhere in it is enough.
 */
suspend fun EvaluationContext.mptMatchesRegex(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val value = arguments.asString("value")
    val regex = arguments.asString("regex")
    val entire = arguments.asBoolean("entire")

    // The pattern is compiled on every call, and an invalid one throws rather than returning
    // false.
    val regexActual = Regex(regex)

    return (if(entire)
        regexActual.matchEntire(value) != null
    else
        regexActual.find(value) != null).value
}

suspend fun EvaluationContext.mptReplacesWithRegex(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val value = arguments.asString("value")
    val regex = arguments.asString("regex")
    val replacement = arguments.asString("replacement")

    // The lambda's result is inserted literally, so only the "$n" expansion done by
    // substituteGroups applies.
    return Regex(regex).replace(value) {
        replacement.substituteGroups(it.groupValues)
    }.value
}

/**
 * The replacement with each "$n" placeholder read once and replaced by the value of group n, taking the
 * longest number that names an existing group; a "$n" that names none stays as it is.
 */
fun String.substituteGroups(groups: List<String>): String =
    Regex("\\\$(\\d+)").replace(this) { ref ->
        val digits = ref.groupValues[1]
        // With three groups (0 to 2), "$12" tries "12" (too large), then "1", giving group 1
        // followed by a literal "2".
        val len = (digits.length downTo 1).firstOrNull { n ->
            digits.take(n).toIntOrNull()?.let { it < groups.size } == true
        }
        // No prefix names a group, as with "$9" and three groups, so the reference is left as
        // written.
        if (len == null) ref.value
        else groups[digits.take(len).toInt()] + digits.drop(len)
    }

/**
 * A limit of 0 means no limit; a negative limit makes split throw.
 */
suspend fun EvaluationContext.mptSplitWithRegex(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val value = arguments.asString("value")
    val regex = arguments.asString("regex")
    val limit = arguments.asInt("limit")

    return Regex(regex).split(value, limit).stringValue
}

suspend fun EvaluationContext.mptGroupsWithRegex(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val value = arguments.asString("value")
    val regex = arguments.asString("regex")
    val entire = arguments.asBoolean("entire")

    val regexActual = Regex(regex)

    // The groups of a match always include group 0, the whole match, so the list is empty only
    // when nothing matched.
    val groups = if(entire) {
        regexActual.matchEntire(value)?.groups ?: emptyList()
    } else {
        regexActual.find(value)?.groups ?: emptyList()
    }

    // Without a match the value itself is returned as the only element; optional groups that took
    // no part become empty strings.
    return (if(groups.isEmpty()) listOf(value) else groups.map { it?.value ?: "" }).stringValue
}

/**
 * The comparator gets the expected line first, then the value line, and its result is read as a
 * boolean.
 */
private suspend fun EvaluationContext.compareLines(comparator: OperationValue?, source: TreeNode, lineExpected: String?, lineValue: String?): Boolean {
    if(lineExpected != null && lineValue != null && comparator != null) {
        return comparator.runWithValues(this, source, listOf(lineExpected.value, lineValue.value)).asBoolean
    }
    // Without a comparator, or when one side has no line, plain equality decides, so a null
    // against a line is false.
    return lineExpected == lineValue
}
