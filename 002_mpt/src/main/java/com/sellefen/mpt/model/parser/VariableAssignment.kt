/*
 * Tree node for an assignment, keeping its children and its Assignable.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TreeNode

class VariableAssignment(
    override val children: List<Node>,
    val assignable: Assignable
) : TreeNode
