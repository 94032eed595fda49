/*
 * Turns a program value into a text value for the caller.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

internal suspend fun mptToToml(
    context: ExecutionContext,
    callerNode: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val value = operation.mptRequiredArgument(context, callerNode, arguments, "value")
    // The result is exactly the value's toString output wrapped in a TextValue, with no further
    // formatting done here.
    return TextValue(value.toString())
}
