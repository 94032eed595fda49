package com.sellefen.mpt.model.parser

/**
 * An expression that can be on the left of an assignment.
 */
sealed interface Assignable : Expression {
    val assignable: Boolean
        get() = true
}
