/*
 * A callable singleton that forwards a data-log request, with its node, declaration and
 * parameters, unchanged to the execution context.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

internal object MptDataLogOperation {
    /**
     * This is a suspend function, so callers must run it inside a coroutine; it returns whatever
     * mptDataLog returns.
     */
    suspend operator fun invoke(
        context: ExecutionContext,
        node: TreeNode,
        operation: OperationDeclaration,
        params: Map<String, Value>
    ) = context.mptDataLog(node, operation, params)
}
