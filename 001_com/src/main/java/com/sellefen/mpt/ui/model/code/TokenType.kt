/*
 * Lists the categories a Token can carry, in blank-line-separated groups.
 */
package com.sellefen.mpt.ui.model.code

enum class TokenType {
    Comment,

    Keyword,
    Operator,
    Punctuation,

    Literal,
    Meta,

    Declaration,
    Usage,

    Namespace,

    Error,
    Warning,
    Info
}
