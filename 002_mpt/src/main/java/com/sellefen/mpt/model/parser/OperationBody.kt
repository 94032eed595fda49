package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.TreeNode

/**
 * What an operation runs: hosted code, an external file or statements.
 */
sealed interface OperationBody : TreeNode
