package com.sellefen.mpt.model.parser

/**
 * A name that holds a value: its type when written, and its value or default.
 */
interface Variable : Named {
    val type: TypeExpression?
    val expression: Expression?
}
