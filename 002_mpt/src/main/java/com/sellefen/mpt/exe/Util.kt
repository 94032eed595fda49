package com.sellefen.mpt.exe

import com.sellefen.parser.ast.TreeNode
import java.util.concurrent.CancellationException

private val camelRegex = Regex("(?<=[a-zA-Z])[A-Z]")
private val safeCharacterRegex = Regex("\\W+")

/**
 * Searches in the throwable hierarchy for a [EvaluationException].
 */
fun Throwable.getRootCause(): Throwable {
    val cause = cause
    // Returns the first EvaluationException found, else the deepest cause; the self-cause check
    // stops endless recursion.
    return if (this is EvaluationException) this
    else if (cause != null && cause != this) cause.getRootCause()
    else this
}

/**
 * Converts the throwable to an [EvaluationException] that will be caught by the interpreter.
 */
fun EvaluationContext.toExecutionException(source: TreeNode, e: Throwable): Exception {
    val cause = e.getRootCause()
    return when {
        // Cancellation passes through unchanged so coroutine cancellation never becomes an
        // evaluation error.
        e is CancellationException -> e
        e is EvaluationException -> e
        cause is EvaluationException -> cause
        else -> EvaluationException(
            source.position,
            "${e::class.simpleName?.camelToSpaces()}: ${e.message ?: ""}",
            e,
            stack.stack.toList(),
        )
    }
}

/**
 * Transform a camelized string into a words-separated and capitalized string.
 */
fun String.camelToSpaces(): String {
    // "IllegalStateException" becomes "Illegal state exception".
    return replace(camelRegex) { " ${it.value}" }
        .lowercase()
        .replaceFirstChar { it.uppercaseChar() }
}

/**
 * Replaces "::" with "." and every run of non-word characters with "_".
 */
fun String.safeFileName(): String {
    return replace("::", ".").replace(safeCharacterRegex, "_")
}
