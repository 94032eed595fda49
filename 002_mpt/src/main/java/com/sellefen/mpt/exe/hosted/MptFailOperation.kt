/*
 * A callable singleton that forwards a fail request, with its node, declaration and parameters,
 * unchanged to the execution context.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

internal object MptFailOperation {
    /**
     * The result type is inferred from mptFail, so it changes whenever that method's signature
     * changes.
     */
    suspend operator fun invoke(
        context: ExecutionContext,
        node: TreeNode,
        operation: OperationDeclaration,
        params: Map<String, Value>
    ) = context.mptFail(node, operation, params)
}
