/*
 * Provides text predicates and a literal text replacement for hosted calls. Every argument is read
 * through requireDocumentArgument and converted with textValue, and the result is wrapped as
 * MptValue.Boolean or MptValue.Text. The checks use Kotlin's case-sensitive String functions, and
 * no pattern syntax is interpreted.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

internal suspend fun mptTextEquals(
    context: EvaluationContext,
    callSite: TreeNode,
    definition: OperationDeclaration,
    arguments: Map<String, Value?>,
): Value {
    val left = requireDocumentArgument(definition, arguments, "left", -1, callSite).textValue()
    val right = requireDocumentArgument(definition, arguments, "right", -1, callSite).textValue()
    // Compares the full text forms exactly, so case matters.
    return MptValue.Boolean(left == right)
}

internal suspend fun mptStringStartsWith(
    context: EvaluationContext,
    callSite: TreeNode,
    definition: OperationDeclaration,
    arguments: Map<String, Value?>,
): Value {
    val value = requireDocumentArgument(definition, arguments, "value", -1, callSite).textValue()
    val prefix = requireDocumentArgument(definition, arguments, "prefix", -1, callSite).textValue()
    // As with Kotlin's startsWith, an empty prefix gives true. The same holds for an empty suffix
    // and an empty substring below.
    return MptValue.Boolean(value.startsWith(prefix))
}

internal suspend fun mptStringEndsWith(
    context: EvaluationContext,
    callSite: TreeNode,
    definition: OperationDeclaration,
    arguments: Map<String, Value?>,
): Value {
    val value = requireDocumentArgument(definition, arguments, "value", -1, callSite).textValue()
    val suffix = requireDocumentArgument(definition, arguments, "suffix", -1, callSite).textValue()
    return MptValue.Boolean(value.endsWith(suffix))
}

internal suspend fun mptStringContains(
    context: EvaluationContext,
    callSite: TreeNode,
    definition: OperationDeclaration,
    arguments: Map<String, Value?>,
): Value {
    val value = requireDocumentArgument(definition, arguments, "value", -1, callSite).textValue()
    val substring = requireDocumentArgument(definition, arguments, "substring", -1, callSite).textValue()
    return MptValue.Boolean(value.contains(substring))
}

internal suspend fun mptStringReplace(
    context: EvaluationContext,
    callSite: TreeNode,
    definition: OperationDeclaration,
    arguments: Map<String, Value?>,
): Value {
    val value = requireDocumentArgument(definition, arguments, "value", -1, callSite).textValue()
    val oldValue = requireDocumentArgument(definition, arguments, "old", -1, callSite).textValue()
    val newValue = requireDocumentArgument(definition, arguments, "new", -1, callSite).textValue()

    // An empty search text leaves the value unchanged.
    if (oldValue.isEmpty()) {
        // The guard also keeps the loop finite, because indexOf with an empty search text finds a
        // match at the current index without moving past it.
        return MptValue.Text(value)
    }

    // Scans left to right, copying the text before each match and then the new text. For value
    // "aaa", old "aa" and new "b", the match at 0 gives "b", then the rest "a" is copied, giving
    // "ba".
    val builder = StringBuilder()
    var index = 0

    while (index < value.length) {
        val nextIndex = value.indexOf(oldValue, startIndex = index)

        if (nextIndex == -1) {
            builder.append(value, index, value.length)
            return MptValue.Text(builder.toString())
        }

        builder.append(value, index, nextIndex)
        builder.append(newValue)
        // Resuming after the match keeps matches from overlapping and stops the inserted text from
        // being searched again.
        index = nextIndex + oldValue.length
    }

    // Reached when the last match ends exactly at the end of the value, or when the value is
    // empty.
    return MptValue.Text(builder.toString())
}
