/*
 * Module element node that names another module to include by a Reference path.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class Include(override val children: List<Node>, val path: Reference): ModuleElement
