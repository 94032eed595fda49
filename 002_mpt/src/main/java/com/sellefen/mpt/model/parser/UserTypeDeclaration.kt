/*
 * Result node of a user type declaration: the shared TypeDeclaration fields plus its own type
 * expression.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class UserTypeDeclaration(
    override val module: String,
    override val children: List<Node>,
    override val annotations: List<AnnotationUsage>,
    override val visibility: Visibility,
    override val name: Name,
    override val typeParameters: List<TypeParameter>,
    val type: TypeExpression,
) : TypeDeclaration
