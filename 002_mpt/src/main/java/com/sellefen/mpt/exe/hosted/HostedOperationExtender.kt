/*
 * Lets a component add named operations, each backed by a suspending function that returns a
 * Value.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

interface HostedOperationExtender {
    /**
     * Each handler gets the execution context, a tree node, a declaration and string-keyed values.
     */
    val extendedOperations: Map<String, suspend (ExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value>
}
