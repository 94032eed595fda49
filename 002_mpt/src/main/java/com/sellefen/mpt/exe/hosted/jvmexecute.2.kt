/*
 * Bridges calls from programs to host process control: closing a running process's standard input,
 * and launching a detached command whose result is turned into a program object.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

internal suspend fun mptCloseProcessStdin(
    context: ExecutionContext,
    callerNode: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val process = operation.mptRequiredProcess(context, callerNode, arguments)
    closeProcessStdin(context, callerNode, operation, process)
    // Runs after closeProcessStdin returns, so the published update comes after the close.
    operation.mptPublishBuiltinUpdate(context, process)
    return NullValue
}

internal suspend fun mptExecuteDetached(
    context: ExecutionContext,
    callerNode: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val command = operation.mptRequiredArgument(context, callerNode, arguments, "command").toString()
    // A missing dir or env becomes NullValue rather than Kotlin null, so executeDetached always
    // receives a Value; command is coerced to text through toString.
    val workDir = operation.mptOptionalArgument(arguments, "dir") ?: NullValue
    val envVars = operation.mptOptionalArgument(arguments, "env") ?: NullValue
    return executeDetached(context, callerNode, command, workDir, envVars, operation).toMPTObject()
}
