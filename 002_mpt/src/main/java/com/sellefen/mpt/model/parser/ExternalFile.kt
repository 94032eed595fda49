/*
 * Node for an external file, holding its child nodes and its Name.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class ExternalFile(override val children: List<Node>, override val name: Name) : Named
