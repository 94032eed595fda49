/*
 * Reference node that stores the given children and declares no other members.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class PathReference(override val children: List<Node>) : Reference {
	
}
