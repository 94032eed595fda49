package com.sellefen.mpt.model.parser

/**
 * A declaration of a type: standard, user-declared or a type parameter.
 */
sealed interface TypeDeclaration : ParametricDeclaration
