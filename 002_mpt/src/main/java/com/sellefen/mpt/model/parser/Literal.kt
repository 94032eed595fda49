/*
 * Expression with no members of its own; sealed, so implementers stay here.
 */
package com.sellefen.mpt.model.parser

sealed interface Literal : Expression
