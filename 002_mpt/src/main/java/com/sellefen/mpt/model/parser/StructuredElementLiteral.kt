package com.sellefen.mpt.model.parser

/**
 * An element of a structured literal: a field, a map entry or a list element.
 */
sealed interface StructuredElementLiteral : AssociableArgument
