/*
 * Models a use of a module reference, marked as implicit or not.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TreeNode

class Use(override val children: List<Node>, val module: Reference, val implicit: Boolean) : TreeNode
