/*
 * Sends a message from a program to the execution context, either as a normal log entry or as a
 * warning.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

internal suspend fun mptLog(
    context: ExecutionContext,
    callerNode: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val message = operation.mptRequiredArgument(context, callerNode, arguments, "message")
    // Any Value is accepted, because it is turned into text with toString before logging, and no
    // type check is made first.
    context.log(message.toString())
    return NullValue
}

internal suspend fun mptWarn(
    context: ExecutionContext,
    callerNode: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val message = operation.mptRequiredArgument(context, callerNode, arguments, "message")
    context.warn(message.toString())
    return NullValue
}
