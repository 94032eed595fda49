package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.TreeNode

/**
 * A top-level item of a module: an include or a declaration.
 */
interface ModuleElement : TreeNode
