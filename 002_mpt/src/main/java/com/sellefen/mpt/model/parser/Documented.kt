package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.TreeNode

/**
 * A node that documents what it is put on.
 */
interface Documented : TreeNode
