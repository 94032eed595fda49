/*
 * Models a field declaration with annotations, an optional recursive keyword, a name, an optional
 * declared type and an optional initializer expression. It resolves the field's type through the
 * parser context.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.mpt.model.type.inferTypeForExpression
import com.sellefen.mpt.model.type.unresolved
import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node

class Field(
    override val children: List<Node>,
    override val annotations: List<AnnotationUsage>,
    val recursive: KeywordNode<Mpt>?,
    override val name: Name,
    override val type: TypeExpression?,
    override val expression: Expression? = null
) : FieldOrParameter, Variable, Annotated {
    override fun typeWithName(context: MptParserContext) =
        TypeWithName(
            this,
            name.name(),
            context.typeForTypeExpression(type) {
                // The lambda given to typeForTypeExpression infers a type from the initializer, or
                // yields unresolved when the field has none.
                expression?.let { context.inferTypeForExpression(it) } ?: unresolved
            },
            expression
        )
}
