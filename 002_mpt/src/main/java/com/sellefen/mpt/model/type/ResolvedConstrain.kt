/*
 * Constraint on a resolved type: a condition expression plus an optional message expression.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.model.parser.Expression

sealed interface ResolvedConstrain {
  val constrain: Expression
  val message: Expression?
  val label: String
}
