/*
 * Hosted operations for script output. Each reads its named arguments, forwards them to the
 * execution context's log, warn or data channel, and returns NullValue. The fail operation instead
 * aborts execution with the given message.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

internal suspend fun ExecutionContext.mptLog(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val message = arguments.asString("message")
    val newLine = arguments.asBoolean("newLine")
    log(message, newLine)
    return NullValue
}

internal suspend fun ExecutionContext.mptWarn(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val message = arguments.asString("message")
    val newLine = arguments.asBoolean("newLine")
    warn(message, newLine)
    return NullValue
}

internal suspend fun ExecutionContext.mptDataLog(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    // A missing value argument is passed on as NullValue rather than skipped.
    val value = arguments["value"] ?: NullValue
    data(value)
    return NullValue
}

internal suspend fun ExecutionContext.mptFail(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    // No return follows because executionFail never returns normally here.
    executionFail(arguments.asString("message"))
}
