package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.TokenNode

/**
 * An access into the value of expression, written with the access token.
 */
sealed interface AccessNode : Expression {
    val expression: Expression
    val access: TokenNode

    /**
     * The token of the null-safe form of this access.
     */
    val safeCall: String

    val isSafeCall: Boolean
        get() = access.content == safeCall
}
