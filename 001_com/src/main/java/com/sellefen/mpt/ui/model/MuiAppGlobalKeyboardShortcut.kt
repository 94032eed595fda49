/*
 * Runs the operation of a matched global shortcut through the executor that hosted returns for the
 * app, at the current stack node, with an empty value map.
 */
package com.sellefen.mpt.ui.model

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

import mui.ShortcutDescription

suspend fun MptExecutionContext.runGlobalKeyboardShortcut(app: MuiApp, hosted: (MuiApp) -> suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value?, foundOperation: Pair<ShortcutDescription, OperationValue>): Value {

    // A null result becomes NullValue.
    return hosted(app)(this, stack.currentNode, foundOperation.second.operation, mapOf()) ?: NullValue
}
