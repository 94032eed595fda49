/*
 * Pairs a token's category with the start and end positions it spans.
 */
package com.sellefen.mpt.ui.model.code

data class Token(
    val type: TokenType,
    val start: Int,
    val end: Int
)
