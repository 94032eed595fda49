package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.TreeNode

/**
 * What a type is written as: a reference, a structure, an operation type, an enumeration or a
 * constrained type.
 */
sealed interface TypeExpression : TreeNode
