/*
 * Models a type parameter as a TypeDeclaration whose visibility is always Protected and whose type
 * parameters and annotations are always empty.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class TypeParameter(
    override val module: String,
    override val children: List<Node>,
    override val name: Name,
) : TypeDeclaration {
    override val visibility: Visibility = Visibility.Protected
    override val typeParameters: List<TypeParameter> = emptyList()
    override val annotations: List<AnnotationUsage> = emptyList()
}
