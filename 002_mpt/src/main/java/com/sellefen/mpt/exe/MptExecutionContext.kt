/*
 * Default hosted-operation callback that ignores the node and arguments and fails with the
 * operation's qualified name.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

val failingCallback: suspend ExecutionContext.(TreeNode,
                                               OperationDeclaration,
                                               Map<String, Value>) -> Value = { _, op, _ ->
  executionFail("Hosted operation ${op.qualifiedName} isn't implemented", op)
}
