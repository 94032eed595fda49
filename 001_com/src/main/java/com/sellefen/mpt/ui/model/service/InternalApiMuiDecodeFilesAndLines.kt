/*
 * Exposes muiDecodeFilesAndLines as an internal function value; applying it to a MuiApp yields the
 * suspend function that computes a Value.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.parser.ast.TreeNode

/**
 * The reference only type-checks if muiDecodeFilesAndLines takes just a MuiApp.
 */
internal val internalApiMuiDecodeFilesAndLines: (MuiApp) -> suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    ::muiDecodeFilesAndLines
