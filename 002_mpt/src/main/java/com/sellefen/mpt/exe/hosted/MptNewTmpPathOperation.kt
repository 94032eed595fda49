/*
 * A callable singleton that passes the node, declaration and parameters unchanged to the context's
 * mptNewTmpPath.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

internal object MptNewTmpPathOperation {
    /**
     * The operator form lets callers write MptNewTmpPathOperation(context, node, operation,
     * params) as if it were a function.
     */
    suspend operator fun invoke(
        context: ExecutionContext,
        node: TreeNode,
        operation: OperationDeclaration,
        params: Map<String, Value>
    ) = context.mptNewTmpPath(node, operation, params)
}
