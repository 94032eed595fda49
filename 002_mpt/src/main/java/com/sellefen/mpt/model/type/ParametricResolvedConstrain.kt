/*
 * Pairs a constraint expression and optional message with typed parameters, labelled by the
 * constraint's shortened text.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.model.parser.Expression

data class ParametricResolvedConstrain(
    val parameters: List<TypeWithName>,
    override val constrain: Expression,
    override val message: Expression?
): ResolvedConstrain {
    override val label: String
        get() = constrain.shortenText()
}
