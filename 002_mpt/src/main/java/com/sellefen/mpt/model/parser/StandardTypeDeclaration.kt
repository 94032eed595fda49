/*
 * Models a public, named type declaration in a module, where assignability follows the chain of
 * declarations each one specializes.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class StandardTypeDeclaration(
    override val module: String,
    override val children: List<Node>,
    override val name: Name,
    override val typeParameters: List<TypeParameter> = emptyList(),
    override val annotations: List<AnnotationUsage> = emptyList(),
    val specialized: StandardTypeDeclaration? = null,
) : TypeDeclaration {
    override val visibility: Visibility = Visibility.Public

    /**
     * Walks specialized recursively: true if this or any declaration it specializes equals other,
     * false once the chain ends without a match.
     */
    fun assignableTo(other: StandardTypeDeclaration): Boolean
        = this == other || specialized?.assignableTo(other) == true
}
