package com.sellefen.mpt.model.parser

import com.sellefen.mpt.model.NameableArgument
import com.sellefen.parser.ast.TreeNode

/**
 * An argument, possibly named, that is matched with a parameter or a field.
 */
interface AssociableArgument : NameableArgument, TreeNode {
    val expression: Expression
}
