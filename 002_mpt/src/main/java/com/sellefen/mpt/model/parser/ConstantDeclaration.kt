/*
 * AST node for a constant declaration that meets the Declaration, Annotated and Variable
 * contracts; its type and expression may be null, and hosted is an extra flag.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

public class ConstantDeclaration(
        override val module: String,
        override val children: List<Node>,
        override val annotations: List<AnnotationUsage>,
        override val visibility: Visibility,
        override val name: Name,
        override val type: TypeExpression?,
        override val expression: Expression?,
        public val hosted: Boolean
) : Declaration, Annotated, Variable
