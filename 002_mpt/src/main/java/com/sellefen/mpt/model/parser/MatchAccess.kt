package com.sellefen.mpt.model.parser

/**
 * A filter or a search: the elements of expression of type type, when given, for which filter
 * holds.
 */
sealed interface MatchAccess : Expression, ControlStatement {
    val expression: Expression
    val type: TypeReference?
    val filter: Expression?
}
