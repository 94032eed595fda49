package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

/**
 * Any child whose shortened text is "(" makes this use an operation call, even with empty
 * arguments, and then it is not assignable.
 */
class ReferenceUse(
	override val children: List<Node>, val name: Reference,
	val typeArguments: List<TypeReference>, val arguments: List<Argument>,
	val partial: Boolean
) : Assignable {
	/** Return true, if the use is an operation & not a field use... */
	val isOperationCall: Boolean = children.any { it.shortenText() == "(" }
	
	/** Return true, if the use is a field use, which is assignable. */
	override val assignable: Boolean get() = isOperationCall.not()
}
