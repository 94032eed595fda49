/*
 * Adds no members to TreeNode; sealed, so implementers stay in this package.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.TreeNode

sealed interface Statement : TreeNode
