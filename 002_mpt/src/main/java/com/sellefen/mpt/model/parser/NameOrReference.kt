/*
 * Adds no members to TreeNode; not sealed, so implementable from any package.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.TreeNode

interface NameOrReference : TreeNode
