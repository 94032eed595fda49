package com.sellefen.mpt.model.parser

/**
 * A declaration that can take type parameters.
 */
sealed interface ParametricDeclaration : Declaration {
    val typeParameters: List<TypeParameter>
}
